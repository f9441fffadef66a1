/*
 * Runs an Android activity that signs a mobile client into a remote broker over an OkHttp
 * WebSocket and then uses that socket to browse desktop workspaces, chat sessions and commands.
 * connect() opens the socket, and onOpen sends an auth payload. handleMessage then dispatches each
 * broker JSON message by its "type" field: auth success swaps in the workspace screen and asks for
 * profile and workspace data, workspace lists rebuild the local session list, and command status
 * updates rewrite the session's progress message. Socket callbacks run on OkHttp threads, so most
 * state changes and every render are posted to mainHandler. A maintenance mode, entered by an
 * announcement or by close code 1012, keeps the user signed in and reconnects on a backoff
 * schedule. A workspace transition tracker guards commands sent to a non-current workspace until a
 * later snapshot shows they have landed.
 */
package com.mirimex.remoteagent;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps all connection, login, selection and session state in fields, and rebuilds the login or
 * workspace view from those fields whenever they change.
 */
public class MainActivity extends Activity {
    /**
     * Shared-preferences file for login, appearance and deleted-message state; the theme and
     * locale keys below are package-visible alongside it.
     */
    static final String PREFS_NAME = "lks_ai_remote_agent";
    private static final String PREF_BROKER_URL = "broker_url";
    private static final String PREF_USERNAME = "username";
    private static final String PREF_PASSWORD = "password";
    private static final String PREF_REMEMBER_PASSWORD = "remember_password";
    /**
     * Holds the string set produced by remoteMessageDeletions.snapshot(), which is rewritten whole
     * after each deletion.
     */
    private static final String PREF_DELETED_REMOTE_MESSAGES = "deleted_remote_messages";
    static final String PREF_THEME = "theme";
    static final String PREF_LOCALE = "locale";
    private static final String DEFAULT_BROKER_URL = "wss://broker.example/ws";

    private static final String DEFAULT_USERNAME = "lks_ai";
    /**
     * appendLog drops the oldest lines once the list grows past this count.
     */
    private static final int MAX_EVENT_LINES = 40;
    /**
     * Interval at which workspaceTransitionRefresh re-polls the workspace list while the desktop
     * has accepted a command but its workspace is not yet ready.
     */
    private static final long WORKSPACE_TRANSITION_REFRESH_DELAY_MS = 450L;
    /**
     * Length at which matchesPendingCommandContent expects the desktop copy of a command to be cut
     * and suffixed with "...".
     */
    private static final int REMOTE_WORKSPACE_MESSAGE_CONTENT_LIMIT = 8000;
    /**
     * 1012 is the registered WebSocket close code for a service restart; onClosed treats it as
     * entering maintenance, even without a prior announcement.
     */
    private static final int REMOTE_AGENT_SERVICE_RESTART_CLOSE_CODE = 1012;
    private static final long DEFAULT_MAINTENANCE_RETRY_AFTER_MS = 3_000L;
    /**
     * Indexed by maintenanceReconnectAttempt, with the last entry repeating. The delay actually
     * used is the larger of this entry and maintenanceRetryAfterMs. For example, with the default
     * 3000 ms retry, attempts 0 to 2 wait 3000 ms, attempt 3 waits 5000 ms, and attempt 4 or later
     * waits 10000 ms.
     */
    private static final long[] MAINTENANCE_RECONNECT_DELAYS_MS = {
            0L,
            1_000L,
            3_000L,
            5_000L,
            10_000L
    };

    /**
     * Every render, list mutation and delayed runnable goes through this main-looper handler,
     * since socket callbacks arrive on other threads.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One client for the activity's lifetime; onDestroy shuts down its dispatcher executor, so it
     * cannot be used again after that.
     */
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Raw workspace objects from the last workspace.list message; their order defines what
     * selectedWorkspaceIndex points at.
     */
    private final List<JSONObject> workspaces = new ArrayList<>();
    /**
     * Sessions for every workspace in one flat list, each tagged with its workspaceId; the list is
     * filtered by that id wherever a single workspace is needed.
     */
    private final List<SessionItem> sessions = new ArrayList<>();
    private final List<String> eventLines = new ArrayList<>();
    /**
     * Ids of workspaces whose session list is shown open; selectWorkspace toggles membership, and
     * createSessionForSelectedWorkspace adds the id.
     */
    private final Set<String> expandedWorkspaceIds = new HashSet<>();
    private final MobileRemoteMessageDeletions remoteMessageDeletions = new MobileRemoteMessageDeletions();

    /**
     * Built over the same workspace and session list objects that this activity mutates in place;
     * neither field is ever reassigned.
     */
    private final MobileRemoteSessions remoteSessionLookup = new MobileRemoteSessions(workspaces, sessions);
    /**
     * Maps a command request id to the session it was sent from, so that command.status replies
     * and cancel requests can find that session.
     */
    private final MobileRemoteCommandTracker remoteCommands = new MobileRemoteCommandTracker();
    private final MobileWorkspaceCommandTransition workspaceTransition = new MobileWorkspaceCommandTransition();
    /**
     * Re-posts itself every WORKSPACE_TRANSITION_REFRESH_DELAY_MS only while a transition is
     * active and desktop-accepted, so it stops on its own once either condition turns false.
     */
    private final Runnable workspaceTransitionRefresh = new Runnable() {
        @Override
        public void run() {
            if (workspaceTransition.isActive() && workspaceTransition.isDesktopAccepted()) {
                // The silent overload neither shows the loading indicator nor clears transition
                // protection, unlike the no-argument requestWorkspaces().
                requestWorkspaces(false);
                mainHandler.postDelayed(this, WORKSPACE_TRANSITION_REFRESH_DELAY_MS);
            }
        }
    };

    /**
     * Current socket, or null when there is no connection; every listener callback compares its
     * own socket with this field to ignore callbacks from replaced sockets.
     */
    private WebSocket socket;
    /**
     * Held while a new socket is created and stored, so a callback that OkHttp fires before the
     * assignment (a refused connection can) waits for it instead of being dropped as stale.
     */
    private final Object socketLock = new Object();

    private LoginScreen loginScreen;
    private WorkspaceScreen workspaceScreen;
    private RemoteModelConfigCoordinator remoteModelConfig;


    /**
     * Set only when an auth.ok reply is handled and cleared by logout and showLoginScreen;
     * together with maintenanceActive it decides whether a dropped socket is reconnected
     * automatically.
     */
    private boolean authenticated;
    private boolean workspaceSyncing;
    private boolean settingsExpanded;
    /**
     * -1 means no workspace is selected; updateWorkspaces recomputes the index from the workspace
     * id after each list.
     */
    private int selectedWorkspaceIndex = -1;
    private String selectedSessionId;
    /**
     * Status key shown by both screens; setConnectionStatus writes it on the calling thread and
     * posts the view updates.
     */
    private String connectionState = "disconnected";

    /**
     * The broker URL and credentials below come from the login form or from preferences and are
     * reused unchanged by maintenance reconnects.
     */
    private String lastBrokerUrl = DEFAULT_BROKER_URL;

    private String lastUsername = DEFAULT_USERNAME;
    private String lastPassword = "";
    private boolean rememberPassword = true;

    /**
     * True from a maintenance announcement or a 1012 close until auth.ok, an error reply, logout
     * or destroy clears it.
     */
    private boolean maintenanceActive;

