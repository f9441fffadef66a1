/*
 * Tests of the login screen: restoring a stored login, reporting each kind of connection failure,
 * reconnecting after the broker goes away, and showing broker close codes and errors as states.
 * Some tests use StubBroker with the stub workspace file. Others use a one-connection
 * MockWebServer whose WebSocket listener scripts the broker's replies. Expected texts come from
 * MobileStrings in the ZH_CN locale and are matched exactly. A stored login is written straight
 * into shared preferences before launch.
 */
package com.mirimex.remoteagent;

import static com.mirimex.remoteagent.AppDriver.click;
import static com.mirimex.remoteagent.AppDriver.connectButton;
import static com.mirimex.remoteagent.AppDriver.content;
import static com.mirimex.remoteagent.AppDriver.findAll;
import static com.mirimex.remoteagent.AppDriver.findByText;
import static com.mirimex.remoteagent.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.mirimex.remoteagent.stubs.StubBroker;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    private static final MobileStrings STRINGS = new MobileStrings(MobileStrings.LocaleName.ZH_CN);
    private StubBroker broker = new StubBroker(0, "lks_ai", "secret", new File("stubs/workspaces.json"));

    @After
    public void stopBroker() {
        broker.shutdown();
    }

    @Test
    public void startShowsStoredLoginAndOnlyARememberedPassword() {
        // With "remember" on, the stored password "pw" is expected in the third field, and that
        // field must have the password input variation.
        storeLogin("ws://127.0.0.1:4100/ws", "ana", true);
        List<EditText> fields = findAll(content(AppDriver.launch()), EditText.class);
        assertEquals("ws://127.0.0.1:4100/ws", fields.get(0).getText().toString());
        assertEquals("ana", fields.get(1).getText().toString());
        assertEquals("pw", fields.get(2).getText().toString());
        assertTrue((fields.get(2).getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0);

        // The stored host with "-cn" is expected back without it; with "remember" off the password
        // stays empty and the check box is unchecked.
        storeLogin("wss://broker-cn.example/ws", "ana", false);
        View login = content(AppDriver.launch());
        fields = findAll(login, EditText.class);
        assertEquals("wss://broker.example/ws", fields.get(0).getText().toString());
        assertEquals("", fields.get(2).getText().toString());
        assertFalse(findAll(login, CheckBox.class).get(0).isChecked());
    }

    @Test
    public void loginReachesWorkspacesAndReportsEachFailure() throws Exception {
        broker.start();
        MainActivity activity = AppDriver.launch();
        View login = content(activity);
        connect(login, broker.url(), "wrong");
        // The wait also requires the connect button to be enabled again, so the next connect is
        // not clicked while the failed attempt is still in progress.
        waitUntil(() -> findByText(login, STRINGS.connectionState("auth_failed")) != null
                && connectButton(login).isEnabled());
        // The empty and malformed URL errors are checked right after the click without waiting, so
        // they must be shown at once.
        connect(login, "", "secret");
        assertNotNull(findByText(login, STRINGS.connectionState("missing_broker")));
        connect(login, "not a url", "secret");
        assertNotNull(findByText(login, STRINGS.connectionState("invalid_broker")));
        int closedPort;
        // Binding to port 0 takes a free port from the OS, and closing the socket releases it,
        // which normally leaves nothing listening there.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        connect(login, "ws://127.0.0.1:" + closedPort + "/ws", "secret");
        waitUntil(() -> findByText(login, STRINGS.connectionState("connection_failed")) != null);

        // After every failure the same form must still log in and reach the workspace screen.
        AppDriver.loginTo(activity, broker.url(), "lks_ai", "secret");
    }

    @Test
    public void maintenanceReconnectsAndKeepsTheWorkspaceScreen() throws Exception {
        broker.start();
        MainActivity activity = AppDriver.launch();
        // "Remember password" off: the reconnect still has the password.
        click(findAll(content(activity), CheckBox.class).get(0));
        AppDriver.loginTo(activity, broker.url(), "lks_ai", "secret");
        View workspaceScreen = content(activity);
        // The port is read before shutdown so that the replacement broker listens at the URL the
        // app reconnects to.
        int port = broker.port();
        broker.shutdown();
        waitUntil(() -> findByText(workspaceScreen, STRINGS.connectionState("maintenance")) != null);

        broker = new StubBroker(port, "lks_ai", "secret", new File("stubs/workspaces.json"));
        broker.start();
        // The reconnect waits on the main looper's clock (back-off), so the clock is moved on.
        waitUntil(() -> {
            // Each poll moves the main looper clock on by 500 ms, so back-off delays pass within
            // the 10 s wall-clock limit of waitUntil.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            return findByText(workspaceScreen, STRINGS.connectionState("logged_in")) != null;
        });
        // The same view object shows the reconnect kept the workspace screen instead of returning
        // to login.
        assertSame(workspaceScreen, content(activity));
    }

    @Test
    public void aCloseWithCode1012AloneMeansMaintenance() throws Exception {
        MainActivity activity = AppDriver.launch();
        MockWebServer restarting = connectTo(activity, new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                // Replies auth.ok and then closes with code 1012 and nothing else, so the
                // maintenance state has to come from the close code alone.
                if (text.contains("\"auth\"")) {
                    webSocket.send("{\"type\":\"auth.ok\"}");
                    webSocket.close(1012, "restart");
                }
            }
        });
        waitUntil(() -> findByText(content(activity), STRINGS.connectionState("maintenance")) != null);
        restarting.shutdown();
    }

    @Test
    public void aBrokerErrorOnTheWorkspaceScreenShowsAsAServerError() throws Exception {
        MainActivity activity = AppDriver.launch();
        MockWebServer failing = connectTo(activity, new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                if (text.contains("\"auth\"")) webSocket.send("{\"type\":\"auth.ok\"}");
                // The error answers the workspace list request that follows a successful auth, so
                // it arrives while the workspace screen is up.
                if (text.contains("mobile.list_workspaces")) webSocket.send("{\"type\":\"error\",\"message\":\"Busy\"}");
            }
        });
        waitUntil(() -> findByText(content(activity), STRINGS.connectionState("server_error")) != null);
        failing.shutdown();
    }

    /** Connects the login form to a one-connection broker that answers as the listener does. */
    private static MockWebServer connectTo(MainActivity activity, WebSocketListener broker) throws Exception {
        // Only one response is enqueued, so only the first request to this server gets the
        // WebSocket upgrade.
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().withWebSocketUpgrade(broker));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        connect(content(activity), server.url("/ws").toString().replace("http", "ws"), "secret");
        return server;
    }

    /**
     * The username field is left as it is; only the URL and the password change.
     */
    private static void connect(View login, String url, String password) {
        List<EditText> fields = findAll(login, EditText.class);
        fields.get(0).setText(url);
        fields.get(2).setText(password);
        click(connectButton(login));
    }

    private static void storeLogin(String url, String username, boolean remember) {
        // The file name and keys must match what the app reads at launch; commit writes
        // synchronously, so the next launch sees the values.
        RuntimeEnvironment.getApplication().getSharedPreferences("lks_ai_remote_agent", Context.MODE_PRIVATE)
                .edit().putString("broker_url", url).putString("username", username)
                .putString("password", "pw").putBoolean("remember_password", remember).commit();
    }
}
