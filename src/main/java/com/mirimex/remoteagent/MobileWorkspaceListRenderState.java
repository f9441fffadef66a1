/*
 * Decides whether the workspace list needs redrawing by turning everything it shows into one
 * string key and comparing it with the key from the last render. The key covers list sizes, the
 * selection, the expanded workspace and the force flag. It also covers each workspace's id, label,
 * device name and connection state, and each active session's fields, in list order.
 */
package com.mirimex.remoteagent;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/** Builds a stable render key so the workspace list is only redrawn when its content changes. */
final class MobileWorkspaceListRenderState {
    /**
     * Null until the first shouldRender call, which therefore always returns true.
     */
    private String renderedKey;

    boolean shouldRender(List<JSONObject> workspaces, List<SessionItem> activeSessions,
                         Set<String> connectedWorkspaceIds, int selectedWorkspaceIndex,
                         String expandedWorkspaceId, boolean forceImmediate) {
        final String nextKey = renderKey(workspaces, activeSessions,
                connectedWorkspaceIds, selectedWorkspaceIndex, expandedWorkspaceId, forceImmediate);
        if (nextKey.equals(renderedKey)) return false;
        renderedKey = nextKey;
        return true;
    }

    static String renderKey(List<JSONObject> workspaces, List<SessionItem> activeSessions,
                            Set<String> connectedWorkspaceIds, int selectedWorkspaceIndex,
                            String expandedWorkspaceId, boolean forceImmediate) {
        final StringBuilder key = new StringBuilder();
        key.append(workspaces.size()).append('|')
                .append(activeSessions.size()).append('|')
                .append(selectedWorkspaceIndex).append('|');
        appendValue(key, expandedWorkspaceId);
        // The force flag is part of the key, so only a change in its value causes a redraw, not a
        // repeated true.
        key.append(forceImmediate ? '1' : '0').append('|');
        for (JSONObject workspace : workspaces) {
            final String id = MobileFormatters.workspaceId(workspace);
            appendValue(key, id);
            appendValue(key, workspace.optString("label", "workspace"));
            appendValue(key, workspace.optString("deviceName", ""));
            key.append(connectedWorkspaceIds.contains(id) ? '1' : '0').append('|');
        }
        for (SessionItem session : activeSessions) {
            appendValue(key, session.id);
            appendValue(key, session.workspaceId);
            appendValue(key, session.title);
            appendValue(key, session.titleKey);
            appendValue(key, session.status);
            appendValue(key, session.updatedAt);
        }
        return key.toString();
    }

    private static void appendValue(StringBuilder key, String value) {
        final String safeValue = value == null ? "" : value;
        // Length prefixes keep values that contain '|' or ':' unambiguous: "ab" encodes as
        // "2:ab|". A null value encodes the same as an empty string, "0:|".
        key.append(safeValue.length()).append(':')
                .append(safeValue).append('|');
    }
}