    /**
     * Advanced by each scheduled maintenance reconnect and reset to 0 by a new announcement,
     * auth.ok, an error reply or logout.
     */
    private int maintenanceReconnectAttempt;
    /**
     * Lower bound for every maintenance reconnect delay, clamped to 0..30000 ms when an
     * announcement supplies it.
     */
    private long maintenanceRetryAfterMs = DEFAULT_MAINTENANCE_RETRY_AFTER_MS;
    /**
     * Rechecks all three conditions when it runs, because a logout, an error or a new socket may
     * have happened after it was posted.
     */
    private final Runnable maintenanceReconnect = () -> {
        if (maintenanceActive && authenticated && socket == null) {
            connect();
        }
    };
    /**
     * These defaults are replaced by loadLoginPreferences in onCreate before any view is built.
     */
    private MobileTheme.Name themeName = MobileTheme.Name.CLASSIC;
    private MobileStrings.LocaleName localeName = MobileStrings.LocaleName.ZH_CN;
    private MobileTheme theme = MobileTheme.forName(themeName);
    private MobileStrings strings = new MobileStrings(localeName);
    private Bitmap userAvatarBitmap;
    private MobileUpdateManager updateManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The coordinator gets a sender that reads the socket field at call time and reports false
        // when there is no socket or when send returns false, a poster to the main thread, and a
        // re-render callback.
        remoteModelConfig = new RemoteModelConfigCoordinator(
                message -> {
                    WebSocket currentSocket = socket;
                    return currentSocket != null && currentSocket.send(message.toString());
                },
                task -> mainHandler.post(task),
                this::renderMainScreen);
        // Preferences must load before the window style and login screen are set up, because they
        // supply the theme, strings and prefilled form values.
        loadLoginPreferences();
        MobileWindowStyle.apply(this, theme);
        // The update manager gets suppliers instead of values, so it sees theme and locale changes
        // made after it is created.
        updateManager = new MobileUpdateManager(this, () -> theme, () -> localeName);
        showLoginScreen();
        updateManager.checkOnLaunch();
    }

    /**
     * Both lifecycle hooks forward to the update manager only when it exists.
     */
    @Override protected void onResume() { super.onResume(); if (updateManager != null) updateManager.onResume(); }

    @Override protected void onPause() { if (updateManager != null) updateManager.onPause(); super.onPause(); }

    @Override
    public void onBackPressed() {
        // The workspace screen gets the first chance to consume Back; the login screen has no such
        // hook, so there the default behavior applies.
        if (workspaceScreen != null && workspaceScreen.handleBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Pending reconnect and refresh runnables are removed first, and maintenance is cleared,
        // so nothing can open a new socket after the activity is gone.
        mainHandler.removeCallbacks(workspaceTransitionRefresh);
        mainHandler.removeCallbacks(maintenanceReconnect);
        maintenanceActive = false;
        // Nulling the field makes the close callbacks of this socket fail isCurrentSocket, so they
        // change no state.
        if (socket != null) {
            socket.close(1000, "Activity destroyed");
            socket = null;
        }
        if (updateManager != null) updateManager.destroy();
        // Stops the OkHttp dispatcher threads; the client is never used again after this.
        client.dispatcher().executorService().shutdown();
        super.onDestroy();
    }

    private void loadLoginPreferences() {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String brokerUrl = preferences.getString(PREF_BROKER_URL, DEFAULT_BROKER_URL);
        // A stored URL that matches one of the built-in endpoints is replaced by the default, so
        // only custom URLs persist as typed.
        lastBrokerUrl = isBuiltInBrokerUrl(brokerUrl) ? DEFAULT_BROKER_URL : brokerUrl;
        lastUsername = normalizeUsername(preferences.getString(PREF_USERNAME, DEFAULT_USERNAME));
        rememberPassword = preferences.getBoolean(PREF_REMEMBER_PASSWORD, true);
        // The password is read only while the remember flag is set; otherwise the form starts with
        // an empty password.
        lastPassword = rememberPassword ? preferences.getString(PREF_PASSWORD, "") : "";
        themeName = MobileTheme.Name.fromPreference(
                preferences.getString(PREF_THEME, MobileTheme.Name.CLASSIC.preferenceValue));
        localeName = MobileStrings.LocaleName.fromPreference(
                preferences.getString(PREF_LOCALE, MobileStrings.LocaleName.ZH_CN.preferenceValue));
        // An empty set is the default, so a first launch restores no deletions.
        remoteMessageDeletions.restore(preferences.getStringSet(
                PREF_DELETED_REMOTE_MESSAGES, new HashSet<>()));
        theme = MobileTheme.forName(themeName);
        strings = new MobileStrings(localeName);
    }

    /**
     * Passes a '|'-separated list of built-in endpoints to MobileServiceEndpoints together with
     * the URL to check.
     */
    static boolean isBuiltInBrokerUrl(String url) {
        return MobileServiceEndpoints.containsEndpoint(
                "wss://broker.example/ws|wss://broker-cn.example/ws", url);
    }

    /**
     * Called only from the auth.ok handler, so only a URL and credentials that the broker accepted
     * are written.
     */
    private void saveLoginPreferences() {
        SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit()
                .putString(PREF_BROKER_URL, lastBrokerUrl)
                .putString(PREF_USERNAME, lastUsername)
                .putBoolean(PREF_REMEMBER_PASSWORD, rememberPassword);

        if (rememberPassword) {
            editor.putString(PREF_PASSWORD, lastPassword);
        } else {
            // The in-memory password stays for maintenance reconnects; logout clears it.
            editor.remove(PREF_PASSWORD);
        }
        // apply writes asynchronously, so a crash right after login may lose the write.
        editor.apply();
    }

    /**
     * Rebuilds the whole workspace screen with the new theme. The command draft is read first and
     * put back afterwards, because showWorkspaceScreen creates a fresh screen with an empty input.
     */
    private void changeTheme(MobileTheme.Name nextTheme) {
        if (themeName == nextTheme) return;
        String commandDraft = workspaceScreen == null ? "" : workspaceScreen.commandTextRaw();
        themeName = nextTheme;
        theme = MobileTheme.forName(themeName);
        saveAppearancePreferences();
        MobileWindowStyle.apply(this, theme);
        showWorkspaceScreen();
        // workspaceScreen is non-null here because showWorkspaceScreen has just assigned it.
        workspaceScreen.setCommandText(commandDraft);
    }

    /**
     * Same rebuild as changeTheme with new strings; it then asks for a fresh workspace list with
     * the loading indicator, which also drops any non-blocking transition.
     */
    private void changeLocale(MobileStrings.LocaleName nextLocale) {
        if (localeName == nextLocale) return;
        String commandDraft = workspaceScreen == null ? "" : workspaceScreen.commandTextRaw();
        localeName = nextLocale;
        strings = new MobileStrings(localeName);
        saveAppearancePreferences();
        MobileWindowStyle.apply(this, theme);
        showWorkspaceScreen();
        workspaceScreen.setCommandText(commandDraft);
        requestWorkspaces();
    }


    /**
     * Theme and locale are always written together, whichever one changed.
     */
    private void saveAppearancePreferences() {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit()
                .putString(PREF_THEME, themeName.preferenceValue)
                .putString(PREF_LOCALE, localeName.preferenceValue)
                .apply();
    }


    /**
     * Clears the auth and profile session holders and drops workspaceScreen, which turns
     * renderMainScreen into a no-op until the next login. Workspace and session lists are left as
     * they are.
     */
    private void showLoginScreen() {
        authenticated = false;
        MobileAuthSession.clear();
        MobileUserProfileSession.clear();
        workspaceScreen = null;
        workspaceSyncing = false;
        resetWorkspaceTransition();
        userAvatarBitmap = null;
        // The form's connect action calls the activity's connect, which reads the URL and
        // credentials from this screen.
        loginScreen = new LoginScreen(this, new LoginScreen.Action() {
            @Override
            public void connect() {
                MainActivity.this.connect();
            }
        }, theme, strings);
        // The form is prefilled with the last values and the current status key, so a failed or
        // ended connection shows why.
        setContentView(loginScreen.createView(
                lastBrokerUrl,
                lastUsername,
                lastPassword,
                rememberPassword,
                connectionState));
    }


    /**
     * Builds a new screen each call. Every action delegates to an activity method, and the
     * immediate render fills the screen from current state.
     */
    private void showWorkspaceScreen() {
        workspaceScreen = new WorkspaceScreen(this, new WorkspaceScreen.Actions() {

            @Override
            public void refreshWorkspaces() {
                MainActivity.this.requestWorkspaces();
            }

            @Override
            public void toggleSettings() {
                MainActivity.this.toggleSettingsPanel();
            }

            @Override
            public void createSession() {
                MainActivity.this.createSessionForSelectedWorkspace();
            }

            @Override
            public void openLocalChat() {
                MainActivity.this.openLocalChat();
            }

            @Override
            public void checkForUpdates() {
                updateManager.checkManually();
            }

            @Override
            public void requestModelConfig(String workspaceId) {
                remoteModelConfig.request(workspaceId);
            }

            @Override
            public void updateModelConfig(
                    String workspaceId, String providerId, String model, String baseURL, String apiKey) {
                remoteModelConfig.update(workspaceId, providerId, model, baseURL, apiKey);
            }

            @Override
            public void selectWorkspace(int index) {
                MainActivity.this.selectWorkspace(index);
            }

            @Override
            public void selectSession(String sessionId) {
                MainActivity.this.selectSession(sessionId);
            }

            @Override
            public void sendCommand() {
                MainActivity.this.sendCommand();
            }

            @Override
            public void stopCommand() {
                MainActivity.this.stopCommand();
            }

            @Override
            public void deleteMessage(String sessionId, String messageId) {
                MainActivity.this.deleteRemoteMessage(sessionId, messageId);
            }


            @Override
            public void logout() {
                MainActivity.this.logout();
            }


            @Override
            public void changeTheme(MobileTheme.Name nextTheme) {MainActivity.this.changeTheme(nextTheme); }

            @Override
            public void changeLocale(MobileStrings.LocaleName nextLocale) {MainActivity.this.changeLocale(nextLocale); }

        }, theme, strings);
        setContentView(workspaceScreen.createView());
        renderMainScreen();
    }

    /**
     * Both the activity flag and the shared auth session must agree; otherwise the user is sent
     * back to the login screen instead of the local chat.
     */
    private void openLocalChat() {
        if (!authenticated || !MobileAuthSession.isAuthenticated()) { showLoginScreen(); return; }
        startActivity(new Intent(this, LocalChatActivity.class));
    }


    /**
     * Serves two callers: the login button, which reads the form, and maintenanceReconnect, which
     * reuses the stored URL and credentials.
     */
    private void connect() {
        // The maintenance decision is taken before the old socket is closed, so closing it cannot
        // change which path runs.
        mainHandler.removeCallbacks(maintenanceReconnect); boolean reconnectingMaintenance = maintenanceActive && authenticated;
        // The old socket is closed and cleared first, so its later callbacks fail isCurrentSocket
        // and cannot undo the new connection.
        if (socket != null) {
            socket.close(1000, "Reconnect");
            socket = null;
        }

        // Without a login form and outside maintenance there are no credentials to read, so
        // nothing is opened.
        if (loginScreen == null && !reconnectingMaintenance) {
            return;
        }

        if (!reconnectingMaintenance && loginScreen != null) {
            lastBrokerUrl = loginScreen.brokerUrl();
            lastUsername = normalizeUsername(loginScreen.username());
            lastPassword = loginScreen.password();
            rememberPassword = loginScreen.rememberPassword();
        }


        // An empty URL is reported as missing_broker before the button is disabled, so the form
        // stays usable.
        if (lastBrokerUrl.isEmpty()) {
            setConnectionStatus("missing_broker");
            return;
        }

        // The button stays disabled until a failure or an error reply enables it again.
        if (loginScreen != null) {
            loginScreen.setConnectEnabled(false);
        }

        setConnectionStatus(reconnectingMaintenance ? "maintenance" : "connecting");
        appendLog("Connecting to " + lastBrokerUrl);
        Request request;
        // OkHttp's Request.Builder.url throws IllegalArgumentException for a string that is not a
        // valid http, https, ws or wss URL; that case re-enables the form and reports
        // invalid_broker.
        try {
            request = new Request.Builder()
                    .url(lastBrokerUrl)
                    .build();
        } catch (IllegalArgumentException exception) {
            if (loginScreen != null) {
                loginScreen.setConnectEnabled(true);
            }
            setConnectionStatus("invalid_broker");
            appendLog("Invalid broker URL: " + exception.getMessage());
            return;
        }
        synchronized (socketLock) {
        // newWebSocket returns at once and connects in the background; the listener below handles
        // every later event for this socket.
        socket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // The auth payload is the first frame sent. During a maintenance reconnect the
                // status stays "maintenance" instead of showing "authenticating".
                if (!isCurrentSocket(webSocket)) return;
                setConnectionStatus(
                        maintenanceActive ? "maintenance" : "authenticating");
                sendJson(authPayload());

                appendLog("Socket opened");
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                if (!isCurrentSocket(webSocket)) return;
                handleMessage(text);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                if (!isCurrentSocket(webSocket)) return;
                handleMessage(bytes.utf8());
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                if (!isCurrentSocket(webSocket)) return;
                // Nulling the socket makes sendJson, renderMainScreen and maintenanceReconnect
                // treat the client as disconnected. The maintenance decision is captured here for
                // the posted lambda.
                socket = null; workspaceSyncing = false; boolean reconnectingMaintenance = maintenanceActive && authenticated;
                // During maintenance only the polling stops; the transition state itself is kept,
                // so the auth.ok handler can resume polling after reconnecting.
                if (reconnectingMaintenance) {
                    mainHandler.removeCallbacks(workspaceTransitionRefresh);
                }
                // View and transition updates are posted, because this callback runs on an OkHttp
                // thread.
                mainHandler.post(() -> {
                    if (!reconnectingMaintenance) resetWorkspaceTransition();
                    if (!authenticated && loginScreen != null) loginScreen.setConnectEnabled(true);
                    renderMainScreen();
                });
                setConnectionStatus(
                        reconnectingMaintenance ? "maintenance" : "connection_failed");
                // Schedules the next attempt with backoff; outside maintenance the user reconnects
                // from the form instead.
                if (reconnectingMaintenance) {
                    scheduleMaintenanceReconnect();
                }
                appendLog("Connection failed: " + t.getMessage());
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answering the broker's close frame completes the handshake, so onClosed runs
                // with the broker's code.
                webSocket.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                if (!isCurrentSocket(webSocket)) return;
                socket = null; workspaceSyncing = false;
                // A service-restart close switches on maintenance before the decision below, so a
                // signed-in user reconnects automatically.
                if (code == REMOTE_AGENT_SERVICE_RESTART_CLOSE_CODE) {
                    maintenanceActive = true;
                }
                boolean reconnectingMaintenance = maintenanceActive && authenticated;
                if (reconnectingMaintenance) {
                    mainHandler.removeCallbacks(workspaceTransitionRefresh);
                }
                mainHandler.post(() -> {
                    if (!reconnectingMaintenance) resetWorkspaceTransition();
                    renderMainScreen();
                });
                // Signed in outside maintenance shows "disconnected"; a close before
                // authentication succeeded (for example after a refused login) shows
                // "not_connected".
                setConnectionStatus(
                        reconnectingMaintenance ? "maintenance"
                                : authenticated ? "disconnected" : "not_connected"
                );
                if (reconnectingMaintenance) {
                    scheduleMaintenanceReconnect();
                }
                appendLog("Socket closed: " + reason);
            }
        });
        }
    }

    /**
     * Identity comparison under socketLock, so a callback fired while connect is still storing the
     * new socket waits and then sees it.
     */
    private boolean isCurrentSocket(WebSocket webSocket) {
        synchronized (socketLock) {
            return socket == webSocket;
        }
    }

    /**
     * The device id is "android-" followed by Settings.Secure.ANDROID_ID, and the device name is
     * Build.MODEL. On a JSONException the partly filled payload is still returned and sent.
     */
    private JSONObject authPayload() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("type", "auth");
            payload.put("role", "mobile");
            payload.put("username", lastUsername);
            payload.put("password", lastPassword);
            payload.put("deviceId", "android-" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            payload.put("deviceName", Build.MODEL);
        } catch (JSONException exception) {
            appendLog("Unable to build auth payload: " + exception.getMessage());
        }
        return payload;
    }

    /**
     * User-triggered refresh: it first drops a transition that is no longer blocking, then
     * refreshes with the loading indicator.
     */
    private void requestWorkspaces() {
        clearWorkspaceTransitionProtection();
        requestWorkspaces(true);
    }

    private void requestWorkspaces(boolean showLoading) {
        // With no socket, the loading flag is cleared only by a loading request, so a silent poll
        // never hides a spinner that something else started.
        if (socket == null) {
            if (showLoading) workspaceSyncing = false;
            renderMainScreen();
            appendLog("Not connected");
            return;
        }

        JSONObject payload = new JSONObject();
        try {
            if (showLoading) {
                workspaceSyncing = true;
                renderMainScreen();
            }
            payload.put("type", "mobile.list_workspaces");
            sendJson(payload);
            if (showLoading) appendLog("Requested workspace list");
        } catch (JSONException exception) {
            if (showLoading) workspaceSyncing = false;
            renderMainScreen();
            appendLog("Unable to request workspaces: " + exception.getMessage());
        }
    }


    /**
     * The broker's reply arrives as a profile.state message and is handled by updateProfileState.
     */
    private void requestProfileState() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("type", "profile.get");
            sendJson(payload);
            appendLog("Requested profile state");
        } catch (JSONException exception) {
            appendLog("Unable to request profile state: " + exception.getMessage());
        }
    }

    private void sendCommand() {
        // Commands are refused while a transition blocks the screen; the user sees only the log
        // line.
        if (workspaceTransition.isBlocking()) {
            appendLog("Waiting for the desktop workspace to become ready");
            return;
        }
        clearWorkspaceTransitionProtection();
        // Both a selected workspace and a session are required; the session may belong to another
        // workspace only if the selection got out of step.
        JSONObject workspace = remoteSessionLookup.selectedWorkspace(selectedWorkspaceIndex);
        SessionItem session = remoteSessionLookup.findSession(selectedSessionId);
        if (workspace == null || session == null) {
            appendLog("Select an online workspace first");
            return;
        }

        if (socket == null) {
            appendLog("Not connected");
            return;
        }

        String text = workspaceScreen == null ? "" : workspaceScreen.commandText();
        if (text.isEmpty()) {
            appendLog("Command cannot be empty");
            return;
        }

        try {
            long timestamp = System.currentTimeMillis();
            // The request id is the send time in milliseconds; it also prefixes the ids of the two
            // local messages added below.
            String requestId = "cmd-" + timestamp;
            String workspaceId = MobileFormatters.workspaceId(workspace);
            boolean currentWorkspace = workspace.optBoolean("current", false);
            JSONObject payload = new JSONObject();
            payload.put("type", "mobile.command");
            payload.put("requestId", requestId);
            payload.put("workspaceId", workspaceId);
            payload.put("sessionId", session.id);
            payload.put("text", text);
            sendJson(payload);

            // Recording request to session lets command.status replies find this session, and lets
            // stopCommand find the request id.
            remoteCommands.start(requestId, session.id);
            // A command aimed at a non-current workspace starts a transition carrying the text,
            // label and start time, which are later used to spot the command in workspace
            // snapshots.
            if (!currentWorkspace) {
                workspaceTransition.start(requestId, workspaceId, text,
                        workspace.optString("label", "workspace"), timestamp);
            }
            session.title = MobileMessagePresentation.titleFromCommand(text);
            session.titleKey = null;
            // Non-current workspaces show "preparing" until the desktop accepts the command; the
            // current workspace shows "running" at once.
            session.status = currentWorkspace ? "running" : "preparing";
            session.updatedAt = MobileFormatters.timeLabel();
            // Adds the user's message and a queued assistant placeholder with id requestId +
            // "-assistant"; replaceCommandProgressMessage later overwrites that placeholder in
            // place.
            session.messages.add(new MessageItem(
                    requestId + "-user",
                    "User",
                    text,
                    MobileFormatters.timeLabel(),
                    true,
                    false,
                    ""
            ));
            session.messages.add(new MessageItem(
                    requestId + "-assistant",
                    "LKS AI Agent",
                    "",
                    "sent_to_workspace",
                    workspace.optString("label", "workspace"),
                    "queued",
                    false,
                    false,
                    "AI"
            ));
            workspaceScreen.clearCommand();
            renderMainScreen();
            scrollMessagesToBottom();
            appendLog("Command sent to " + workspace.optString("label", "workspace"));
        } catch (JSONException exception) {
            appendLog("Unable to send command: " + exception.getMessage());
        }
    }

    /**
     * Returns silently without a workspace, a session or a socket; it logs only when the session
     * has no tracked request.
     */
    private void stopCommand() {
        JSONObject workspace = remoteSessionLookup.selectedWorkspace(selectedWorkspaceIndex);
        SessionItem session = remoteSessionLookup.findSession(selectedSessionId);
        if (workspace == null || session == null || socket == null) {
            return;
        }
        // Empty once a terminal status has called remoteCommands.finish, so a finished command
        // cannot be cancelled.
        String requestId = remoteCommands.requestId(session.id);
        if (requestId == null || requestId.isEmpty()) {
            appendLog("No running remote command is available to stop");
            return;
        }
        try {
            JSONObject payload = new JSONObject();
            payload.put("type", "mobile.command_cancel");
            payload.put("requestId", requestId);
            payload.put("workspaceId", MobileFormatters.workspaceId(workspace));
            payload.put("sessionId", session.id);
            sendJson(payload);
            // Only the local state shows "cancelling"; the final state comes from a later
            // command.status reply.
            session.status = "cancelling";
            session.updatedAt = MobileFormatters.timeLabel();
            replaceCommandProgressMessage(session, requestId, "", "desktop_cancelling",
                    "cancelling", false);
            renderMainScreen();
            appendLog("Command cancellation requested");
        } catch (JSONException exception) {
            appendLog("Unable to stop command: " + exception.getMessage());
        }
    }

    /**
     * Removes the first message with the given id, records the deletion under the username,
     * session id and message id, and persists the whole deletion set, so sessionFromRemoteSnapshot
     * filters the message out of later workspace lists. An unknown id changes and saves nothing.
     */
    private void deleteRemoteMessage(String sessionId, String messageId) {
        SessionItem session = remoteSessionLookup.findSession(sessionId);
        if (session == null || messageId == null || messageId.isEmpty()) {
            return;
        }
        for (int index = 0; index < session.messages.size(); index++) {
            if (!messageId.equals(session.messages.get(index).id)) {
                continue;
            }
            session.messages.remove(index);
            remoteMessageDeletions.delete(lastUsername, session.id, messageId);
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                    .edit()
                    .putStringSet(
                            PREF_DELETED_REMOTE_MESSAGES,
                            remoteMessageDeletions.snapshot())
                    .apply();
            renderMainScreen();
            return;
        }
    }

    /**
     * Runs on an OkHttp thread. Message types are checked in order, so the model config
     * coordinator sees only types not matched above it, and "error" is handled here only when the
     * coordinator declines it.
     */
    private void handleMessage(String text) {
        try {
            JSONObject message = new JSONObject(text);
            String type = message.optString("type");
            if ("server.maintenance".equals(type)) {
                // An announcement does not close the socket; reconnect scheduling starts only when
                // the socket later fails or closes.
                maintenanceActive = true; maintenanceReconnectAttempt = 0;
                mainHandler.removeCallbacks(workspaceTransitionRefresh);
                // Clamps the hint to 0..30000 ms. For example, 45000 becomes 30000, -5 becomes 0,
                // and a missing field gives 3000.
                maintenanceRetryAfterMs = Math.min(30_000L, Math.max(0L, message.optLong("retryAfterMs", DEFAULT_MAINTENANCE_RETRY_AFTER_MS)));
                setConnectionStatus("maintenance");
                appendLog("Service maintenance announced");
                return;
            }

            if ("auth.ok".equals(type)) {
                // Posted to the main thread because it swaps views and reads view state.
                mainHandler.post(() -> {
                    // Already signed in with a workspace screen means this is a maintenance
                    // reconnect, so the existing screen is kept instead of being rebuilt.
                    boolean reconnected = authenticated && workspaceScreen != null;
                    authenticated = true;
                    maintenanceActive = false; maintenanceReconnectAttempt = 0; maintenanceRetryAfterMs = DEFAULT_MAINTENANCE_RETRY_AFTER_MS; mainHandler.removeCallbacks(maintenanceReconnect); MobileAuthSession.markAuthenticated();
                    saveLoginPreferences();
                    setConnectionStatus("logged_in");
                    workspaceSyncing = true;
                    if (reconnected) {
                        renderMainScreen();
                        // Restarts the polling that onFailure or onClosed stopped, if the desktop
                        // had already accepted a pending command.
                        if (workspaceTransition.isActive() && workspaceTransition.isDesktopAccepted()) {
                            mainHandler.removeCallbacks(workspaceTransitionRefresh);
                            mainHandler.postDelayed(workspaceTransitionRefresh, WORKSPACE_TRANSITION_REFRESH_DELAY_MS);
                        }
                    } else {
                        // A first login collapses settings and builds the workspace screen before
                        // the requests below, so their replies have a screen to render into.
                        settingsExpanded = false;
                        showWorkspaceScreen();
                    }
                    requestProfileState();
                    requestWorkspaces();
                });
                appendLog("Authenticated");
                return;
            }

            if ("workspace.list".equals(type)) {
                updateWorkspaces(message.optJSONArray("workspaces"));
                return;
            }

            if ("profile.state".equals(type)) {
                updateProfileState(message.optJSONObject("profile"));
                return;
            }

            if ("command.status".equals(type)) {
                updateCommandStatus(message);
                return;
            }

            // The coordinator returns true when it has handled the message itself.
            if (remoteModelConfig.handleMessage(message)) {
                return;
            }

            if ("error".equals(type)) {
                // Any broker error ends maintenance and its reconnects, and drops a pending
                // transition.
                maintenanceActive = false; maintenanceReconnectAttempt = 0; mainHandler.removeCallbacks(maintenanceReconnect); workspaceSyncing = false;
                mainHandler.post(() -> { resetWorkspaceTransition(); renderMainScreen(); });
                // "server_error" after login, "auth_failed" before it, with the login button
                // re-enabled in that second case.
                setConnectionStatus(authenticated ? "server_error" : "auth_failed");
                mainHandler.post(() -> {
                    if (!authenticated && loginScreen != null) {
                        loginScreen.setConnectEnabled(true);
                    }
                });

                appendLog("Broker error: " + message.optString("message"));
                return;
            }

            // Types that nothing handles are logged raw; text that is not JSON is logged as
            // invalid.
            appendLog("Message: " + text);
        } catch (JSONException exception) {
            appendLog("Invalid message: " + text);
        }
    }

    private void updateWorkspaces(JSONArray source) {
        // Posted because it mutates the lists that the screen renders from.
        mainHandler.post(() -> {
            // The selection is remembered by workspace id, not index. For example, if "b" was at
            // index 1 and the new list is [b, a], the index becomes 0; if "b" is gone, it falls
            // back to 0 for a non-empty list or -1 for an empty one.
            String selectedWorkspaceId = remoteSessionLookup.selectedWorkspaceId(selectedWorkspaceIndex);
            workspaceSyncing = false;
            workspaces.clear();
            if (source != null) {
                for (int index = 0; index < source.length(); index++) {
                    JSONObject workspace = source.optJSONObject(index);
                    if (workspace != null) {
                        workspaces.add(workspace);
                        // Each snapshot is shown to the transition before the sessions are synced,
                        // so syncWorkspaceSessions already knows which workspaces to hold.
                        observeWorkspaceTransition(workspace);
                    }
                }
            }
            selectedWorkspaceIndex = remoteSessionLookup.findWorkspaceIndex(selectedWorkspaceId);
            if (selectedWorkspaceIndex < 0 && !workspaces.isEmpty()) {
                selectedWorkspaceIndex = 0;
            }
            syncWorkspaceSessions();
            ensureSelectedSession();
            // Readiness is checked only after every workspace has been observed; completing the
            // transition can move the selection to the desktop's session.
            boolean completedTransition = workspaceTransition.isReady();
            if (completedTransition) {
                completeWorkspaceTransition();
            }
            renderMainScreen();
            if (completedTransition) scrollMessagesToBottom();
            appendLog("Workspace count: " + workspaces.size());
        });
    }

    private void updateProfileState(JSONObject profile) {
        mainHandler.post(() -> {
            // A null profile is treated as an empty avatar URL.
            String avatarDataUrl = profile == null ? "" : profile.optString("avatarDataUrl", "");
            boolean changed = MobileUserProfileSession.updateAvatar(avatarDataUrl);
            // The avatar is decoded again only when it changed, or when no bitmap exists yet.
            if (changed || userAvatarBitmap == null) {
                userAvatarBitmap = MobileFormatters.decodeAvatarDataUrl(avatarDataUrl);
            }
            renderMainScreen();
            appendLog(userAvatarBitmap == null ? "Profile state updated" : "Profile avatar synced");
        });
    }

    private void updateCommandStatus(JSONObject payload) {
        mainHandler.post(() -> {
            String requestId = payload.optString("requestId");
            String status = payload.optString("status", "status");
            String message = payload.optString("message", "");
            // True only for the request that started the current transition.
            boolean ownsTransitionStatus = workspaceTransition.matchesRequest(requestId);
            // Desktop acceptance starts polling the workspace list until the snapshot shows the
            // command.
            if (ownsTransitionStatus && "accepted".equals(status)) {
                workspaceTransition.markDesktopAccepted(requestId);
                scheduleWorkspaceTransitionRefresh();
            }
            // A terminal status that arrives before acceptance means the desktop never took the
            // command, so the transition fails and polling stops.
            if (ownsTransitionStatus && MobileMessagePresentation.isTerminalCommandStatus(status)
                    && !workspaceTransition.isDesktopAccepted()) {
                workspaceTransition.markFailed(requestId);
                mainHandler.removeCallbacks(workspaceTransitionRefresh);
            }
            // Unknown or already finished requests are ignored, but the screen is still
            // re-rendered to show any transition change made above.
            SessionItem commandSession = remoteSessionLookup.findSession(remoteCommands.sessionId(requestId));
            if (commandSession == null) {
                appendLog("Ignored status for inactive command " + requestId);
                renderMainScreen();
                return;
            }

            boolean failed = "failed".equals(status) || "error".equals(status)
                    || "rejected".equals(status);


            String statusCode = normalizeStatusCode(status);
            String bodyKey = MobileMessagePresentation.commandStatusBodyKey(status, message);
            String body = bodyKey == null ? MobileMessagePresentation.commandStatusBody(status, message) : "";
            // Starts as "failed". A queued or sent status on an unaccepted transition shows
            // "preparing"; statuses the presenter counts as waiting show "running" (or stay
            // "cancelling"); any other non-failed status is copied as is.
            String sessionStatus = "failed";
            if (ownsTransitionStatus && !workspaceTransition.isDesktopAccepted()
                    && ("queued".equals(statusCode) || "sent".equals(statusCode))) {
                sessionStatus = "preparing";
            } else if (!failed) {
                if (MobileMessagePresentation.isWaitingStatus(statusCode)) {
                    sessionStatus = "cancelling".equals(statusCode) ? "cancelling" : "running";
                } else {
                    sessionStatus = statusCode;
                }
            }
            commandSession.status = sessionStatus;
            commandSession.updatedAt = MobileFormatters.timeLabel();

            replaceCommandProgressMessage(commandSession, requestId, body, bodyKey,
                    statusCode, failed);

            // Terminal statuses remove the tracker entry, so later statuses for this request are
            // ignored and stopCommand no longer finds it.
            if (MobileMessagePresentation.isTerminalCommandStatus(status)) {
                remoteCommands.finish(requestId);
            }
            renderMainScreen();
            scrollMessagesToBottom();
            appendLog("Command " + status + ": " + message);
        });
    }

    /**
     * If the last message is a progress message, it is replaced in place and keeps its id unless
     * that id is empty. Otherwise a new message is appended with id requestId + "-assistant", for
     * example "cmd-42-assistant", or an empty id when there is no request id.
     */
    private void replaceCommandProgressMessage(
            SessionItem commandSession, String requestId, String body, String bodyKey,
            String statusCode, boolean failed) {
        int lastIndex = commandSession.messages.size() - 1;
        String assistantMessageId = requestId == null || requestId.isEmpty()
                ? "" : requestId + "-assistant";
        String messageId = lastIndex >= 0
                && MobileMessagePresentation.isCommandProgressMessage(commandSession.messages.get(lastIndex))
                && !commandSession.messages.get(lastIndex).id.isEmpty()
                ? commandSession.messages.get(lastIndex).id : assistantMessageId;
        MessageItem progressMessage = new MessageItem(messageId, "LKS AI Agent", body,
                bodyKey, null, statusCode, false, failed, "AI");
        if (lastIndex >= 0
                && MobileMessagePresentation.isCommandProgressMessage(commandSession.messages.get(lastIndex))) {
            commandSession.messages.set(lastIndex, progressMessage);
        } else {
            commandSession.messages.add(progressMessage);
        }
    }

    /**
     * For each workspace: held snapshots are skipped, non-empty remote session lists replace the
     * local ones, and otherwise a single default session is created when the workspace has none.
     */
    private void syncWorkspaceSessions() {
        Set<String> liveWorkspaceIds = new HashSet<>();
        for (JSONObject workspace : workspaces) {
            String workspaceId = MobileFormatters.workspaceId(workspace);
            liveWorkspaceIds.add(workspaceId);
            // A held workspace keeps its local sessions untouched, including the pending command's
            // messages.
            if (workspaceTransition.shouldHoldWorkspaceSnapshot(workspaceId)) {
                continue;
            }
            JSONArray remoteSessions = workspace.optJSONArray("sessions");
            if (remoteSessions != null && remoteSessions.length() > 0) {
                replaceWorkspaceSessionsFromRemote(workspace, remoteSessions);
                continue;
            }
            if (!remoteSessionLookup.hasSession(workspaceId)) {
                // Created only when the workspace has no session yet, so repeated lists do not add
                // duplicates.
                SessionItem session = new SessionItem("session-" + workspaceId + "-default", workspaceId);
                session.title = "";
                session.titleKey = "current";
                session.subtitle = workspace.optString("deviceName", "Desktop");
                session.updatedAt = MobileFormatters.timeLabel();
                session.status = workspace.optBoolean("current") ? "current" : "recent";
                session.messages.add(new MessageItem(
                        "LKS AI Agent",
                        "",
                        "connected_to_workspace",
                        workspace.optString("label", "workspace"),
                        "ready",
                        false,
                        false,
                        "AI"
                ));
                sessions.add(session);
            }
        }

        // Walks backwards so removals do not shift entries still to be visited; sessions of
        // vanished workspaces are dropped unless the transition holds them.
        for (int index = sessions.size() - 1; index >= 0; index--) {
            String workspaceId = sessions.get(index).workspaceId;
            if (!liveWorkspaceIds.contains(workspaceId)
                    && !workspaceTransition.shouldHoldWorkspaceSnapshot(workspaceId)) {
                sessions.remove(index);
            }
        }

    }

    /**
     * Drops every local session of this workspace, including ones created on the phone, then
     * rebuilds them from the snapshot in remote order.
     */
    private void replaceWorkspaceSessionsFromRemote(JSONObject workspace, JSONArray remoteSessions) {
        String workspaceId = MobileFormatters.workspaceId(workspace);
        for (int index = sessions.size() - 1; index >= 0; index--) {
            if (workspaceId.equals(sessions.get(index).workspaceId)) {
                sessions.remove(index);
            }
        }
        for (int index = 0; index < remoteSessions.length(); index++) {
            JSONObject remoteSession = remoteSessions.optJSONObject(index);
            if (remoteSession == null) continue;
            SessionItem session = sessionFromRemoteSnapshot(workspace, remoteSession);
            if (session != null) sessions.add(session);
        }
        // The desktop's active session is adopted only when the current selection is missing or
        // belongs to this same workspace, so a selection in another workspace is kept.
        String activeRemoteSessionId = workspace.optString("activeSessionId", "");
        if (!activeRemoteSessionId.isEmpty()
                && remoteSessionLookup.findSession(activeRemoteSessionId) != null) {
            SessionItem activeLocalSession = remoteSessionLookup.findSession(selectedSessionId);
            if (activeLocalSession == null || workspaceId.equals(activeLocalSession.workspaceId)) {
                selectedSessionId = activeRemoteSessionId;
            }
        }
    }

    /**
     * Returns null for a session without an id, which the caller skips.
     */
    private SessionItem sessionFromRemoteSnapshot(JSONObject workspace, JSONObject remoteSession) {
        String workspaceId = MobileFormatters.workspaceId(workspace);
        String remoteSessionId = remoteSession.optString("id", "");
        if (remoteSessionId.isEmpty()) return null;
        SessionItem session = new SessionItem(remoteSessionId, workspaceId);
        session.title = remoteSession.optString("title", "");
        session.titleKey = session.title.isEmpty() ? "desktop" : null;
        session.subtitle = workspace.optString("deviceName", "Desktop");
        session.updatedAt = MobileFormatters.timeLabel(remoteSession.optLong("updatedAt", 0L));
        session.status = MobileMessagePresentation.sessionStatusLabel(remoteSession.optString("status", ""),
                remoteSession.optJSONArray("messages"));
        JSONArray remoteMessages = remoteSession.optJSONArray("messages");
        if (remoteMessages != null) {
            for (int index = 0; index < remoteMessages.length(); index++) {
                JSONObject remoteMessage = remoteMessages.optJSONObject(index);
                if (remoteMessage != null) {
                    MessageItem message = messageFromRemoteSnapshot(remoteMessage);
                    // Messages the user deleted on this phone under this username stay hidden.
                    if (!remoteMessageDeletions.contains(lastUsername, session.id, message.id)) {
                        session.messages.add(message);
                    }
                }
            }
        }
        // A session with no remaining messages gets a placeholder, so the message pane is never
        // empty.
        if (session.messages.isEmpty()) {
            session.messages.add(new MessageItem("LKS AI Agent", "", "desktop_session_empty", null, "ready", false, false, "AI"));
        }
        return session;
    }

    private MessageItem messageFromRemoteSnapshot(JSONObject remoteMessage) {
        // A missing role counts as assistant.
        boolean user = "user".equals(remoteMessage.optString("role", "assistant"));
        String statusCode = remoteMessage.optString("status", "");
        // The time slot shows the status code when one is present, and otherwise the creation-time
        // label.
        String time = statusCode.isEmpty() ? MobileFormatters.timeLabel(remoteMessage.optLong("createdAt", 0L)) : normalizeStatusCode(statusCode);
        String author = user ? "User" : "LKS AI Agent";
        String avatarText = user ? "" : MobileMessagePresentation.assistantAvatarLabel(remoteMessage);
        // Cancelled messages are styled as failed along with error and failed ones.
        boolean failed = "error".equals(statusCode) || "failed".equals(statusCode) || "cancelled".equals(statusCode);
        return new MessageItem(remoteMessage.optString("id", ""), author, remoteMessage.optString("content", ""), time, user, failed, avatarText);
    }


    /**
     * Creates a session on the phone only; nothing is sent to the broker. A later workspace list
     * carrying sessions for this workspace replaces it, because replaceWorkspaceSessionsFromRemote
     * removes all of that workspace's local sessions.
     */
    private void createSessionForSelectedWorkspace() {
        if (workspaceTransition.isBlocking()) return;
        clearWorkspaceTransitionProtection();
        JSONObject workspace = remoteSessionLookup.selectedWorkspace(selectedWorkspaceIndex);
        if (workspace == null) {
            appendLog("No workspace selected");
            return;
        }

        String workspaceId = MobileFormatters.workspaceId(workspace);
        SessionItem session = new SessionItem("session-" + workspaceId + "-" + System.currentTimeMillis(), workspaceId);
        session.title = "";
        session.titleKey = "new";
        session.subtitle = workspace.optString("label", "workspace");
        session.updatedAt = MobileFormatters.timeLabel();
        session.status = "ready";
        session.messages.add(new MessageItem(
                "LKS AI Agent",
                "",
                "new_session_created",
                null,
                "ready",
                false,
                false,
                "AI"
        ));
        // Inserted at the front, selected, and its workspace expanded, so it is visible at once.
        sessions.add(0, session);
        selectedSessionId = session.id;
        expandedWorkspaceIds.add(workspaceId);
        renderMainScreen();
    }

    /**
     * Selecting a workspace also toggles its expanded state, so tapping the same workspace twice
     * collapses it.
     */
    private void selectWorkspace(int index) {
        if (workspaceTransition.isBlocking()) return;
        clearWorkspaceTransitionProtection();
        selectedWorkspaceIndex = index;
        JSONObject selectedWorkspace = remoteSessionLookup.selectedWorkspace(index);
        if (selectedWorkspace != null) {
            String workspaceId = MobileFormatters.workspaceId(selectedWorkspace);
            if (expandedWorkspaceIds.contains(workspaceId)) {
                expandedWorkspaceIds.remove(workspaceId);
            } else {
                expandedWorkspaceIds.add(workspaceId);
            }
        }

        ensureSelectedSession();
        renderMainScreen();
    }

    /**
     * Also moves the workspace selection to the session's workspace when that workspace is in the
     * list.
     */
    private void selectSession(String sessionId) {
        if (workspaceTransition.isBlocking()) return;
        clearWorkspaceTransitionProtection();
        selectedSessionId = sessionId;
        SessionItem session = remoteSessionLookup.findSession(sessionId);
        if (session != null) {
            int workspaceIndex = remoteSessionLookup.findWorkspaceIndex(session.workspaceId);
            if (workspaceIndex >= 0) selectedWorkspaceIndex = workspaceIndex;
        }
        renderMainScreen();
        scrollMessagesToBottom();
    }

    /**
     * Keeps the selection when it belongs to the selected workspace; otherwise picks that
     * workspace's first session in list order, or null when there is none.
     */
    private void ensureSelectedSession() {
        JSONObject workspace = remoteSessionLookup.selectedWorkspace(selectedWorkspaceIndex);
        if (workspace == null) {
            selectedSessionId = null;
            return;
        }

        String workspaceId = MobileFormatters.workspaceId(workspace);
        SessionItem selected = remoteSessionLookup.findSession(selectedSessionId);
        if (selected != null && workspaceId.equals(selected.workspaceId)) {
            return;
        }

        for (SessionItem session : sessions) {
            if (workspaceId.equals(session.workspaceId)) {
                selectedSessionId = session.id;
                return;
            }
        }
        selectedSessionId = null;
    }

    /**
     * Does nothing while the login screen is shown. The connected flag is false during maintenance
     * even if a socket exists.
     */
    private void renderMainScreen() {
        if (workspaceScreen == null) {
            return;
        }
        workspaceScreen.render(
                workspaces,
                sessions,
                eventLines,
                expandedWorkspaceIds,
                selectedWorkspaceIndex,
                selectedSessionId,
                connectionState,
                workspaceSyncing,
                workspaceTransition.isBlocking(),
                workspaceTransition.workspaceLabel(),
                settingsExpanded,

                socket != null && !maintenanceActive,
                userAvatarBitmap,
                remoteModelConfig.stateFor(
                        remoteSessionLookup.selectedWorkspaceId(selectedWorkspaceIndex)),
                remoteModelConfig.isLoading(),
                remoteModelConfig.notice()
        );
    }

    /**
     * Opening the panel asks for the selected workspace's model config; closing it sends nothing.
     */
    private void toggleSettingsPanel() {
        if (workspaceTransition.isBlocking()) return;
        clearWorkspaceTransitionProtection();
        settingsExpanded = !settingsExpanded;
        if (settingsExpanded) {
            remoteModelConfig.request(
                    remoteSessionLookup.selectedWorkspaceId(selectedWorkspaceIndex));
        }
        renderMainScreen();
    }



    /**
     * Maintenance is cleared and the socket nulled before closing, so the close callback neither
     * reconnects nor changes state.
     */
    private void logout() {
        resetWorkspaceTransition();
        maintenanceActive = false; maintenanceReconnectAttempt = 0; mainHandler.removeCallbacks(maintenanceReconnect);
        if (socket != null) {
            socket.close(1000, "Logout");
            socket = null;
        }
        authenticated = false;
        // A password kept only for maintenance reconnects is dropped here when it was not meant to
        // be remembered.
        if (!rememberPassword) lastPassword = "";
        setConnectionStatus("not_connected");
        showLoginScreen();
    }

    /**
     * Runs only when signed in, in maintenance and without a socket. Removing before posting keeps
     * at most one pending attempt.
     */
    private void scheduleMaintenanceReconnect() {
        if (!maintenanceActive || !authenticated || socket != null) return;
        // With retry 0, attempts 0, 1, 2, 3 and 4 wait 0, 1000, 3000, 5000 and 10000 ms; attempt 9
        // also waits 10000 ms.
        int index = Math.min(maintenanceReconnectAttempt, MAINTENANCE_RECONNECT_DELAYS_MS.length - 1);
        long delay = Math.max(maintenanceRetryAfterMs, MAINTENANCE_RECONNECT_DELAYS_MS[index]);
        maintenanceReconnectAttempt++; mainHandler.removeCallbacks(maintenanceReconnect); mainHandler.postDelayed(maintenanceReconnect, delay);
    }

    /**
     * Logs instead of sending when there is no socket.
     */
    private void sendJson(JSONObject payload) {
        if (socket == null) {
            appendLog("Not connected");
            return;
        }
        socket.send(payload.toString());
    }

    private void observeWorkspaceTransition(JSONObject workspace) {
        if (!workspaceTransition.isActive()) return;
        String workspaceId = MobileFormatters.workspaceId(workspace);
        // Passes the workspace's current flag and the id of the session holding the pending
        // command, or null.
        workspaceTransition.observeWorkspaceSnapshot(workspaceId,
                workspace.optBoolean("current", false),
                workspaceSessionContainingPendingCommand(workspace));
    }

    private String workspaceSessionContainingPendingCommand(JSONObject workspace) {
        // Only the transition's own workspace is searched.
        if (!workspaceTransition.matchesWorkspace(MobileFormatters.workspaceId(workspace))) {
            return null;
        }
        JSONArray sessions = workspace.optJSONArray("sessions");
        if (sessions == null) {
            return null;
        }
        String expectedText = workspaceTransition.commandText();
        // Accepts user messages from up to 5 s before the transition started, or with no
        // timestamp. For example, with a start of 100000 ms, a message at 94000 is ignored and one
        // at 96000 matches.
        long notBefore = Math.max(0L, workspaceTransition.startedAt() - 5_000L);
        for (int sessionIndex = 0; sessionIndex < sessions.length(); sessionIndex++) {
            JSONObject session = sessions.optJSONObject(sessionIndex);
            JSONArray messages = session == null ? null : session.optJSONArray("messages");
            if (messages == null) continue;
            // Scans each session from its newest message backwards and returns the id of the first
            // session with a match, or "" when that session has no id.
            for (int messageIndex = messages.length() - 1; messageIndex >= 0; messageIndex--) {
                JSONObject message = messages.optJSONObject(messageIndex);
                if (message == null || !"user".equals(message.optString("role", ""))) continue;
                long createdAt = message.optLong("createdAt", 0L);
                if (matchesPendingCommandContent(expectedText, message.optString("content", ""))
                        && (createdAt <= 0L || createdAt >= notBefore)) {
                    return session.optString("id", "");
                }
            }
        }
        return null;
    }

    // The desktop stores long commands truncated to the content limit with a trailing "...".
    private boolean matchesPendingCommandContent(String expectedText, String actualText) {
        // Exact text matches first. Only commands longer than the limit match by truncation: a
        // 9000-character command matches its first 8000 characters plus "...", while an
        // 8000-character command must match exactly.
        if (expectedText.equals(actualText)) return true;
        return expectedText.length() > REMOTE_WORKSPACE_MESSAGE_CONTENT_LIMIT
                && actualText.equals(expectedText.substring(0, REMOTE_WORKSPACE_MESSAGE_CONTENT_LIMIT) + "...");
    }

    private void scheduleWorkspaceTransitionRefresh() {
        // Removing before posting keeps a single pending refresh.
        mainHandler.removeCallbacks(workspaceTransitionRefresh);
        mainHandler.postDelayed(workspaceTransitionRefresh, WORKSPACE_TRANSITION_REFRESH_DELAY_MS);
    }

    private void completeWorkspaceTransition() {
        String requestId = workspaceTransition.requestId();
        String sessionId = workspaceTransition.authoritativeSessionId();
        // The command is rebound only while it is still tracked, so later statuses update the
        // desktop's own session instead of the phone's copy.
        if (requestId != null && sessionId != null && remoteCommands.sessionId(requestId) != null) {
            remoteCommands.rebind(requestId, sessionId);
        }
        if (sessionId != null) {
            selectedSessionId = sessionId;
        }
        // The label is read before reset clears it.
        String workspaceLabel = workspaceTransition.workspaceLabel();
        resetWorkspaceTransition();
        appendLog("Desktop workspace ready: " + workspaceLabel);
    }

    private void resetWorkspaceTransition() {
        mainHandler.removeCallbacks(workspaceTransitionRefresh);
        workspaceTransition.clear();
    }

    /**
     * User actions drop a transition that no longer blocks; a blocking one survives until it
     * completes, fails or is reset.
     */
    private void clearWorkspaceTransitionProtection() {
        if (workspaceTransition.isActive() && !workspaceTransition.isBlocking()) {
            resetWorkspaceTransition();
        }
    }

    private void appendLog(String line) {
        // Posted so that socket threads can log; eventLines is touched only on the main thread,
        // and only the newest 40 lines are kept.
        mainHandler.post(() -> {
            eventLines.add(MobileFormatters.timeLabel() + "  " + line);
            while (eventLines.size() > MAX_EVENT_LINES) {
                eventLines.remove(0);
            }
            // Re-renders only while the settings panel is open.
            if (settingsExpanded) {
                renderMainScreen();
            }
        });
    }

    private void setConnectionStatus(String status) {
        // The field is written on the calling thread at once; the views are updated in a posted
        // task.
        connectionState = status;
        mainHandler.post(() -> {
            if (loginScreen != null) {
                loginScreen.setStatus(status);
            }
            renderMainScreen();
        });
    }

    /**
     * Trims the name, and a null or blank name becomes the default; for example, "  user1 " gives
     * "user1".
     */
    private String normalizeUsername(String username) {
        String nextUsername = username == null ? "" : username.trim();
        return nextUsername.isEmpty() ? DEFAULT_USERNAME : nextUsername;
    }

    /**
     * Null or empty status becomes "status", the same fallback updateCommandStatus uses.
     */
    private String normalizeStatusCode(String status) {
        return status == null || status.isEmpty() ? "status" : status;
    }

    private void scrollMessagesToBottom() {
        if (workspaceScreen != null) workspaceScreen.scrollMessagesToBottom();
    }

}
