package com.mirimex.remoteagent;

import java.util.HashMap;
import java.util.Map;

/** Maps each running remote command to the session that shows it. */
final class MobileRemoteCommandTracker {
    private final Map<String, String> sessionByRequest = new HashMap<>();

    void start(String requestId, String sessionId) {
        sessionByRequest.put(requestId, sessionId);
    }

    String sessionId(String requestId) {
        return requestId == null ? null : sessionByRequest.get(requestId);
    }

    /** The running request of a session, or null when it has none. */
    String requestId(String sessionId) {
        for (Map.Entry<String, String> entry : sessionByRequest.entrySet()) {
            if (entry.getValue().equals(sessionId)) return entry.getKey();
        }
        return null;
    }

    /** Moves a tracked command to another session, as when the desktop picks its own session. */
    void rebind(String requestId, String sessionId) {
        if (sessionByRequest.containsKey(requestId)) sessionByRequest.put(requestId, sessionId);
    }

    void finish(String requestId) {
        sessionByRequest.remove(requestId);
    }
}
