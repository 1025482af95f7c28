/*
 * Computes lowercase-hex SHA-256 digests of files and of a package's first signing certificate.
 * installed reads the installed package with its certificates, hashes its signer the same way, and
 * leaves the comparison with the expected version and signer to ArchiveRules.installedMatches.
 */
package com.elmerel.setup;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * SHA-256 of files and signers, and the check of an installed package's version and signer.
 */
final class Packages {
    /**
     * Reads the file in chunks, so its size doesn't bound memory. The result has 64 hex
     * characters, two per digest byte.
     */
    static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[131072];
            int count;
            while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        return hex(digest.digest());
    }

    /** Lowercase hex SHA-256 of the package's first signing certificate. */
    static String signer(PackageInfo info) throws Exception {
        // Only index 0 is read, and it must exist, or this throws.
        byte[] certificate = info.signingInfo.getApkContentsSigners()[0].toByteArray();
        return hex(MessageDigest.getInstance("SHA-256").digest(certificate));
    }

    static boolean installed(Context context, String pkg, long code, String signer) throws Exception {
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
        } catch (PackageManager.NameNotFoundException absent) {
            // A package that isn't installed counts as no match. Any other failure propagates.
            return false;
        }
        return ArchiveRules.installedMatches(info.getLongVersionCode(), code, signer(info), signer);
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        // %02x formats a byte as unsigned, so -1 becomes "ff" and 10 becomes "0a".
        for (byte value : bytes) text.append(String.format("%02x", value));
        return text.toString();
    }
}
