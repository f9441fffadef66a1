package com.mirimex.remoteagent;

import java.util.ArrayList;
import java.util.List;

/**
 * One chat session of a workspace. The title is shown as given unless titleKey names a localized
 * title; messages are mutated in place by MainActivity.
 */
final class SessionItem {
    final String id;
    final String workspaceId;
    final List<MessageItem> messages = new ArrayList<>();
    String title = "";
    String titleKey;
    String subtitle = "";
    String updatedAt = "";
    String status = "";

    SessionItem(String id, String workspaceId) {
        this.id = id;
        this.workspaceId = workspaceId;
    }
}
