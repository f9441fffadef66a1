/*
 * End-to-end test of the local chat screen against a stub broker: it logs in, opens local chat
 * from settings, sends, copies and deletes messages, and checks that the header avatar follows
 * profile updates. Robolectric records the intent of a started activity instead of launching it.
 * The test therefore takes that intent from the shadow and builds LocalChatActivity from it, then
 * reuses the same intent after logout. The broker is shut down after each test.
 */
package com.mirimex.remoteagent;

import static com.mirimex.remoteagent.AppDriver.click;
import static com.mirimex.remoteagent.AppDriver.content;
import static com.mirimex.remoteagent.AppDriver.findAll;
import static com.mirimex.remoteagent.AppDriver.findByDescription;
import static com.mirimex.remoteagent.AppDriver.findByText;
import static com.mirimex.remoteagent.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.mirimex.remoteagent.stubs.StubBroker;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LocalChatJobTest {
    private static final MobileStrings S = new MobileStrings(MobileStrings.LocaleName.ZH_CN);
    /**
     * JUnit creates a new test instance for each test method, so each test gets its own broker.
     */
    private final StubBroker broker = new StubBroker(0, "lks_ai", "secret", new File("stubs/workspaces.json"));

    @After
    public void stopBroker() {
        broker.shutdown();
    }

    @Test
    public void localChatAfterLoginKeepsMessagesOnThePhone() throws Exception {
        broker.start();
        MainActivity main = AppDriver.launch();
        AppDriver.loginTo(main, broker.url(), "lks_ai", "secret");
        // Local chat is opened only once the avatar from the broker has reached the profile
        // session, so the header has an avatar to show.
        waitUntil(() -> !MobileUserProfileSession.avatarDataUrl().isEmpty());
        click(findByDescription(content(main), S.settings()));
        click(findByText(content(main), S.localChat()));
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<LocalChatActivity> controller = Robolectric.buildActivity(LocalChatActivity.class, intent).setup();
        LocalChatActivity chat = controller.get();
        View root = chat.getWindow().getDecorView();
        // The broker's avatar (48 px) is in the header.
        assertEquals(48, avatarWidth(root));

        EditText input = findAll(root, EditText.class).get(0);
        // The whitespace-only entry is sent as well, yet only three rows are expected for four
        // sends, so blank input must not become a message.
        for (String text : new String[] {"one", "  ", "two", "three"}) {
            input.setText(text);
            click(findByText(root, S.send()));
        }
        // The message rows are the children of the scroll view's single child, in display order.
        ViewGroup rows = (ViewGroup) findAll(root, ScrollView.class).get(0).getChildAt(0);
        assertRows(rows, "one", "two", "three");

        longPress(findByText(rows, "three"));
        // The copy action is found by its content description inside the window of the most recent
        // dialog.
        click(findByDescription(ShadowDialog.getLatestDialog().getWindow().getDecorView(), S.copy()));
        assertEquals("three", chat.getSystemService(ClipboardManager.class).getPrimaryClip()
                .getItemAt(0).getText().toString());
        // Rows of id-less messages are keyed by position: deleting the middle one must move "three" up.
        longPress(findByText(rows, "two"));
        click(findByDescription(ShadowDialog.getLatestDialog().getWindow().getDecorView(), S.delete()));
        // Deleting asks for confirmation, and the positive button confirms it.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertRows(rows, "one", "three");

        // A profile change may come from a socket thread.
        String smaller = pngDataUrl(20);
        // The update runs on another thread and is joined, but the header shows 20 px only after
        // waitUntil idles the main looper.
        Thread update = new Thread(() -> MobileUserProfileSession.updateAvatar(smaller));
        update.start();
        update.join();
        waitUntil(() -> avatarWidth(root) == 20);
        // Destroying it unregisters its profile listener, so later tests don't reach this activity.
        controller.destroy();

        MobileAuthSession.clear();
        // After the auth session is cleared, a fresh LocalChatActivity built from the same intent
        // finishes itself during setup.
        assertTrue(Robolectric.buildActivity(LocalChatActivity.class, intent).setup().get().isFinishing());
    }

    /**
     * Row count and order both matter: row i must contain a view whose text is exactly texts[i].
     */
    private static void assertRows(ViewGroup rows, String... texts) {
        assertEquals(texts.length, rows.getChildCount());
        for (int index = 0; index < texts.length; index++) {
            assertNotNull(texts[index], findByText(rows.getChildAt(index), texts[index]));
        }
    }

    /**
     * Climbs from the text view to the nearest long-clickable ancestor, the view that holds the
     * long-press handler.
     */
    private static void longPress(View view) {
        while (!view.isLongClickable()) view = (View) view.getParent();
        view.performLongClick();
    }

    private static int avatarWidth(View root) {
        // The avatar is the first ImageView under the view whose description is the "you" string
        // of this locale.
        ImageView image = findAll(findByDescription(root, S.you()), ImageView.class).get(0);
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }

    /**
     * Builds a blank square PNG of the given side, e.g. 20 × 20, as a base64 data URL; NO_WRAP
     * keeps the base64 free of line breaks.
     */
    private static String pngDataUrl(int size) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }
}
