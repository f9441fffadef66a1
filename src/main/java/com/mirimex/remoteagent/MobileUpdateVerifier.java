/*
 * Checks a downloaded update APK against its release metadata and the signing identity of the
 * running app. It returns an empty string on success, or the FAILURE_ code of the first check that
 * fails. verify runs the file checks first (length, then SHA-256 of the bytes). It then has
 * PackageManager parse the archive and compares package name, version code and signer digests.
 * File hashes and certificate digests share one lowercase-hex encoding, so both compare as plain
 * strings. Helpers also report the installed version code and name.
 */
package com.mirimex.remoteagent;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Cryptographically verifies a downloaded update before Android's installer sees it. */
final class MobileUpdateVerifier {
    static final String FAILURE_SIZE = "size";
    static final String FAILURE_CHECKSUM = "checksum";
    static final String FAILURE_ARCHIVE = "archive";
    static final String FAILURE_PACKAGE = "package";
    static final String FAILURE_VERSION = "version";
    static final String FAILURE_CERTIFICATE = "certificate";
    static final String FAILURE_SIGNATURE = "signature";

    private MobileUpdateVerifier() {}

    static String verify(Context context, File apk, MobileUpdateInfo update) throws IOException {
        // Size is compared before hashing, so a file of the wrong length is rejected without
        // reading it. sha256 returns lowercase hex, so update.sha256 must use the same case to
        // match.
        if (apk.length() != update.size) return FAILURE_SIZE;
        if (!sha256(apk).equals(update.sha256)) return FAILURE_CHECKSUM;

        PackageManager manager = context.getPackageManager();
        PackageInfo archive = packageInfoForArchive(manager, apk);
        if (archive == null) return FAILURE_ARCHIVE;
        if (!update.packageName.equals(archive.packageName)) return FAILURE_PACKAGE;
        if (versionCode(archive) != update.versionCode) return FAILURE_VERSION;
        Set<String> archiveSigners = signerDigests(archive);
        // The metadata names one certificate digest, and it must be among the archive's signers.
        if (!archiveSigners.contains(update.certificateSha256)) return FAILURE_CERTIFICATE;

        try {
            // At least one signer must be shared with the installed app, and a failed lookup of
            // the app's own package also counts as a signature failure. retainAll mutates the
            // fresh set built by signerDigests.
            PackageInfo installed = manager.getPackageInfo(
                    context.getPackageName(), signingFlags());
            Set<String> installedSigners = signerDigests(installed);
            installedSigners.retainAll(archiveSigners);
            if (installedSigners.isEmpty()) return FAILURE_SIGNATURE;
        } catch (PackageManager.NameNotFoundException e) {
            return FAILURE_SIGNATURE;
        }
        return "";
    }

    static String sha256(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
        byte[] buffer = new byte[64 * 1024];
        try (FileInputStream input = new FileInputStream(file)) {
            int read;
            // read returns -1 only at end of stream; a zero-length read is skipped and the loop
            // continues.
            while ((read = input.read(buffer)) >= 0) {
                if (read > 0) digest.update(buffer, 0, read);
            }
        }
        StringBuilder result = new StringBuilder(64);
        for (byte value : digest.digest()) {
            // Masking with 0xff turns a byte such as -1 into 255, printed as "ff". Each byte
            // therefore yields exactly two characters, and the result is 64 characters long.
            result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return result.toString();
    }

    static long installedVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return versionCode(info);
        } catch (PackageManager.NameNotFoundException e) {
            return 0L;
        }
    }

    static String installedVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            // A missing, null or blank version name is shown as "-".
            return info.versionName == null || info.versionName.trim().isEmpty()
                    ? "-" : info.versionName.trim();
        } catch (PackageManager.NameNotFoundException e) {
            return "-";
        }
    }

    private static PackageInfo packageInfoForArchive(PackageManager manager, File apk) {
        // getPackageArchiveInfo returns null when the file cannot be parsed, and verify reports
        // that as FAILURE_ARCHIVE. The source paths are set only when applicationInfo is present.
        PackageInfo info = manager.getPackageArchiveInfo(apk.getAbsolutePath(), signingFlags());
        if (info != null && info.applicationInfo != null) {
            info.applicationInfo.sourceDir = apk.getAbsolutePath();
            info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        }
        return info;
    }

    private static int signingFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
    }

    @SuppressWarnings("deprecation")
    private static Set<String> signerDigests(PackageInfo info) {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null) {
            // With several signers, the current APK signers are used. With one signer, the
            // certificate history is used, so an earlier certificate kept after key rotation still
            // matches. Below Android P, the legacy array is read, and a null array yields an empty
            // set that fails both signer checks.
            signatures = info.signingInfo.hasMultipleSigners()
                    ? info.signingInfo.getApkContentsSigners()
                    : info.signingInfo.getSigningCertificateHistory();
        } else {
            signatures = info.signatures;
        }
        Set<String> result = new HashSet<>();
        if (signatures == null) return result;
        for (Signature signature : signatures) result.add(sha256(signature.toByteArray()));
        return result;
    }

    private static long versionCode(PackageInfo info) {
        //noinspection deprecation
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    private static String sha256(byte[] bytes) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
        StringBuilder result = new StringBuilder(64);
        for (byte value : digest.digest(bytes)) {
            result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return result.toString();
    }
}
