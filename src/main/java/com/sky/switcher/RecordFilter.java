/*
 * Selects the record lines to show. Lines are trimmed, and separator lines, marker lines and lines
 * without a positive timestamp are dropped. An age window and a count limit then keep the newest
 * lines in their original order. DispatchLog also uses parseEpochMillis for repeat timing.
 */
package com.sky.switcher;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录展示的时间窗口与条数上限过滤。
 * 每行 tab 分隔，第二个字段为毫秒时间戳；"---" 行与以「栖光」开头的行被跳过。
 */
final class RecordFilter {

    private RecordFilter() {}

    static final long WEEK_MS = 7L * 24L * 60L * 60L * 1000L;
    static final int MAX_RECORDS = 3000;

    static List<String> filterRecent(List<String> lines, long now) {
        return filterRecords(lines, now, WEEK_MS, MAX_RECORDS);
    }

    /**
     * 按时间窗口与条数上限过滤记录。
     *
     * @param lines     原始记录（每行一笔，tab 分隔，第二个字段为时间戳）
     * @param now       当前时间戳（毫秒）
     * @param windowMs  保留最近多长时间内的记录；0 或负数表示不按时间过滤
     * @param maxCount  最多保留最后多少条；0 或负数表示不限制条数
     * @return 过滤后的记录列表（保持原顺序）
     */
    static List<String> filterRecords(List<String> lines, long now, long windowMs, int maxCount) {
        List<String> kept = new ArrayList<>();
        if (lines == null) return kept;
        for (String line : lines) {
            if (line == null) continue;
            String trimmed = line.trim();
            if (trimmed.isEmpty()) continue;
            if (trimmed.equals("---")) continue;
            if (trimmed.startsWith("栖光")) continue;
            long stamp = parseEpochMillis(trimmed);
            if (stamp <= 0L) continue;
            // A line exactly windowMs old is kept. A value of now that is 0 or less turns the age
            // check off.
            if (windowMs > 0L && stamp > 0L && now > 0L && stamp < now - windowMs) continue;
            // The trimmed text is stored, so a returned line can lose the surrounding whitespace
            // it had in the input.
            kept.add(trimmed);
        }
        if (maxCount > 0 && kept.size() > maxCount) {
            // The tail is kept: 3500 lines with a limit of 3000 drop the first 500. The sublist is
            // copied into a new list.
            return new ArrayList<>(kept.subList(kept.size() - maxCount, kept.size()));
        }
        return kept;
    }

    /** 取第一个与第二个 tab 之间的时间戳；缺失或无法解析时返回 0。 */
    static long parseEpochMillis(String line) {
        int first = line.indexOf('\t');
        if (first < 0) return 0L;
        int second = line.indexOf('\t', first + 1);
        if (second < 0) return 0L;
        try {
            return Long.parseLong(line.substring(first + 1, second));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
