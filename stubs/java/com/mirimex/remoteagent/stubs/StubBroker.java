package com.mirimex.remoteagent.stubs;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the broker and for the desktops behind it, which this machine doesn't have: a
 * WebSocket server on 127.0.0.1 that speaks the phone's protocol. It logs the
 * phone in, serves the workspaces of a data file (stubs/workspaces.json) and the avatar next to it
 * (avatar.png), and answers commands, stops and model settings as a desktop would. Changes live in
 * memory per instance; a new instance reads the data file again.
 */
public final class StubBroker {
    private static final List<String> KNOWN_PROVIDERS = Arrays.asList(
            "openai", "anthropic", "deepseek", "moonshot", "zhipu", "qwen", "google");
    private static final long MAINTENANCE_RETRY_AFTER_MS = 1_000L;

    private final int port;
    private final String username;
    private final String password;
    private final File workspacesFile;
    /** How long a desktop "works" on a command before it replies; long enough to press stop. */
    private final long replyDelayMs = Long.getLong("stub.broker.replyDelayMs", 1_500L);
    private final MockWebServer server = new MockWebServer();
    private final ScheduledExecutorService desktop = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "stub-desktop");
        thread.setDaemon(true);
        return thread;
    });
    private final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
    private final Map<String, RunningCommand> runningCommands = new HashMap<>();
    private JSONArray workspaces;
    private JSONObject modelConfigs;
    private String avatarDataUrl;
    private long nextId;

    public StubBroker(int port, String username, String password, File workspacesFile) {
        this.port = port;
        this.username = username;
        this.password = password;
        this.workspacesFile = workspacesFile;
    }

    public static void main(String[] args) throws Exception {
        StubBroker broker = new StubBroker(
                Integer.getInteger("stub.broker.port", 8765),
                System.getProperty("stub.broker.username", "lks_ai"),
                System.getProperty("stub.broker.password", "secret"),
                new File(System.getProperty("stub.broker.data", "stubs/workspaces.json")));
        broker.start();
        Runtime.getRuntime().addShutdownHook(new Thread(broker::shutdown));
        System.out.println("Stand-in broker listening on " + broker.url() + " (Ctrl-C stops it)");
        new CountDownLatch(1).await();
    }

    public void start() throws IOException {
        try {
            JSONObject data = new JSONObject(new String(
                    Files.readAllBytes(workspacesFile.toPath()), StandardCharsets.UTF_8));
            workspaces = data.getJSONArray("workspaces");
            modelConfigs = data.optJSONObject("modelConfigs");
            if (modelConfigs == null) modelConfigs = new JSONObject();
        } catch (JSONException exception) {
            throw new IOException("Bad data file " + workspacesFile, exception);
        }
        byte[] avatar = Files.readAllBytes(new File(workspacesFile.getAbsoluteFile().getParentFile(),
                "avatar.png").toPath());
        avatarDataUrl = "data:image/png;base64," + Base64.getEncoder().encodeToString(avatar);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (!"/ws".equals(request.getPath())) return new MockResponse().setResponseCode(404);
                return new MockResponse().withWebSocketUpgrade(new Connection());
            }
        });
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        int chosenPort = port;
        if (chosenPort == 0) {
            // MockWebServer allows address reuse only for an explicit port, and a restart on the
            // same port needs it (the old connections linger in TIME_WAIT).
            try (ServerSocket probe = new ServerSocket(0, 1, loopback)) {
                chosenPort = probe.getLocalPort();
            }
        }
        server.start(loopback, chosenPort);
    }

    public String url() {
        return "ws://127.0.0.1:" + server.getPort() + "/ws";
    }

    public int port() {
        return server.getPort();
    }

    /** Announces maintenance on every open socket, closes each with 1012 (service restart), stops. */
    public void shutdown() {
        desktop.shutdownNow();
        for (WebSocket socket : sockets) {
            socket.send(object("type", "server.maintenance", "retryAfterMs", MAINTENANCE_RETRY_AFTER_MS)
                    .toString());
            socket.close(1012, "Service restart");
        }
        // The frames go out on OkHttp's writer thread; give them a moment before the sockets drop.
        long deadline = System.currentTimeMillis() + 1_000L;
        while (!sockets.isEmpty() && System.currentTimeMillis() < deadline) {
            sleep(20L);
        }
        try {
            server.shutdown();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private static final class RunningCommand {
        final JSONObject session;
        final String text;
        final boolean userMessageAdded;
        ScheduledFuture<?> reply;

        RunningCommand(JSONObject session, String text, boolean userMessageAdded) {
            this.session = session;
            this.text = text;
            this.userMessageAdded = userMessageAdded;
        }
    }

    private final class Connection extends WebSocketListener {
        private boolean authenticated;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            sockets.add(webSocket);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            synchronized (StubBroker.this) {
                try {
                    handle(webSocket, new JSONObject(text));
                } catch (JSONException exception) {
                    send(webSocket, object("type", "error", "message", "Invalid message"));
                }
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(code, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            sockets.remove(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            sockets.remove(webSocket);
        }

        private void handle(WebSocket webSocket, JSONObject message) throws JSONException {
            String type = message.optString("type");
            if ("auth".equals(type)) {
                authenticated = "mobile".equals(message.optString("role"))
                        && username.equals(message.optString("username"))
                        && password.equals(message.optString("password"));
                send(webSocket, authenticated ? object("type", "auth.ok")
                        : object("type", "error", "message", "Wrong username or password"));
                return;
            }
            if (!authenticated) {
                send(webSocket, object("type", "error", "message", "Not authenticated"));
                return;
            }
            switch (type) {
                case "mobile.list_workspaces":
                    sendWorkspaces(webSocket);
                    return;
                case "profile.get":
                    send(webSocket, object("type", "profile.state",
                            "profile", object("avatarDataUrl", avatarDataUrl)));
                    return;
                case "mobile.command":
                    startCommand(webSocket, message);
                    return;
                case "mobile.command_cancel":
                    cancelCommand(webSocket, message);
                    return;
                case "mobile.model_config.get":
                    sendModelConfig(webSocket, message);
                    return;
                case "mobile.model_config.update":
                    updateModelConfig(webSocket, message);
                    return;
                default:
                    send(webSocket, object("type", "error", "requestId", message.optString("requestId"),
                            "message", "Unknown message type: " + type));
            }
        }
    }

    private void startCommand(WebSocket webSocket, JSONObject message) throws JSONException {
        String requestId = message.optString("requestId");
        String text = message.optString("text");
        JSONObject workspace = findWorkspace(message.optString("workspaceId"));
        if (workspace == null) {
            sendStatus(webSocket, requestId, "rejected", "Unknown workspace");
            return;
        }
        sendStatus(webSocket, requestId, "queued", "");
        sendStatus(webSocket, requestId, "sent", "Command sent to PC");
        JSONObject session;
        boolean userMessageAdded = false;
        if (workspace.optBoolean("current")) {
            session = sessionForCommand(workspace, message.optString("sessionId"), text);
        } else {
            // A desktop switches to the workspace first; the phone then finds the command in the
            // workspace's active session of the next snapshots.
            for (int index = 0; index < workspaces.length(); index++) {
                workspaces.getJSONObject(index).put("current", workspaces.getJSONObject(index) == workspace);
            }
            session = sessionForCommand(workspace, workspace.optString("activeSessionId"), text);
            addMessage(session, "user", text, "");
            userMessageAdded = true;
        }
        sendStatus(webSocket, requestId, "accepted", "Command accepted");
        sendStatus(webSocket, requestId, "running", "");
        session.put("status", "running");
        RunningCommand command = new RunningCommand(session, text, userMessageAdded);
        runningCommands.put(requestId, command);
        command.reply = desktop.schedule(() -> {
            synchronized (this) {
                if (runningCommands.remove(requestId) == null) return;
                String reply = "Stand-in desktop finished: \"" + text + "\"";
                try {
                    if (!command.userMessageAdded) addMessage(session, "user", text, "");
                    addMessage(session, "assistant", reply, "gpt-4o");
                    session.put("status", "completed");
                } catch (JSONException exception) {
                    throw new IllegalStateException(exception);
                }
                sendStatus(webSocket, requestId, "completed", reply);
                sendWorkspaces(webSocket);
            }
        }, replyDelayMs, TimeUnit.MILLISECONDS);
    }

    private void cancelCommand(WebSocket webSocket, JSONObject message) throws JSONException {
        String requestId = message.optString("requestId");
        RunningCommand command = runningCommands.remove(requestId);
        if (command == null) {
            send(webSocket, object("type", "error", "requestId", requestId,
                    "message", "No running command " + requestId));
            return;
        }
        command.reply.cancel(false);
        sendStatus(webSocket, requestId, "cancelling", "Command cancellation requested");
        // The desktop keeps the user's command in the session, without a reply.
        if (!command.userMessageAdded) addMessage(command.session, "user", command.text, "");
        command.session.put("status", "cancelled");
        sendStatus(webSocket, requestId, "cancelled", "Command cancelled");
    }

    /** The session the command goes to; a session the desktop doesn't know yet is created. */
    private JSONObject sessionForCommand(JSONObject workspace, String sessionId, String text)
            throws JSONException {
        JSONArray sessions = workspace.getJSONArray("sessions");
        for (int index = 0; index < sessions.length(); index++) {
            if (sessions.getJSONObject(index).optString("id").equals(sessionId)) {
                workspace.put("activeSessionId", sessionId);
                return sessions.getJSONObject(index);
            }
        }
        String id = sessionId.isEmpty() ? "s-" + System.currentTimeMillis() + "-" + nextId++ : sessionId;
        JSONObject session = object("id", id, "title", text.length() > 40 ? text.substring(0, 40) : text,
                "status", "empty", "updatedAt", System.currentTimeMillis(), "messages", new JSONArray());
        sessions.put(session);
        workspace.put("activeSessionId", id);
        return session;
    }

    private void addMessage(JSONObject session, String role, String content, String model)
            throws JSONException {
        long now = System.currentTimeMillis();
        session.getJSONArray("messages").put(object("id", "m-" + now + "-" + nextId++, "role", role,
                "content", content, "status", "", "createdAt", now, "model", model));
        session.put("updatedAt", now);
    }

    private void sendModelConfig(WebSocket webSocket, JSONObject message) {
        String workspaceId = message.optString("workspaceId");
        JSONObject config = modelConfigs.optJSONObject(workspaceId);
        if (findWorkspace(workspaceId) == null || config == null) {
            send(webSocket, object("type", "error", "requestId", message.optString("requestId"),
                    "message", "Unknown workspace: " + workspaceId));
            return;
        }
        send(webSocket, object("type", "model_config.state", "requestId", message.optString("requestId"),
                "workspaceId", workspaceId, "config", config));
    }

    private void updateModelConfig(WebSocket webSocket, JSONObject message) throws JSONException {
        String workspaceId = message.optString("workspaceId");
        String providerId = message.optString("providerId");
        if (!KNOWN_PROVIDERS.contains(providerId)) {
            send(webSocket, object("type", "error", "requestId", message.optString("requestId"),
                    "message", "Unknown provider: " + providerId));
            return;
        }
        if (findWorkspace(workspaceId) == null) {
            sendModelConfig(webSocket, message);
            return;
        }
        JSONObject old = modelConfigs.optJSONObject(workspaceId);
        // Only whether a key is set is kept; an empty key leaves the stored one alone.
        boolean keyConfigured = !message.optString("apiKey").isEmpty()
                || (old != null && old.optBoolean("apiKeyConfigured"));
        modelConfigs.put(workspaceId, object("providerId", providerId, "model", message.optString("model"),
                "baseURL", message.optString("baseURL"), "apiKeyConfigured", keyConfigured));
        sendModelConfig(webSocket, message);
    }

    private JSONObject findWorkspace(String workspaceId) {
        for (int index = 0; index < workspaces.length(); index++) {
            JSONObject workspace = workspaces.optJSONObject(index);
            if (workspace != null && workspace.optString("id").equals(workspaceId)) return workspace;
        }
        return null;
    }

    private void sendWorkspaces(WebSocket webSocket) {
        send(webSocket, object("type", "workspace.list", "workspaces", workspaces));
    }

    private void sendStatus(WebSocket webSocket, String requestId, String status, String text) {
        send(webSocket, object("type", "command.status", "requestId", requestId, "status", status,
                "message", text));
    }

    private static void send(WebSocket webSocket, JSONObject message) {
        webSocket.send(message.toString());
    }

    private static JSONObject object(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int index = 0; index < keysAndValues.length; index += 2) {
                object.put((String) keysAndValues[index], keysAndValues[index + 1]);
            }
        } catch (JSONException exception) {
            throw new IllegalArgumentException(exception);
        }
        return object;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }
}
