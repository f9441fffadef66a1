/*
 * Parses one update manifest entry from JSON text into immutable fields, then answers the checks
 * an updater makes against the installed app: whether the package name matches, whether the device
 * meets the SDK floor, and whether the release is newer. fromJson is the only way to build one.
 * Required text fields are trimmed and refused when blank, while notes and minSdk fall back to ""
 * and 0.
 */
package com.mirimex.remoteagent;

import org.json.JSONException;
import org.json.JSONObject;

/** One release as the update manifest describes it. */
final class MobileUpdateInfo {
    final String version;
    final long versionCode;
    final String url;
    final long size;
    final String sha256;
    final String packageName;
    final String certificateSha256;
    final String notes;
    final int minSdk;

    /**
     * versionCode and size use getLong, so a missing or non-numeric value throws JSONException,
     * just as a blank required field does.
     */
    private MobileUpdateInfo(JSONObject json) throws JSONException {
        version = required(json, "version");
        versionCode = json.getLong("versionCode");
        url = required(json, "url");
        size = json.getLong("size");
        sha256 = required(json, "sha256");
        packageName = required(json, "packageName");
        certificateSha256 = required(json, "certificateSha256");
        notes = json.optString("notes", "").trim();
        minSdk = json.optInt("minSdk", 0);
    }

    /** Throws JSONException when the text is not JSON or a required field is missing or blank. */
    static MobileUpdateInfo fromJson(String text) throws JSONException {
        return new MobileUpdateInfo(new JSONObject(text));
    }

    boolean matchesPackage(String name) {
        return packageName.equals(name);
    }

    boolean supportsDevice(int sdkInt) {
        // Since minSdk defaults to 0, a manifest without it passes every device.
        return sdkInt >= minSdk;
    }

    boolean isNewerThan(long installedVersionCode) {
        // Strictly greater, so an equal version code is not offered as an update.
        return versionCode > installedVersionCode;
    }

    private static String required(JSONObject json, String name) throws JSONException {
        String value = json.getString(name).trim();
        if (value.isEmpty()) throw new JSONException(name + " is empty");
        return value;
    }
}
