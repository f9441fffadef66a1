package com.mirimex.remoteagent;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Endpoint lists in the pipe-separated form "url|url", and the rules for trusting them. */
final class MobileServiceEndpoints {
    /** Replaces the built-in update manifest list when set, in the same pipe-separated form. */
    static final String UPDATE_MANIFEST_URLS_PROPERTY = "remoteagent.updateManifestUrls";

    private MobileServiceEndpoints() {
    }

    static boolean containsEndpoint(String endpoints, String url) {
        if (url == null) return false;
        for (String endpoint : split(endpoints)) {
            if (endpoint.equals(url.trim())) return true;
        }
        return false;
    }

    /** The trusted entries of the list, in order; the system property replaces the list when set. */
    static List<String> trustedUpdateManifestUrls(String endpoints, boolean allowInsecure) {
        String override = System.getProperty(UPDATE_MANIFEST_URLS_PROPERTY, "");
        List<String> trusted = new ArrayList<>();
        for (String endpoint : split(override.trim().isEmpty() ? endpoints : override)) {
            if (isTrustedUpdateUrl(endpoint, allowInsecure)) trusted.add(endpoint);
        }
        return trusted;
    }

    /** https always; http only to a loopback host, or anywhere when allowInsecure. */
    static boolean isTrustedUpdateUrl(String url, boolean allowInsecure) {
        if (url == null) return false;
        Uri uri = Uri.parse(url.trim());
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        if (host.isEmpty()) return false;
        if ("https".equals(scheme)) return true;
        return "http".equals(scheme) && (allowInsecure || "localhost".equals(host)
                || "[::1]".equals(host) || "::1".equals(host) || host.matches("127(\\.\\d{1,3}){3}"));
    }

    private static List<String> split(String endpoints) {
        List<String> result = new ArrayList<>();
        if (endpoints == null) return result;
        for (String endpoint : endpoints.split("\\|")) {
            if (!endpoint.trim().isEmpty()) result.add(endpoint.trim());
        }
        return result;
    }
}
