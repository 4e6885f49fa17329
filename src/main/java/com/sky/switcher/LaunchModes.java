/*
 * Holds a fixed, ordered table of seven named launch modes, each with an NDEF flag and a targeting
 * kind. Modes can be listed by name, looked up by name, or reordered around a preferred mode.
 */
package com.sky.switcher;

import java.util.ArrayList;
import java.util.List;

final class LaunchModes {
    static final int MODE_EXPLICIT = 0, MODE_PACKAGE = 1, MODE_ENUMERATE = 2, MODE_LAUNCH = 3;

    static final class LaunchMode {
        final String name;
        final boolean isNdef;
        final int targeting;

        LaunchMode(String name, boolean isNdef, int targeting) {
            this.name = name;
            this.isNdef = isNdef;
            this.targeting = targeting;
        }

        boolean isExplicit() {
            return targeting == MODE_EXPLICIT;
        }

        public String toString() {
            return name;
        }
    }

    /**
     * Table order is the default order that modesPreferring returns.
     */
    private static final LaunchMode[] MODES = {
            new LaunchMode("explicit-ndef", true, MODE_EXPLICIT),
            new LaunchMode("package-ndef", true, MODE_PACKAGE),
            new LaunchMode("enumerate-ndef", true, MODE_ENUMERATE),
            new LaunchMode("explicit-view", false, MODE_EXPLICIT),
            new LaunchMode("package-view", false, MODE_PACKAGE),
            new LaunchMode("enumerate-view", false, MODE_ENUMERATE),
            new LaunchMode("launch", false, MODE_LAUNCH)
    };

    private LaunchModes() {}

    static List<String> listModeNames() {
        List<String> out = new ArrayList<>();
        for (LaunchMode m : MODES) out.add(m.name);
        return out;
    }

    /**
     * Returns null for an unknown or null name.
     */
    static LaunchMode findMode(String name) {
        for (LaunchMode m : MODES) if (m.name.equals(name)) return m;
        return null;
    }

    /**
     * A known preferred mode moves just before the first other mode with the same isNdef flag. For
     * example, "package-view" goes to index 3, ahead of "explicit-view", and "enumerate-ndef"
     * moves to the front. Null, empty or unknown names keep table order.
     */
    static List<LaunchMode> modesPreferring(String preferredName) {
        List<LaunchMode> out = new ArrayList<>();
        for (LaunchMode m : MODES) out.add(m);
        if (preferredName == null || preferredName.isEmpty()) return out;
        LaunchMode preferred = null;
        for (LaunchMode m : MODES) if (m.name.equals(preferredName)) { preferred = m; break; }
        if (preferred == null) return out;
        out.remove(preferred);
        // Falls back to the end when no other mode shares the flag.
        int insertIdx = out.size();
        for (int i = 0; i < out.size(); i++) if (out.get(i).isNdef == preferred.isNdef) { insertIdx = i; break; }
        out.add(insertIdx, preferred);
        return out;
    }
}
