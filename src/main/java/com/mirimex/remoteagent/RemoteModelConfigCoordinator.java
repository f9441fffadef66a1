package com.mirimex.remoteagent;

import org.json.JSONObject;

/** SKELETON: filled by the model-settings work. */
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

    RemoteModelConfigCoordinator(Sender sender, Poster poster, Runnable onChanged) {
    }

    void request(String workspaceId) {
    }

    void update(String workspaceId, String providerId, String model, String baseURL, String apiKey) {
    }

    State stateFor(String workspaceId) {
        return null;
    }

    boolean isLoading() {
        return false;
    }

    String notice() {
        return "";
    }

    boolean handleMessage(JSONObject message) {
        return false;
    }
}
