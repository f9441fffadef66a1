package com.mirimex.remoteagent;

import java.util.List;

import org.json.JSONObject;

/** Lookups over the workspace and session lists that MainActivity owns and mutates in place. */
final class MobileRemoteSessions {
    private final List<JSONObject> workspaces;
    private final List<SessionItem> sessions;

    MobileRemoteSessions(List<JSONObject> workspaces, List<SessionItem> sessions) {
        this.workspaces = workspaces;
        this.sessions = sessions;
    }

    /** Null when the index is out of range, including -1 for no selection. */
    JSONObject selectedWorkspace(int index) {
        return index >= 0 && index < workspaces.size() ? workspaces.get(index) : null;
    }

    String selectedWorkspaceId(int index) {
        JSONObject workspace = selectedWorkspace(index);
        return workspace == null ? null : MobileFormatters.workspaceId(workspace);
    }

    /** -1 when no workspace has this id. */
    int findWorkspaceIndex(String workspaceId) {
        if (workspaceId == null) return -1;
        for (int index = 0; index < workspaces.size(); index++) {
            if (workspaceId.equals(MobileFormatters.workspaceId(workspaces.get(index)))) return index;
        }
        return -1;
    }

    SessionItem findSession(String sessionId) {
        if (sessionId == null) return null;
        for (SessionItem session : sessions) {
            if (sessionId.equals(session.id)) return session;
        }
        return null;
    }

    boolean hasSession(String workspaceId) {
        for (SessionItem session : sessions) {
            if (session.workspaceId.equals(workspaceId)) return true;
        }
        return false;
    }
}
