/*
 * Parses tab-separated record lines into counts, repeat-delivery groups and a multi-line judgement
 * text. Every reader goes through eventName and fieldValue, so all statistics share one line
 * layout. Accepted dispatches take two paths: countByOrigin tallies them per origin, while
 * recentAccepts filters them by origin and then folds consecutive same-id deliveries inside
 * REPEAT_WINDOW_MS into groups. buildJudgement combines these results with countOutcomes and the
 * latest bal-probe, checks conditions in a fixed order and returns the first one that matches.
 */
package com.sky.switcher;

import java.util.ArrayList;
import java.util.List;

/**
 * 投递记录统计与判定（纯函数）。
 *
 * 每行以 tab 分隔：第二个字段为时间戳，第三个字段为事件名，其后为 key=value 参数。
 * 用到的事件：
 *   - dispatch-accept：origin=…、id=…
 *   - dispatch-result：outcome=submitted|launched|needs_tap|…
 *   - bal-probe：verdict=…、origin=…
 *   - deliver-window：stillForeground=0|1
 */
final class DispatchLog {

    private DispatchLog() {}

    /** 同一 id 连续投递视为重复的最大间隔。 */
    static final long REPEAT_WINDOW_MS = 20000L;

    /** countOutcomes 结果下标。 */
    static final int IDX_ACCEPTED = 0;
    static final int IDX_SUBMITTED = 1;
    static final int IDX_LAUNCHED = 2;
    static final int IDX_NEEDS_TAP = 3;
    static final int IDX_FAILED = 4;

    /** countByOrigin 结果下标。 */
    static final int ORIGIN_OVERLAY = 0;
    static final int ORIGIN_FOREGROUND = 1;
    static final int ORIGIN_AUTO = 2;
    static final int ORIGIN_BATCH = 3;
    static final int ORIGIN_LEGACY = 4;

    /** 各结果计数的单行摘要。 */
    static String summarize(List<String> lines) {
        int[] counts = countOutcomes(lines);
        return "clicks=" + counts[IDX_ACCEPTED]
                + " submitted=" + counts[IDX_SUBMITTED]
                + " launched=" + counts[IDX_LAUNCHED]
                + " needs_tap=" + counts[IDX_NEEDS_TAP]
                + " failed=" + counts[IDX_FAILED];
    }

    /**
     * Filtering runs first, so only accepts with an empty, overlay or foreground origin take part;
     * auto and batch deliveries can neither start nor interrupt a repeat group.
     */
    static List<String> dedupedAccepts(List<String> lines, long dedupWindowMs) {
        return collapseRepeats(filterByKnownOrigin(lines), dedupWindowMs);
    }

    /**
     * 读最后一笔带 verdict 的 bal-probe，返回 [verdict, origin]；无记录返回空串对。
     */
    private static String[] lastBalProbe(List<String> lines) {
        String[] result = {"", ""};
        if (lines == null) return result;
        for (String line : lines) {
            // Later matches overwrite earlier ones, so the result is the last probe in list order
            // that has a non-empty verdict. A probe without a verdict does not clear an earlier
            // result.
            if (line == null || !"bal-probe".equals(eventName(line))) continue;
            String verdict = fieldValue(line, "verdict");
            if (verdict.isEmpty()) continue;
            result[0] = verdict;
            result[1] = fieldValue(line, "origin");
        }
        return result;
    }

    /** deliver-window 中 stillForeground=0 的笔数。 */
    static int countForegroundDeliveries(List<String> lines) {
        if (lines == null) return 0;
        int counter = 0;
        for (String line : lines) {
            if (line == null || !"deliver-window".equals(eventName(line))) continue;
            if ("0".equals(fieldValue(line, "stillForeground"))) counter++;
        }
        return counter;
    }

    /** overlay、foreground 与 legacy 三类 dispatch-accept 的笔数之和。 */
    static int countPendingDispatches(List<String> lines) {
        int[] n = countByOrigin(lines);
        // Auto and batch are left out.
        return n[ORIGIN_OVERLAY] + n[ORIGIN_FOREGROUND] + n[ORIGIN_LEGACY];
    }

