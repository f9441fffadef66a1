/*
 * Holds one in-flight workspace command, from start through desktop acceptance to a validated
 * snapshot that names its session. Callers call start, then pass in request events
 * (markDesktopAccepted, markFailed) and workspace snapshots. shouldHoldWorkspaceSnapshot delays
 * snapshots for that workspace until ready, and clear returns the object to inactive.
 */
package com.mirimex.remoteagent;

/** Tracks one pending workspace command until its authoritative session is ready. */
final class MobileWorkspaceCommandTransition {
    private String requestId;
    private String workspaceId;
    private String authoritativeSessionId;
    private String commandText;
    private String workspaceLabel;
    private long startedAt;
    private boolean desktopAccepted;
    private boolean failed;
    private boolean ready;

    /**
     * Starting again overwrites any earlier transition, so late events carrying the previous
     * request id no longer match.
     */
    void start(String nextRequestId, String wsId, String text, String label, long now) {
        requestId = nextRequestId;
        workspaceId = wsId;
        authoritativeSessionId = null;
        commandText = text;
        workspaceLabel = label;
        startedAt = now;
        desktopAccepted = false;
        failed = false;
        ready = false;
    }

    boolean isActive() {
        return requestId != null;
    }

    /**
     * A failed transition stays active, with its text still readable, but it no longer blocks.
     */
    boolean isBlocking() {
        return isActive() && !failed;
    }

    boolean matchesRequest(String incomingRequestId) {
        return requestId != null && requestId.equals(incomingRequestId);
    }

    boolean matchesWorkspace(String incomingWorkspaceId) {
        return workspaceId != null && workspaceId.equals(incomingWorkspaceId);
    }

    void markDesktopAccepted(String incomingRequestId) {
        if (matchesRequest(incomingRequestId)) desktopAccepted = true;
    }

    void markFailed(String incomingRequestId) {
        if (matchesRequest(incomingRequestId)) failed = true;
    }

    void observeWorkspaceSnapshot(
            String incomingWorkspaceId, boolean sessionValidated, String snapshotSessionId) {
        // Readiness is set at most once per start, and only after the desktop has accepted the
        // request. A snapshot arriving earlier, or one without a validated non-empty session id,
        // changes nothing.
        if (!matchesWorkspace(incomingWorkspaceId) || failed || ready || !desktopAccepted) return;
        if (!sessionValidated || snapshotSessionId == null || snapshotSessionId.isEmpty()) return;
        authoritativeSessionId = snapshotSessionId;
        ready = true;
    }

    boolean shouldHoldWorkspaceSnapshot(String incomingWorkspaceId) {
        // Snapshots for the tracked workspace are held until ready is set, whether or not the
        // request has failed.
        return matchesWorkspace(incomingWorkspaceId) && !ready;
    }

    boolean isReady() { return ready; }
    boolean isDesktopAccepted() { return desktopAccepted; }
    String requestId() { return requestId; }
    String workspaceId() { return workspaceId; }
    String authoritativeSessionId() { return authoritativeSessionId; }
    /**
     * Null text and label read as empty strings, for example after clear.
     */
    String commandText() { return commandText == null ? "" : commandText; }
    String workspaceLabel() { return workspaceLabel == null ? "" : workspaceLabel; }
    long startedAt() { return startedAt; }

    void clear() {
        requestId = null;
        workspaceId = null;
        authoritativeSessionId = null;
        commandText = null;
        workspaceLabel = null;
        startedAt = 0L;
        desktopAccepted = false;
        failed = false;
        ready = false;
    }
}
