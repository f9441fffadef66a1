/*
 * Static helpers turning raw values into display text, colors and bitmaps: default-locale time
 * labels, avatar images from base64 data URLs, workspace ids, one- to three-letter labels, and
 * theme colors chosen from a connection state string. No state is kept; each time label builds a
 * fresh formatter.
 */
package com.mirimex.remoteagent;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

final class MobileFormatters {
    private MobileFormatters() {
    }

    static String timeLabel() {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
    }

    static String timeLabel(long timestamp) {
        // Zero or negative timestamps show only the current time of day.
        if (timestamp <= 0L) {
            return timeLabel();
        }
        return new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date(timestamp));
    }

    static Bitmap decodeAvatarDataUrl(String value) {
        if (value == null || !value.startsWith("data:image/")) {
            return null;
        }
        int separator = value.indexOf(',');
        // Rejects a URL with no comma or nothing after it.
        if (separator < 0 || separator + 1 >= value.length()) {
            return null;
        }
        try {
            // Malformed base64 throws IllegalArgumentException and yields null; BitmapFactory
            // returns null for bytes it cannot decode.
            byte[] bytes = Base64.decode(value.substring(separator + 1), Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    static String workspaceId(JSONObject workspace) {
        String identifier = workspace.optString("id");
        // An absent or empty id falls back to the label, then to "workspace".
        return identifier.isEmpty() ? workspace.optString("label", "workspace") : identifier;
    }

    static String shortLabel(String value) {
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.isEmpty()) {
            return "W";
        }
        return trimmed.substring(0, 1).toUpperCase(Locale.ROOT);
    }

    static String shortAvatarLabel(String value) {
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.isEmpty()) {
            return "AI";
        }
        // E.g. " my-bot 7 " compacts to "mybot7" and gives "MYB"; "x" compacts to one character,
        // so the trimmed text gives "X".
        String compact = trimmed.replaceAll("[^A-Za-z0-9]", "");
        if (compact.length() >= 2) {
            return compact.substring(0, Math.min(3, compact.length())).toUpperCase(Locale.ROOT);
        }
        return trimmed.substring(0, Math.min(2, trimmed.length())).toUpperCase(Locale.ROOT);
    }

    static int connectionColor(MobileTheme theme, String state) {
        if (isConnectionError(state)) {
            return theme.danger;
        }
        // These three states share the success color; any other state, null included, gets muted.
        if ("logged_in".equals(state) || "authenticating".equals(state) || "connecting".equals(state)) {
            return theme.success;
        }
        return theme.muted;
    }

    static int connectionBackground(MobileTheme theme, String state) {
        if (isConnectionError(state)) {
            return theme.dangerBackground();
        }
        if ("logged_in".equals(state) || "authenticating".equals(state) || "connecting".equals(state)) {
            return theme.successBackground();
        }
        return theme.secondary;
    }

    private static boolean isConnectionError(String state) {
        return "missing_broker".equals(state)
            || "invalid_broker".equals(state)
            || "connection_failed".equals(state)
            || "disconnected".equals(state)
            || "maintenance".equals(state)
            || "server_error".equals(state)
            || "auth_failed".equals(state);
    }
}
