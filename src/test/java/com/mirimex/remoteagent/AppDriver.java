/*
 * Test helpers that launch MainActivity under Robolectric and act on its views as a user would:
 * they fill fields, click and wait. Views are found by walking the view tree depth-first. One
 * helper collects every view of a type in order, and others return the first view with a given
 * text or content description. Every click and every wait poll idles the main looper, so work
 * posted to it runs before the next check. loginTo relies on the login form's text fields coming
 * in the order URL, username, password.
 */
package com.mirimex.remoteagent;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.robolectric.Robolectric;

/** Drives MainActivity as a user would; shared by the job tests. */
final class AppDriver {
    private AppDriver() {
    }

    /**
     * The manifest property is set only when absent, so a test that set its own URL keeps it; once
     * set, it stays for the rest of the JVM.
     */
    static MainActivity launch() {
        // The launch update check must not leave this machine: without a test's own manifest URL
        // it goes to a closed local port.
        if (System.getProperty(MobileServiceEndpoints.UPDATE_MANIFEST_URLS_PROPERTY) == null) {
            System.setProperty(MobileServiceEndpoints.UPDATE_MANIFEST_URLS_PROPERTY,
                    "http://127.0.0.1:9/latest.json");
        }
        // setup() takes the activity through create, start and resume, so its views exist when
        // this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Fills the login form (URL, username, password in order), connects, waits for the workspace screen. */
    static void loginTo(MainActivity activity, String url, String user, String password) {
        View loginView = content(activity);
        List<EditText> fields = findAll(loginView, EditText.class);
        fields.get(0).setText(url);
        fields.get(1).setText(user);
        fields.get(2).setText(password);
        click(connectButton(loginView));
        // A successful login shows up by identity: the content frame's first child becomes a
        // different view object.
        waitUntil(() -> content(activity) != loginView);
    }

    static View content(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The first child of the content frame is the root of the current screen, so a screen
        // change shows as a new object here.
        return content.getChildAt(0);
    }

    /** The login screen's connect button: its only button that is not a check box. */
    static Button connectButton(View loginView) {
        for (Button button : findAll(loginView, Button.class)) {
            // Check boxes and switches extend CompoundButton, which extends Button, so they would
            // match without this test; null when the form has no plain button.
            if (!(button instanceof CompoundButton)) return button;
        }
        return null;
    }

    /**
     * Results come in depth-first pre-order, parent before children, so index 0 is the first match
     * in layout order; the root itself counts when it matches.
     */
    static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    /**
     * Polls for up to 10 s of wall-clock time and fails with an AssertionError after that; the 20
     * ms sleep gives background threads time to progress between polls.
     */
    static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000L;
        while (true) {
            // Idling runs the tasks already due on the main looper but does not move its clock, so
            // delayed tasks stay pending.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("Condition not met within 10 s");
            try {
                Thread.sleep(20L);
            } catch (InterruptedException exception) {
                throw new AssertionError(exception);
            }
        }
    }

    static View findByText(View root, String text) {
        // contentEquals compares the characters of any CharSequence, so styled text matches as
        // well; only the exact full text matches.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        return findInChildren(root, child -> findByText(child, text));
    }

    static View findByDescription(View root, String description) {
        // A null root gives null rather than an exception, because findInChildren also returns
        // null for it.
        if (root != null && root.getContentDescription() != null
                && description.contentEquals(root.getContentDescription())) return root;
        return findInChildren(root, child -> findByDescription(child, description));
    }

    static void click(View view) {
        // fail throws, so a null view never reaches performClick.
        if (view == null) fail("Nothing to click");
        view.performClick();
        // Idling after the click lets handlers posted by the click run before the caller inspects
        // the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Children are searched in order, and the first non-null result ends the search.
     */
    private static View findInChildren(View root, Function<View, View> search) {
        if (!(root instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) root;
        for (int index = 0; index < group.getChildCount(); index++) {
            View found = search.apply(group.getChildAt(index));
            if (found != null) return found;
        }
        return null;
    }

    private static <T extends View> void collect(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) found.add(type.cast(root));
        if (!(root instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) root;
        for (int index = 0; index < group.getChildCount(); index++) {
            collect(group.getChildAt(index), type, found);
        }
    }
}
