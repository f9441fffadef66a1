package com.mirimex.remoteagent;

import java.util.HashSet;
import java.util.Set;

/** Remote messages the user deleted, kept per username, session and message id. */
final class MobileRemoteMessageDeletions {
    private final Set<String> keys = new HashSet<>();

    void restore(Set<String> stored) {
        keys.clear();
        if (stored != null) keys.addAll(stored);
    }

    boolean contains(String username, String sessionId, String messageId) {
        return keys.contains(key(username, sessionId, messageId));
    }

    void delete(String username, String sessionId, String messageId) {
        keys.add(key(username, sessionId, messageId));
    }

    /** A copy, since SharedPreferences must not be handed a set that changes later. */
    Set<String> snapshot() {
        return new HashSet<>(keys);
    }

    /** Length prefixes keep the parts apart, so "a|b","c" and "a","b|c" give different keys. */
    private static String key(String username, String sessionId, String messageId) {
        StringBuilder key = new StringBuilder();
        for (String part : new String[] {username, sessionId, messageId}) {
            String value = part == null ? "" : part;
            key.append(value.length()).append(':').append(value).append('|');
        }
        return key.toString();
    }
}
