/*
 * Checks Downloads and ArchiveRules against files placed through SetupRunTest.served. It covers
 * resuming a partial download, restarting when the served file changed, rejecting a checksum or
 * size mismatch, which URLs may be opened, and which archive entries count as APKs. The download
 * tests first break off a download through a throwing progress callback to get a partial file.
 */
package com.elmerel.setup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** The download and archive rules that the setup run rests on, through the stand-in servers. */
public class RulesTest {
    static final String URL = "https://d.apkpure.net/rules/file.bin";
    static final Downloads.Progress QUIET = (read, total) -> { };
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final File served = SetupRunTest.served("d.apkpure.net", "/rules/file.bin");

    private byte[] serve(int seed) throws IOException {
        // 3 MiB of bytes fixed by the seed, so a seed gives the same content on every run.
        byte[] data = new byte[3 << 20];
        new Random(seed).nextBytes(data);
        Files.write(served.toPath(), data);
        // nginx's ETag holds the modification time in seconds.
        served.setLastModified(System.currentTimeMillis() + seed * 10_000L);
        return data;
    }

    /** A first attempt that stops at its first progress report, leaving a partial file. */
    private File interrupted(File target, long size) {
        // The callback throws at the first report, so the failed attempt keeps only what arrived
        // before it.
        assertThrows(IOException.class, () -> Downloads.download(URL, target, size, "",
                (read, total) -> { throw new IOException("stopped"); }));
        File partial = new File(target.getPath() + ".part");
        // The file must be strictly between empty and complete, so the next call has something to
        // resume.
        assertTrue(partial.length() > 0 && partial.length() < size);
        return partial;
    }

    @Test public void downloadResumesWithRangeAndRestartsWhenTheFileChanged() throws Exception {
        byte[] data = serve(1);
        File target = new File(folder.getRoot(), "file.bin");
        // A resumed download keeps the marked first byte of its partial file.
        try (RandomAccessFile partial = new RandomAccessFile(interrupted(target, data.length), "rw")) {
            // Only a resumed download can keep this altered byte; a fresh one would bring back
            // data[0].
            partial.write(~data[0]);
        }
        Downloads.download(URL, target, data.length, "", QUIET);
        byte[] got = Files.readAllBytes(target.toPath());
        assertEquals((byte) ~data[0], got[0]);
        assertArrayEquals(Arrays.copyOfRange(data, 1, data.length), Arrays.copyOfRange(got, 1, got.length));

        File second = new File(folder.getRoot(), "second.bin");
        interrupted(second, data.length);
        byte[] changed = serve(2);
        // The served file changed after the partial download. With the new file's checksum, the
        // call must return the new content whole, not the old prefix joined to new bytes.
        Downloads.download(URL, second, data.length, Packages.hash(served), QUIET);
        assertArrayEquals(changed, Files.readAllBytes(second.toPath()));
    }

    @Test public void downloadRejectsChecksumOrSizeMismatch() throws Exception {
        byte[] data = serve(3);
        File target = new File(folder.getRoot(), "file.bin");
        // A checksum mismatch deletes both the partial file and the target, so a later attempt
        // starts over.
        assertThrows(SecurityException.class, () -> Downloads.download(URL, target, data.length, "00", QUIET));
        assertFalse(new File(target.getPath() + ".part").exists());
        assertFalse(target.exists());
        // Expecting one byte more than is served is also a SecurityException.
        assertThrows(SecurityException.class, () -> Downloads.download(URL, target, data.length + 1, "", QUIET));
    }

    @Test public void onlyHttpsOnTheDefaultPortToTrustedHostsIsOpened() throws Exception {
        // An explicit :443 counts as the default port.
        assertTrue(Downloads.trusted("https://github.com:443/a"));
        for (String address : new String[]{"http://github.com/a", "https://github.com:8443/a",
                "https://user@github.com/a", "https://example.com/a"}) {
            assertFalse(address, Downloads.trusted(address));
            assertThrows(SecurityException.class, () -> Downloads.open(address, 0, ""));
        }
    }

    private ZipFile zip(String... names) throws IOException {
        File file = folder.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                // Each entry holds its own name as content.
                zip.write(name.getBytes());
            }
        }
        return new ZipFile(file);
    }

    @Test public void archiveRulesRejectUnsafeArchivesAndPutTheBaseFirst() throws Exception {
        List<String> names = ArchiveRules.apks(zip("z.apk", "base.apk", "a.apk", "icon.png"), "base.apk")
                .stream().map(ZipEntry::getName).collect(Collectors.toList());
        // Only .apk entries are kept, base first and the rest by name; icon.png is dropped.
        assertEquals(List.of("base.apk", "a.apk", "z.apk"), names);
        // Rejected: a path that leaves the archive, a space in a name, and an archive without the
        // base entry.
        for (String[] archive : new String[][]{{"base.apk", "../x.apk"}, {"base.apk", "a b.apk"}, {"a.apk"}}) {
            assertThrows(IOException.class, () -> ArchiveRules.apks(zip(archive), "base.apk"));
        }
        // The exact text matters, because SetupService compares it to show "unsupported".
        assertEquals("OBB archives are not supported", assertThrows(IOException.class,
                () -> ArchiveRules.apks(zip("base.apk", "main.obb"), "base.apk")).getMessage());
    }
}
