/*
 * Drives MainActivity under Robolectric against a StubBroker loaded from stubs/workspaces.json:
 * each test starts the broker, logs in and waits for a known message, then finds views by the
 * ZH_CN texts, hints and descriptions of MobileStrings. The tests cover the session drawer and its
 * swipe, commands with their running and cancelled states and a command to a workspace that is not
 * current, copy and delete of a message, and settings that keep the typed draft. They also cover
 * model settings saved and rejected through the broker. Helpers find rows, fields and avatars in
 * the view tree and feed the main looper where broker answers or timers must arrive.
 */
package com.mirimex.remoteagent;

import static com.mirimex.remoteagent.AppDriver.click;
import static com.mirimex.remoteagent.AppDriver.content;
import static com.mirimex.remoteagent.AppDriver.findAll;
import static com.mirimex.remoteagent.AppDriver.findByDescription;
import static com.mirimex.remoteagent.AppDriver.findByText;
import static com.mirimex.remoteagent.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirimex.remoteagent.stubs.StubBroker;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WorkspaceJobsTest {
    /**
     * The ZH_CN texts the screens show, used to find views by text, hint and description.
     */
    private static final MobileStrings S = new MobileStrings(MobileStrings.LocaleName.ZH_CN);
    /**
     * A reply expected in the broker's data; the copy and delete test acts on its row.
     */
    private static final String DOCS_REPLY = "Two links point to removed pages: setup.md and faq.md.";
    /**
     * Port 0 picks a free port; each instance reads the data file again, so changes made in one
     * test do not reach the next.
     */
    private final StubBroker broker = new StubBroker(0, "lks_ai", "secret", new File("stubs/workspaces.json"));
    private MainActivity activity;

    @Before
    public void loginToBroker() throws Exception {
        broker.start();
        activity = login();
    }

    @After
    public void stopBroker() {
        broker.shutdown();
    }

    @Test
    public void browseNewSessionAvatarsAndBack() {
        View root = content(activity);
        // The drawer is the first SwipeDismissLinearLayout; workspace and session names are looked
        // up inside it so that texts in the chat are not matched instead.
        View drawer = findAll(root, SwipeDismissLinearLayout.class).get(0);
        // Tapping a workspace row shows its sessions, such as Flaky test below.
        tap(findByText(drawer, "API server"));
        tap(findByText(drawer, "Flaky test"));
        assertNotNull(findByText(root, "Why does OrderTest fail sometimes?"));
        tap(findByText(drawer, "Docs site"));
        // A session of another expanded workspace makes that workspace the header's.
        tap(findByText(drawer, "Flaky test"));
        // The header is the first TextView of the screen.
        assertEquals("API server", findAll(root, TextView.class).get(0).getText().toString());
        tap(findByText(drawer, "Release notes"));
        assertNotNull(findByText(root, "Draft ready in CHANGES.md."));
        // The model name appears as a content description in this session.
        assertNotNull(findByDescription(root, "claude-sonnet-4"));
        // The user's row carries the profile picture the broker sent.
        waitUntil(() -> userAvatarWidth(root, "Draft the release notes for 2.1") == 48);

        click(findByText(drawer, S.newSession()));
        // A new session's title comes from the "new" title key, built here by newSession.
        assertNotNull(findByText(drawer, S.sessionTitle(newSession())));
        assertNotNull(findByText(root, S.messageBody("new_session_created", null)));

        // A short drag springs back; one past a third of the drawer closes it.
        click(findByDescription(root, S.openDrawer()));
        // A fifth of the width (20%) stays below the third, so the drawer springs back and its
        // close button remains; half the width (50%) passes it and the drawer closes.
        swipeLeft(drawer, drawer.getWidth() / 5f);
        assertNotNull(findByDescription(root, S.closeDrawer()));
        swipeLeft(drawer, drawer.getWidth() / 2f);
        assertNotNull(findByDescription(root, S.openDrawer()));

        click(findByDescription(root, S.openDrawer()));
        // The first back closes the open drawer and leaves the activity running; only the second
        // finishes it.
        activity.onBackPressed();
        assertNotNull(findByDescription(root, S.openDrawer()));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void commandsRunStopAndMoveToTheOtherWorkspace() {
        View root = content(activity);
        // A command in the current workspace: the running notice shows first, then the reply after
        // the broker's reply delay, 1.5 s by default.
        command(root, "list files");
        waitUntil(() -> findByText(root, S.messageBody("desktop_running", null)) != null);
        waitUntil(() -> findByText(root, "Stand-in desktop finished: \"list files\"") != null);

        // The reply delay keeps this command running long enough for the stop button to appear and
        // be pressed.
        command(root, "long job");
        waitUntil(() -> findByText(root, S.stop()).getVisibility() == View.VISIBLE);
        findByText(root, S.stop()).performClick();
        // The cancelling notice shows as soon as stop is clicked; the cancelled one follows once
        // the broker's status has arrived.
        assertNotNull(findByText(root, S.messageBody("desktop_cancelling", null)));
        waitUntil(() -> findByText(root, S.messageBody("desktop_cancelled", null)) != null);

        View drawer = findAll(root, SwipeDismissLinearLayout.class).get(0);
        // API server is not the current workspace, so the command makes the broker switch to it
        // first, and the app shows the preparing banner meanwhile.
        tap(findByText(drawer, "API server"));
        command(root, "check ci");
        View banner = findByText(root, S.preparingWorkspace("API server"));
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The transition polls the workspace list on a timer, so the clock has to move.
        waitUntil(ticking(() -> banner.getVisibility() == View.GONE
                && findByText(root, "Stand-in desktop finished: \"check ci\"") != null));
        // Flaky test, a session of API server, is listed after the switch.
        assertNotNull(findByText(root, "Flaky test"));
    }

    @Test
    public void copyAndDeleteSurviveRefreshAndRestart() {
        View root = content(activity);
        // A long press on the reply's row opens a dialog with copy and delete actions.
        longPress(findByText(root, DOCS_REPLY));
        click(findByDescription(dialogContent(), S.copy()));
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals(DOCS_REPLY, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        longPress(findByText(root, DOCS_REPLY));
        click(findByDescription(dialogContent(), S.delete()));
        // Delete asks for confirmation; its positive button removes the row at once.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertNull(findByText(root, DOCS_REPLY));

        View refresh = findByDescription(root, S.refresh());
        // The refresh button is disabled while the list is fetched and enabled again when it has
        // arrived; the deleted reply must still be hidden then.
        refresh.performClick();
        assertFalse(refresh.isEnabled());
        waitUntil(refresh::isEnabled);
        assertNull(findByText(root, DOCS_REPLY));

        // A fresh activity, logged in again, still hides the reply.
        View relaunched = content(login());
        assertNull(findByText(relaunched, DOCS_REPLY));
    }

    @Test
    public void settingsKeepTheDraftAcrossThemeAndLanguageAndLogOut() {
        MobileStrings english = new MobileStrings(MobileStrings.LocaleName.EN_US);
        // The draft typed in the command field must survive each rebuild of the screen below.
        field(content(activity), S.commandHint()).setText("half typed");
        click(findByDescription(content(activity), S.settings()));
        assertTrue(containsText(content(activity), "Requested workspace list"));

        click(findByText(content(activity), S.themeName(MobileTheme.Name.MIDNIGHT)));
        // The theme switch applies the midnight background to the content view at once.
        assertEquals(MobileTheme.forName(MobileTheme.Name.MIDNIGHT).background,
                ((ColorDrawable) content(activity).getBackground()).getColor());
        assertEquals("half typed", field(content(activity), S.commandHint()).getText().toString());

        // Switching language changes every text, so views are found with the EN_US strings from
        // here on.
        click(findByText(content(activity), english.languageName(MobileStrings.LocaleName.EN_US)));
        assertNotNull(findByDescription(content(activity), english.settings()));
        assertEquals("half typed", field(content(activity), english.commandHint()).getText().toString());

        // Logging out returns to the login form with its connect button.
        click(findByText(content(activity), english.logout()));
        assertNotNull(findByText(content(activity), english.connect()));
    }

    @Test
    public void modelSettingsShowSaveAndReportErrors() {
        View root = content(activity);
        click(findByDescription(root, S.settings()));
        // The panel shows the model settings of the current workspace once the broker has
        // answered.
        waitUntil(() -> containsText(root, "https://api.openai.com/v1"));
        // Another workspace while the panel is open asks for its settings.
        tap(findByText(findAll(root, SwipeDismissLinearLayout.class).get(0), "API server"));
        waitUntil(() -> containsText(root, "deepseek-chat") && containsText(root, S.apiKeyNotSet()));
        field(root, S.model()).setText("deepseek-reasoner");
        field(root, S.baseUrl()).setText("http://127.0.0.1:9/v1");
        field(root, S.apiKey()).setText("sk-test");
        // After save, closing and opening the panel again (two clicks) makes it ask the broker
        // anew, which must now report the saved model, base URL and a set key.
        click(findByText(root, S.save()));
        click(findByDescription(root, S.settings()));
        click(findByDescription(root, S.settings()));
        waitUntil(() -> containsText(root, "deepseek-reasoner") && containsText(root, "http://127.0.0.1:9/v1")
                && containsText(root, S.apiKeySet()));

        // The broker rejects a provider that is not in its known list; the error shows while the
        // connection stays logged in.
        field(root, S.provider()).setText("nobody");
        click(findByText(root, S.save()));
        waitUntil(() -> findByText(root, "Unknown provider: nobody") != null);
        assertNotNull(findByText(root, S.connectionState("logged_in")));

        // Shutting the broker closes the socket, and the screen then shows Socket closed.
        broker.shutdown();
        waitUntil(() -> containsText(root, "Socket closed"));
        View save = findByText(root, S.save());
        // A save without a connection only shows the not-connected notice and leaves the button
        // enabled for another try.
        save.performClick();
        waitUntil(() -> findByText(root, S.modelNotice("not_connected")) != null);
        assertTrue(save.isEnabled());
    }

    private MainActivity login() {
        MainActivity launched = AppDriver.launch();
        AppDriver.loginTo(launched, broker.url(), "lks_ai", "secret");
        // The login counts as done once a message from the data file shows.
        waitUntil(() -> findByText(content(launched), "Find the broken links in the guide") != null);
        return launched;
    }

    private void command(View root, String text) {
        field(root, S.commandHint()).setText(text);
        // Not through click(): its idle could already run the broker's answers.
        findByText(root, S.send()).performClick();
        assertNotNull(findByText(root, text));
    }

    /**
     * The hint must match exactly; null comes back when no field has it.
     */
    private static EditText field(View root, String hint) {
        for (EditText input : findAll(root, EditText.class)) {
            if (hint.contentEquals(input.getHint())) return input;
        }
        return null;
    }

    /**
     * Empty arguments and the "new" title key give the title string that a freshly created session
     * shows.
     */
    private static SessionItem newSession() {
        SessionItem session = new SessionItem("", "");
        session.titleKey = "new";
        return session;
    }

    private static int userAvatarWidth(View root, String text) {
        // The text's grandparent is taken as the message row that holds the avatar image.
        ViewGroup row = (ViewGroup) findByText(root, text).getParent().getParent();
        for (ImageView image : findAll(row, ImageView.class)) {
            // Only a bitmap counts as the received picture; -1 keeps waitUntil polling until it
            // arrives.
            if (image.getDrawable() instanceof BitmapDrawable) {
                return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
            }
        }
        return -1;
    }

    /** List rows take the tap, not their text. */
    private static void tap(View text) {
        click((View) text.getParent());
    }

    /**
     * Long clicks go to the row, as taps do; idling lets the dialog the long click opens show
     * before the caller looks for it.
     */
    private static void longPress(View text) {
        ((View) text.getParent()).performLongClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** A slow drag, so only its length decides. */
    private static void swipeLeft(View drawer, float distance) {
        // Starts at 80% of the width and a third of the height; with distance 100, each of the ten
        // moves goes 10 px further, 100 ms apart, and the release comes at x - 100 after 1100 ms.
        float x = drawer.getWidth() * 0.8f;
        float y = drawer.getHeight() / 3f;
        drawer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            drawer.dispatchTouchEvent(MotionEvent.obtain(0, step * 100, MotionEvent.ACTION_MOVE,
                    x - distance * step / 10, y, 0));
        }
        drawer.dispatchTouchEvent(MotionEvent.obtain(0, 1100, MotionEvent.ACTION_UP, x - distance, y, 0));
        // Idling runs the main-looper work the release posts before the caller checks the drawer.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static View dialogContent() {
        // The window of the latest dialog, such as the one a long press opens.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static boolean containsText(View root, String part) {
        for (TextView view : findAll(root, TextView.class)) {
            if (view.getText().toString().contains(part)) return true;
        }
        return false;
    }

    private static BooleanSupplier ticking(BooleanSupplier condition) {
        return () -> {
            // Each poll advances main-looper time by 100 ms before testing, so work posted with a
            // delay, such as a polling timer, gets to run.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        };
    }
}
