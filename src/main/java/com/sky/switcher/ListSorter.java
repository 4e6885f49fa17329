package com.sky.switcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Orders the overlay's badges: favourites first, then by use or by the library's menu order. */
final class ListSorter {
    private ListSorter() {}

    /** A badge's submitted count and the sequence of its latest submitted attempt. */
    static final class Score {
        final long count, lastSeq;

        Score(long count, long lastSeq) {
            this.count = count;
            this.lastSeq = lastSeq;
        }

        @Override public boolean equals(Object other) {
            return other instanceof Score && ((Score) other).count == count && ((Score) other).lastSeq == lastSeq;
        }

        @Override public int hashCode() {
            return Long.hashCode(count) * 31 + Long.hashCode(lastSeq);
        }
    }

    /**
     * Favourites come first. byUse orders by count, then the latest use, both descending; otherwise
     * by menuOrder. Ties, and ids without a menu position, keep the library's row order.
     */
    static List<BadgeItem> sort(List<BadgeItem> items, final Map<String, Integer> menuOrder,
                                final Map<String, Score> counters, final boolean byUse) {
        List<BadgeItem> out = new ArrayList<>(items);
        Collections.sort(out, (a, b) -> {
            if (a.favorite != b.favorite) return a.favorite ? -1 : 1;
            if (byUse) {
                Score sa = counters.get(a.id), sb = counters.get(b.id);
                long ca = sa == null ? 0 : sa.count, cb = sb == null ? 0 : sb.count;
                if (ca != cb) return Long.compare(cb, ca);
                long la = sa == null ? 0 : sa.lastSeq, lb = sb == null ? 0 : sb.lastSeq;
                if (la != lb) return Long.compare(lb, la);
            }
            Integer oa = menuOrder.get(a.id), ob = menuOrder.get(b.id);
            return Integer.compare(oa == null ? Integer.MAX_VALUE : oa, ob == null ? Integer.MAX_VALUE : ob);
        });
        return out;
    }
}
