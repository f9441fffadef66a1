package com.mirimex.remoteagent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the broker for a workspace's model settings and saves new ones. handleMessage may run on
 * OkHttp's threads; everything it changes is applied through the poster on the main thread, where
 * the other methods run.
 */
final class RemoteModelConfigCoordinator {
    interface Sender {
        /** Returns false when not connected. */
        boolean send(JSONObject message);
    }

    interface Poster {
        void post(Runnable task);
    }

    /** What the settings panel shows for one workspace; the API key itself never comes back. */
    static final class State {
        final String providerId;
        final String model;
        final String baseURL;
        final boolean apiKeyConfigured;

        State(String providerId, String model, String baseURL, boolean apiKeyConfigured) {
            this.providerId = providerId;
            this.model = model;
            this.baseURL = baseURL;
            this.apiKeyConfigured = apiKeyConfigured;
        }
    }

    private final Sender sender;
    private final Poster poster;
    private final Runnable onChanged;
    /** Unanswered request ids, each with whether it was an update; read from OkHttp's threads too. */
    private final Map<String, Boolean> pending = new ConcurrentHashMap<>();
    private final Map<String, State> states = new HashMap<>();
    private String notice = "";
    private int nextRequest;

    RemoteModelConfigCoordinator(Sender sender, Poster poster, Runnable onChanged) {
        this.sender = sender;
        this.poster = poster;
        this.onChanged = onChanged;
    }

    void request(String workspaceId) {
        if (workspaceId == null || workspaceId.isEmpty()) return;
        send(message("mobile.model_config.get", workspaceId), false);
    }

    void update(String workspaceId, String providerId, String model, String baseURL, String apiKey) {
        if (workspaceId == null || workspaceId.isEmpty()) return;
        JSONObject message = message("mobile.model_config.update", workspaceId);
        try {
            message.put("providerId", providerId);
            message.put("model", model);
            message.put("baseURL", baseURL);
            message.put("apiKey", apiKey);
        } catch (JSONException exception) {
            throw new IllegalArgumentException(exception);
        }
        send(message, true);
    }

    State stateFor(String workspaceId) {
        return workspaceId == null ? null : states.get(workspaceId);
    }

    boolean isLoading() {
        return !pending.isEmpty();
    }

    String notice() {
        return notice;
    }

    /** True only for the broker's model settings and for an error that answers one of our requests. */
    boolean handleMessage(JSONObject message) {
        String type = message.optString("type");
        String requestId = message.optString("requestId", "");
        boolean state = "model_config.state".equals(type);
        if (!state && !("error".equals(type) && pending.containsKey(requestId))) return false;
        poster.post(() -> {
            boolean wasUpdate = Boolean.TRUE.equals(pending.remove(requestId));
            if (state) {
                JSONObject config = message.optJSONObject("config");
                if (config != null) {
                    states.put(message.optString("workspaceId"), new State(
                            config.optString("providerId"), config.optString("model"),
                            config.optString("baseURL"), config.optBoolean("apiKeyConfigured")));
                }
                notice = wasUpdate ? "saved" : "";
            } else {
                notice = message.optString("message", "Request failed");
            }
            onChanged.run();
        });
        return true;
    }

    private void send(JSONObject message, boolean update) {
        String requestId = message.optString("requestId");
        // Registered before sending, so an answer that comes back at once is recognised.
        pending.put(requestId, update);
        if (!sender.send(message)) {
            pending.remove(requestId);
            notice = "not_connected";
        }
        // Posted, not run: request() may be called while the screen is rendering.
        poster.post(onChanged);
    }

    private JSONObject message(String type, String workspaceId) {
        JSONObject message = new JSONObject();
        try {
            message.put("type", type);
            message.put("requestId", "model-" + System.currentTimeMillis() + "-" + nextRequest++);
            message.put("workspaceId", workspaceId);
        } catch (JSONException exception) {
            throw new IllegalArgumentException(exception);
        }
        return message;
    }
}