    /** 各 origin 计数描述；legacy 仅在非零时附加。 */
    static String describeOrigins(List<String> lines) {
        int[] n = countByOrigin(lines);
        String base = "overlay=" + n[ORIGIN_OVERLAY] + " foreground=" + n[ORIGIN_FOREGROUND]
                + " auto=" + n[ORIGIN_AUTO] + " batch=" + n[ORIGIN_BATCH];
        return n[ORIGIN_LEGACY] > 0 ? base + " legacy=" + n[ORIGIN_LEGACY] : base;
    }

    /**
     * dispatch-accept 按 origin 计数 [overlay, foreground, auto, batch, legacy]。
     * origin 缺失或不在已知列表中时计入 legacy。
     */
    static int[] countByOrigin(List<String> lines) {
        int[] counts = new int[5];
        if (lines == null) return counts;
        for (String line : lines) {
            if (line == null || !"dispatch-accept".equals(eventName(line))) continue;
            String origin = fieldValue(line, "origin");
            int slot = -1;
            // slot stays -1 for an empty or unlisted origin, so for example origin=manual is
            // counted as legacy.
            for (int i = 0; i < KNOWN_ORIGINS.length; i++) {
                if (KNOWN_ORIGINS[i].equals(origin)) { slot = i; break; }
            }
            // The legacy slot collects both empty and unrecognised origins, so KNOWN_ORIGINS must
            // stay in the same order as the ORIGIN_ indexes.
            counts[slot < 0 ? ORIGIN_LEGACY : slot]++;
        }
        return counts;
    }

    /** 汇总折叠结果中各组的 repeats= 值。 */
    private static int countRepeats(List<String> lines) {
        int total = 0;
        // Folded lines look like "#3 repeats=2 span=7s". start skips the 8 characters of
        // "repeats=", and the number ends at the next space, which gives 2 here. A value that
        // fails to parse adds nothing.
        for (String line : recentAccepts(lines)) {
            int idx = line.indexOf("repeats=");
            if (idx < 0) continue;
            int start = idx + 8;
            int end = line.indexOf(' ', start);
            try {
                total += Integer.parseInt(end < 0 ? line.substring(start) : line.substring(start, end));
            } catch (NumberFormatException ignored) {
            }
        }
        return total;
    }

    /**
     * buildJudgement calls this directly and again through countRepeats; each call redoes the
     * whole filtering and folding.
     */
    static List<String> recentAccepts(List<String> lines) {
        return dedupedAccepts(lines, REPEAT_WINDOW_MS);
    }

    /**
     * Any dispatch-result whose outcome is not one of the three named values, including a missing
     * outcome, counts as failed. Other events are ignored.
     */
    static int[] countOutcomes(List<String> lines) {
        int[] counts = new int[5];
        if (lines == null) return counts;
        for (String line : lines) {
            if (line == null) continue;
            String event = eventName(line);
            if ("dispatch-accept".equals(event)) {
                counts[IDX_ACCEPTED]++;
            } else if ("dispatch-result".equals(event)) {
                String outcome = fieldValue(line, "outcome");
                if ("submitted".equals(outcome)) counts[IDX_SUBMITTED]++;
                else if ("launched".equals(outcome)) counts[IDX_LAUNCHED]++;
                else if ("needs_tap".equals(outcome)) counts[IDX_NEEDS_TAP]++;
                else counts[IDX_FAILED]++;
            }
        }
        return counts;
    }

    private static final String[] KNOWN_ORIGINS = {"overlay", "foreground", "auto", "batch"};
    /**
     * This list is narrower than KNOWN_ORIGINS. Only these two origins, plus an empty origin,
     * reach repeat grouping.
     */
    private static final String[] ALLOWED_ORIGINS = {"overlay", "foreground"};

    /** 只保留 origin 为空或属于 ALLOWED_ORIGINS 的 dispatch-accept 行。 */
    private static List<String> filterByKnownOrigin(List<String> lines) {
        List<String> kept = new ArrayList<>();
        if (lines == null) return kept;
        for (String line : lines) {
            if (line == null || !"dispatch-accept".equals(eventName(line))) continue;
            String origin = fieldValue(line, "origin");
            if (origin.isEmpty()) {
                kept.add(line);
                continue;
            }
            for (String allowed : ALLOWED_ORIGINS) {
                if (allowed.equals(origin)) { kept.add(line); break; }
            }
        }
        return kept;
    }

