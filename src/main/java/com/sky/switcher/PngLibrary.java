package com.sky.switcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The badge-art folder: one "SKU@REV.png" file per wanted badge picture. The key of a file is its
 * name without ".png".
 */
final class PngLibrary {
    static final int MAX_PNG_BYTES = 4 * 1024 * 1024;
    private static final byte[] SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

    private PngLibrary() {}

    /** The stored keys, sorted. */
    static String[] listNames(File dir) {
        List<String> keys = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) for (File file : files) {
            String name = file.getName();
            if (file.isFile() && name.endsWith(".png")) keys.add(name.substring(0, name.length() - 4));
        }
        String[] out = keys.toArray(new String[0]);
        Arrays.sort(out);
        return out;
    }

    /** The stored file for a sku, whatever its revision, or null. */
    static File findArt(File dir, String sku) {
        if (sku == null || sku.isEmpty()) return null;
        for (String key : listNames(dir)) if (key.startsWith(sku + "@")) return new File(dir, key + ".png");
        return null;
    }

    /**
     * Copies each wanted PNG from path[i] under want[i]@rev[i], unless that key is stored already,
     * then deletes every stored key no longer wanted. Entries without a valid sku or revision, or
     * whose source is not a readable PNG, are skipped. Returns {ok, stored, pruned, skipped, changed}.
     */
    static int[] syncLibrary(File dir, String[] want, String[] rev, String[] path) throws Exception {
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IllegalStateException("art_dir_unavailable");
        Set<String> wanted = new HashSet<>();
        int stored = 0, pruned = 0, skipped = 0;
        boolean ok = true;
        for (int i = 0; i < want.length; i++) {
            String sku = LibraryStore.sanitizeArt(want[i]);
            if (sku.isEmpty() || !sku.equals(want[i]) || rev[i] == null || !rev[i].matches("[A-Za-z0-9_.-]{1,64}")) {
                skipped++;
                continue;
            }
            String key = sku + "@" + rev[i];
            File target = new File(dir, key + ".png");
            if (target.isFile()) { wanted.add(key); continue; }
            String source = path[i] == null ? "" : path[i].startsWith("file://") ? android.net.Uri.parse(path[i]).getPath() : path[i];
            if (source == null || source.isEmpty() || !isPng(new File(source))) { skipped++; continue; }
            try {
                SkyAndroidSwitch.copyLimited(new FileInputStream(source), target, MAX_PNG_BYTES);
                wanted.add(key);
                stored++;
            } catch (Exception copyError) {
                ok = false;
                skipped++;
            }
        }
        for (String key : listNames(dir)) {
            if (wanted.contains(key)) continue;
            if (new File(dir, key + ".png").delete()) pruned++;
            else ok = false;
        }
        return new int[] {ok ? 1 : 0, stored, pruned, skipped, stored + pruned > 0 ? 1 : 0};
    }

    private static boolean isPng(File file) {
        if (!file.isFile()) return false;
        byte[] head = new byte[SIGNATURE.length];
        try (InputStream in = new FileInputStream(file)) {
            return in.read(head) == head.length && Arrays.equals(head, SIGNATURE);
        } catch (Exception error) {
            return false;
        }
    }
}
