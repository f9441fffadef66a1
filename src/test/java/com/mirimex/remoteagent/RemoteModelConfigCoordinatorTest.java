/*
 * Checks that RemoteModelConfigCoordinator, once update has sent a request and is loading, ignores
 * an error whose requestId belongs to another request (handleMessage returns false). It takes the
 * error carrying its own requestId, whose message becomes the notice and ends loading.
 */
package com.mirimex.remoteagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class RemoteModelConfigCoordinatorTest {
    private final List<JSONObject> sent = new ArrayList<>();
    /**
     * Outgoing messages land in sent, Runnable::run runs handed-over work at once on the calling
     * thread, and the last callback does nothing, so each effect is visible right after the call
     * that causes it.
     */
    private final RemoteModelConfigCoordinator coordinator = new RemoteModelConfigCoordinator(
            sent::add, Runnable::run, () -> { });

    @Test
    public void onlyAnErrorForItsOwnRequestIsTakenAndBecomesTheNotice() throws Exception {
        coordinator.update("ws-1", "nope", "m", "u", "");
        assertTrue(coordinator.isLoading());
        String requestId = sent.get(0).getString("requestId");
        assertFalse(coordinator.handleMessage(new JSONObject()
                .put("type", "error").put("requestId", "cmd-1").put("message", "other")));
        assertTrue(coordinator.handleMessage(new JSONObject()
                .put("type", "error").put("requestId", requestId).put("message", "Unknown provider")));
        assertEquals("Unknown provider", coordinator.notice());
        assertFalse(coordinator.isLoading());
    }
}