    /**
     * 同一 id、相邻间隔不超过窗口的连续投递折叠为一组；只为重复过的组输出一行
     * "#序号 repeats=次数 span=秒数s"。
     */
    private static List<String> collapseRepeats(List<String> accepts, long dedupWindowMs) {
        List<String> folded = new ArrayList<>();
        if (accepts == null) return folded;
        // index is the 1-based position in the filtered list, not in the original records, so "#n"
        // means the nth kept accept.
        int index = 0;
        int groupStart = -1;
        int repeats = 0;
        long firstAt = 0L;
        long lastAt = 0L;
        String prev = null;
        for (String line : accepts) {
            index++;
            long at = RecordFilter.parseEpochMillis(line);
            String id = fieldValue(line, "id");
            // A line joins the current group only if it has the same id, both timestamps are
            // positive, time does not go backwards and the gap is within the window. Example with
            // 20000 ms: A@1000 and then A@5000 gives repeats=2. A@30000 comes 25000 ms later, so
            // the group closes as "#1 repeats=1 span=4s" and a new group starts at #3.
            if (prev != null && id.equals(prev) && at > 0 && lastAt > 0
                    && at >= lastAt && (at - lastAt) <= dedupWindowMs) {
                repeats++;
                lastAt = at;
                continue;
            }
            // The previous group is closed before a new one starts. On the first line groupStart
            // is -1, so nothing is written.
            appendRepeatNote(folded, groupStart, repeats, firstAt, lastAt);
            repeats = 1;
            groupStart = index;
            firstAt = at;
            lastAt = firstAt;
            prev = id;
        }
        // The loop never closes the final group, so it is flushed here.
        appendRepeatNote(folded, groupStart, repeats, firstAt, lastAt);
        return folded;
    }

