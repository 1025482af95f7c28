/*
 * Checks a split-APK archive before installation. apks walks every zip entry and rejects bad
 * names, duplicates, OBB files and out-of-range sizes, then collects the .apk entries with the
 * base APK first. installedMatches accepts an installed package when its version code is at least
 * the required one and its signer string matches.
 */
package com.elmerel.setup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class ArchiveRules {
    /**
     * Caps both any single APK's declared size and the running total of all APK sizes at 2400 MiB.
     */
    static final long MAX_EXPANDED = 2_400L * 1024 * 1024;

    static List<ZipEntry> apks(ZipFile zip, String base) throws IOException {
        List<ZipEntry> result = new ArrayList<>();
        Set<String> names = new HashSet<>();
        Enumeration<? extends ZipEntry> entries = zip.entries();
        long total = 0;
        int count = 0;
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            String name = entry.getName();
            // The counter is incremented before the other checks, so the 129th entry fails
            // whatever its name; duplicate names and paths containing .., a leading slash or a
            // backslash are refused before the extension is looked at.
            if (++count > 128 || !names.add(name) || name.contains("..") || name.startsWith("/") || name.contains("\\")) {
                throw new IOException("Invalid archive entry");
            }
            if (name.toLowerCase(Locale.ROOT).endsWith(".obb")) {
                throw new IOException("OBB archives are not supported");
            }
            if (!name.endsWith(".apk")) {
                continue;
            }
            // A size of -1 means the size is unknown, so the <= 0 tests reject such entries; the
            // base APK is held to a tighter 64 MiB limit than the splits.
            if (!name.matches("[A-Za-z0-9_.-]+\\.apk")
                    || entry.getSize() <= 0 || entry.getSize() > MAX_EXPANDED
                    || entry.getCompressedSize() <= 0
                    || name.equals(base) && entry.getSize() > 64L * 1024 * 1024) {
                throw new IOException("Invalid APK entry");
            }
            total += entry.getSize();
            if (total > MAX_EXPANDED || result.size() >= 64) {
                throw new IOException("Archive exceeds install limit");
            }
            result.add(entry);
        }
        if (result.isEmpty() || zip.getEntry(base) == null) {
            throw new IOException("Missing base APK");
        }
        // Mapping the base name to the empty string sorts it first, with the splits after it in
        // name order, e.g. base, config.arm64_v8a.apk, config.en.apk.
        result.sort(Comparator.comparing(entry -> entry.getName().equals(base) ? "" : entry.getName()));
        return result;
    }

    static boolean installedMatches(long installed, long required, String installedSigner, String signer) {
        return installed >= required && signer.equals(installedSigner);
    }
}
