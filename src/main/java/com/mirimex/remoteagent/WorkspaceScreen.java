package com.mirimex.remoteagent;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/** SKELETON: filled by the workspace-screen work. */
final class WorkspaceScreen {
    interface Actions {
        void refreshWorkspaces();
        void toggleSettings();
        void createSession();
        void openLocalChat();
        void checkForUpdates();
        void requestModelConfig(String workspaceId);
        void updateModelConfig(String workspaceId, String providerId, String model, String baseURL, String apiKey);
        void selectWorkspace(int index);
        void selectSession(String sessionId);
        void sendCommand();
        void stopCommand();
        void deleteMessage(String sessionId, String messageId);
        void logout();
        void changeTheme(MobileTheme.Name nextTheme);
        void changeLocale(MobileStrings.LocaleName nextLocale);
    }

    private final Activity activity;

    WorkspaceScreen(Activity activity, Actions actions, MobileTheme theme, MobileStrings strings) {
        this.activity = activity;
    }

    View createView() {
        return new FrameLayout(activity);
    }

    void render(
            List<JSONObject> workspaces,
            List<SessionItem> sessions,
            List<String> eventLines,
            Set<String> expandedWorkspaceIds,
            int selectedWorkspaceIndex,
            String selectedSessionId,
            String connectionState,
            boolean workspaceSyncing,
            boolean transitionBlocking,
            String transitionWorkspaceLabel,
            boolean settingsExpanded,
            boolean inputEnabled,
            Bitmap userAvatar,
            RemoteModelConfigCoordinator.State modelConfig,
            boolean modelConfigLoading,
            String modelConfigNotice) {
    }

    boolean handleBackPressed() {
        return false;
    }

    String commandText() {
        return "";
    }

    String commandTextRaw() {
        return "";
    }

    void setCommandText(String text) {
    }

    void clearCommand() {
    }

    void scrollMessagesToBottom() {
    }
}