    /**
     * 生成 judge= / why= / act= 多行判定文本。batteryMode 为 "yes" 时视为通知已开启。
     */
    static String buildJudgement(List<String> lines, String batteryMode) {
        // The first checks use only outcome counts and return early. needs_tap therefore outranks
        // launched and failed, and both outrank every verdict based on probes or repeats.
        int[] n = countOutcomes(lines);
        int accepted = n[IDX_ACCEPTED];
        if (accepted == 0) {
            return "judge=记录中尚无任何投递\n";
        }
        if (n[IDX_NEEDS_TAP] > 0) {
            return "judge=" + n[IDX_NEEDS_TAP]
                    + " 笔投递全部被系统拒绝，已转入通知重送\n"
                    + "act=请在通知栏点击「重新发送」；该次投递由系统发起\n";
        }
        if (n[IDX_LAUNCHED] > 0 || n[IDX_FAILED] > 0) {
            return "judge=" + (n[IDX_LAUNCHED] + n[IDX_FAILED])
                    + " 笔未将徽章交付系统（仅唤起 / 被拒绝）\n"
                    + "act=核对 signal 与原始记录中的 strategy / code，修正对应投递方式\n";
        }
        // This counts repeat groups, because only groups with at least two deliveries produce a
        // line.
        int repeatGroups = recentAccepts(lines).size();
        final int pending = countPendingDispatches(lines);
        final int repeats = countRepeats(lines);
        final int foregroundDeliveries = countForegroundDeliveries(lines);
        final String[] probe = lastBalProbe(lines);
        final String probeVerdict = probe[0];
        // origin=manual 的自检不作为可靠依据
        final boolean probeReliable = !probeVerdict.isEmpty() && !"manual".equals(probe[1]);
        final String countsWhy = "why=" + n[IDX_SUBMITTED] + "/" + n[IDX_ACCEPTED]
                + " 笔 submitted · 其中手动 " + pending + " 笔 · " + describeOrigins(lines) + "\n";
        if (probeReliable && !"allowed".equals(probeVerdict)) {
            return "judge=系统不允许后台启动界面（自检 "
                    + probeVerdict + "）\n"
                    + countsWhy
                    + "act=请在系统设置中开启「后台启动」（设置 → 诊断 → 投递体检）\n";
        }
        // With no repeat group, the foreground and fallback verdicts below are never reached.
        if (repeatGroups == 0) {
            return "judge=全部投递均未返回失败，但记录中没有\"未响应\"证据（手动投递未被重复）\n"
                    + countsWhy
                    + "act=请在游戏内再次投递；若无响应，请立即重复投递同一枚（同一枚被手动投递两次是最直接且免权限的证据）\n";
        }
        if (foregroundDeliveries > 0) {
            return "judge=唤起已生效（" + foregroundDeliveries
                    + " 笔前台投递后本应用页面转入后台）——系统未拦截，问题在接收端\n"
                    + countsWhy
                    + "why=同一份数据在正常设备上每次都会触发游戏端校验提示；本机无任何提示，投递端无异常，应核对接收端\n"
                    + "act=请将此记录提供给客服，并注明游戏服务端、客户端版本与投递时所处界面；投递方式无需调整\n";
        }
        // The fallback is reached only when there is no needs_tap, launched or failed outcome, no
        // reliable probe other than allowed, at least one repeat group, and no delivery with
        // stillForeground=0.
        final String baseWhy = "judge=系统受理了全部投递，游戏端未收到——最可能是厂商限制了跨应用后台唤起\n"
                + countsWhy
                + "why=同一枚被手动重复投递 " + repeats + " 次（" + repeatGroups + " 簇，间隔 ≤20 秒）";
        final String whyStatus = !probeVerdict.isEmpty()
                ? baseWhy + " · 自检 " + probeVerdict + (probeReliable ? "" : "(判定力弱)") : baseWhy;
        final String whyNotify = whyStatus + " · 通知" + ("yes".equals(batteryMode) ? "已开启" : "未开启") + "\n";
        final String why2 = "allowed".equals(probeVerdict)
                ? whyNotify + "why=自检 allowed 仅证明本应用可以启动自身界面；启动其他应用界面受另一层限制\n"
                : whyNotify;
        final String why3 = why2 + "why=记录中没有任何一笔前台投递留下「本应用页面转入后台」的旁证——如需证伪该判断，请在本应用内投递一笔后复查\n";
        return why3 + "act=" + ("yes".equals(batteryMode)
                ? "重复点击时通知栏会出现「重新发送」，点击后由系统发起投递，不受厂商后台限制\n"
                : "请先允许栖光发送通知；重复点击时才能通过通知栏重送，该次投递由系统发起\n");
    }

    private static void appendRepeatNote(List<String> folded, int groupStart, int repeats,
                                         long firstAt, long lastAt) {
        if (groupStart <= 0 || repeats <= 1) return;
        // The span is in whole seconds, rounded down: 1000 to 5000 ms gives 4s. A first timestamp
        // that is not positive gives 0.
        long span = firstAt > 0 && lastAt >= firstAt ? Math.max(0L, (lastAt - firstAt) / 1000L) : 0L;
        // repeats counts every delivery in the group, so the note reports only the extra ones;
        // three deliveries print repeats=2.
        folded.add("#" + groupStart + " repeats=" + (repeats - 1) + " span=" + span + "s");
    }

    /** 取第三个 tab 分隔字段（事件名）；缺失返回空串。 */
    static String eventName(String line) {
        // For "a\t123\tdispatch-accept\tid=7" the text between the second and third tab,
        // dispatch-accept, is returned. A line with fewer than two tabs gives an empty name.
        int first = line.indexOf('\t');
        if (first < 0) return "";
        int second = line.indexOf('\t', first + 1);
        if (second < 0) return "";
        int third = line.indexOf('\t', second + 1);
        return third < 0 ? line.substring(second + 1) : line.substring(second + 1, third);
    }

    /** 取记录行中 \tkey= 之后的参数值；缺失返回空串。 */
    static String fieldValue(String line, String key) {
        if (line == null || key == null || key.isEmpty()) return "";
        // The leading tab makes only a whole field match, so key id does not match inside xid=.
        // When several fields match, the first one wins.
        String prefix = "\t" + key + "=";
        int start = line.indexOf(prefix);
        if (start < 0) return "";
        int valueStart = start + prefix.length();
        int end = line.indexOf('\t', valueStart);
        return end < 0 ? line.substring(valueStart) : line.substring(valueStart, end);
    }
}
