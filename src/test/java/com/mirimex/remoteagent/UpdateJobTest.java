/*
 * Drives the app's update flow end to end under Robolectric, against a local StubUpdateServer that
 * serves latest.json and an APK copied into a temp folder, and a StubBroker that MainActivity logs
 * in to. The set-up resets MobileUpdateManager's static fields by reflection, rewrites the
 * manifest url to the server's chosen port and points the app at the server through a system
 * property. Each test opens settings and follows the dialogs the app shows, and publish rewrites
 * latest.json between checks so one activity sees each outcome in turn. trustUpdateSigner makes
 * the package manager report the same signer for the downloaded archive and the installed app.
 */
package com.mirimex.remoteagent;

import static com.mirimex.remoteagent.AppDriver.click;
import static com.mirimex.remoteagent.AppDriver.content;
import static com.mirimex.remoteagent.AppDriver.findAll;
import static com.mirimex.remoteagent.AppDriver.findByDescription;
import static com.mirimex.remoteagent.AppDriver.findByText;
import static com.mirimex.remoteagent.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mirimex.remoteagent.stubs.StubBroker;
import com.mirimex.remoteagent.stubs.StubUpdateServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UpdateJobTest {
    /**
     * ZH_CN strings, the same texts the dialogs show, so waitForDialog can match on them.
     */
    private static final MobileUpdateStrings U = new MobileUpdateStrings(MobileStrings.LocaleName.ZH_CN);
    /**
     * Relative to the working directory; the set-up copies it into a temp folder that the update
     * server serves.
     */
    private static final File APK = new File("stubs/update/remoteagent-update.apk");
    /**
     * Port 0 lets start pick a free port, which url() then reports.
     */
    private final StubBroker broker = new StubBroker(0, "lks_ai", "secret", new File("stubs/workspaces.json"));
    private final Application app = RuntimeEnvironment.getApplication();
    private File served;
    private StubUpdateServer updates;
    private JSONObject manifest;

    @Before
    public void serveUpdate() throws Exception {
        // MobileUpdateManager's statics outlive a test; start each one as a fresh process would.
        setUpdateState("checkInFlight", false);
        setUpdateState("autoCheckStarted", false);
        setUpdateState("dismissedVersionCode", -1L);
        setUpdateState("pendingUpdate", null);
        // A fresh folder per test, so a latest.json written by publish in one test never reaches
        // the next.
        served = Files.createTempDirectory("update").toFile();
        Files.copy(APK.toPath(), new File(served, APK.getName()).toPath());
        updates = new StubUpdateServer(0, served);
        updates.start();
        // The template manifest; its url is replaced below because the server's port is known only
        // after start.
        manifest = new JSONObject(new String(Files.readAllBytes(new File("stubs/update/latest.json").toPath()),
                StandardCharsets.UTF_8));
        manifest.put("url", "http://127.0.0.1:" + updates.port() + "/" + APK.getName());
        // The app reads the manifest location from this property, so every check in these tests
        // reaches the local server; stopServers clears it again.
        System.setProperty(MobileServiceEndpoints.UPDATE_MANIFEST_URLS_PROPERTY, updates.manifestUrl());
        broker.start();
        trustUpdateSigner();
    }

    @After
    public void stopServers() {
        System.clearProperty(MobileServiceEndpoints.UPDATE_MANIFEST_URLS_PROPERTY);
        updates.shutdown();
        broker.shutdown();
    }

    @Test
    public void offerDownloadVerifyAndHandTheApkToTheInstaller() throws Exception {
        publish(manifest);
        ActivityController<MainActivity> controller = openSettings();
        MainActivity activity = controller.get();
        // Two seconds of main-looper time let the check started on opening run and show its offer.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        AlertDialog offer = waitForDialog(U.updateAvailable("1.1.0"));
        // The negative button dismisses the first offer; the manual check below must still offer
        // the same version again.
        click(offer.getButton(AlertDialog.BUTTON_NEGATIVE));

        click(findByText(content(activity), U.checkUpdates()));
        offer = waitForDialog(U.updateAvailable("1.1.0"));
        // The offer also shows the manifest's notes text.
        assertTrue(texts(offer).contains(manifest.getString("notes")));
        click(offer.getButton(AlertDialog.BUTTON_POSITIVE));
        // After the positive button the APK is downloaded, and the ready dialog appears once the
        // download has completed.
        AlertDialog ready = waitForDialog(U.readyTitle());
        // The download may finish before a test could look, so the closed progress dialog is read.
        Dialog downloading = ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> texts(dialog).contains(U.downloading())).findFirst().get();
        // The finished download left the bar at 100, and the dialog's text showed the matching
        // percentage.
        assertEquals(100, findAll(downloading.getWindow().getDecorView(), ProgressBar.class).get(0).getProgress());
        assertTrue(texts(downloading).contains("100%"));

        // With install permission denied, the ready dialog's install button leads first to the
        // permission dialog, whose positive button opens the system's unknown-sources settings
        // screen.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        click(ready.getButton(AlertDialog.BUTTON_POSITIVE));
        click(waitForDialog(U.permissionTitle()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                shadowOf(activity).getNextStartedActivity().getAction());

        // Back from the settings screen with the permission granted.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Pausing and resuming stands for the return from that screen; the resume is where the
        // install intent is expected to start.
        controller.pause().resume();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The name follows the LKS_AI_Mobile_<versionCode>.apk pattern that trustUpdateSigner
        // registers in the cache's updates folder, exposed under the updates content authority.
        assertEquals(Uri.parse("content://com.mirimex.remoteagent.updates/LKS_AI_Mobile_2.apk"), install.getData());
        // Without the read grant the installer could not open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The installer first asks the provider what the URI holds: the downloaded APK.
        try (Cursor file = app.getContentResolver().query(install.getData(), null, null, null, null)) {
            // The provider's row reports the file name and a size equal to the served APK's, so
            // the download is complete.
            assertTrue(file.moveToFirst());
            assertEquals("LKS_AI_Mobile_2.apk", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(APK.length(), file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void launchCheckStaysSilentAndManualChecksReportEachFailure() throws Exception {
        // The same manifest with versionCode 1, which the test expects to be reported as up to
        // date.
        publish(new JSONObject(manifest.toString()).put("versionCode", 1));
        MainActivity activity = openSettings().get();
        // The dialog shown before the launch check; if that check showed anything, the latest
        // dialog would differ.
        Dialog before = ShadowDialog.getLatestDialog();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // checkInFlight turns false once the launch check has ended, so the assertion below is not
        // made while the check still runs.
        waitUntil(() -> !(boolean) updateState("checkInFlight"));
        assertSame(before, ShadowDialog.getLatestDialog());

        click(findByText(content(activity), U.checkUpdates()));
        waitForDialog(U.upToDateTitle());

        // A manifest holding only a version, without the url, sha256 and other fields of the full
        // one, is reported as invalid.
        publish("{\"version\": \"1.1.0\"}");
        click(findByText(content(activity), U.checkUpdates()));
        waitForDialog(U.invalidManifest());

        // A sha256 of 64 zeros does not match the served APK, so the offer and download still
        // happen but verification fails with the checksum reason.
        publish(new JSONObject(manifest.toString()).put("sha256", "0".repeat(64)));
        click(findByText(content(activity), U.checkUpdates()));
        click(waitForDialog(U.updateAvailable("1.1.0")).getButton(AlertDialog.BUTTON_POSITIVE));
        waitForDialog(U.verificationFailed(MobileUpdateVerifier.FAILURE_CHECKSUM));

        // With the server gone the manifest request fails, which the manual check reports as a
        // failed check.
        updates.shutdown();
        click(findByText(content(activity), U.checkUpdates()));
        waitForDialog(U.checkFailed());
    }

    /**
     * Builds and sets up MainActivity, logs in to the broker with its own credentials and opens
     * the settings panel by its content description; the check-updates entry is clicked there.
     */
    private ActivityController<MainActivity> openSettings() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppDriver.loginTo(controller.get(), broker.url(), "lks_ai", "secret");
        click(findByDescription(content(controller.get()),
                new MobileStrings(MobileStrings.LocaleName.ZH_CN).settings()));
        return controller;
    }

    /**
     * Robolectric cannot read an APK's signing block on Java 17, so the archive's package and
     * version are parsed from the real APK and its signer, like the installed app's, is the
     * certificate in signer.pem, as a device would report them.
     */
    private void trustUpdateSigner() throws Exception {
        Signature signer;
        // The PEM is read as an X.509 certificate and its encoded bytes are wrapped in an Android
        // Signature.
        try (InputStream pem = new FileInputStream("stubs/update/signer.pem")) {
            signer = new Signature(CertificateFactory.getInstance("X.509").generateCertificate(pem).getEncoded());
        }
        PackageManager packageManager = app.getPackageManager();
        // The real APK is parsed only for its package and version; its signing info is replaced
        // right after.
        PackageInfo archive = packageManager.getPackageArchiveInfo(APK.getAbsolutePath(), 0);
        archive.signingInfo = signedBy(signer);
        // The path the app is expected to save the download to, named with the archive's version
        // code; registering archive info for this path makes the downloaded file report this
        // package, version and signer.
        File download = new File(app.getCacheDir(), "updates/LKS_AI_Mobile_" + archive.getLongVersionCode() + ".apk");
        shadowOf(packageManager).setPackageArchiveInfo(download.getAbsolutePath(), archive);
        // The installed app gets the same signer, so the download and the installed app report the
        // same certificate.
        shadowOf(packageManager).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signedBy(signer);
    }

    private static SigningInfo signedBy(Signature signer) {
        SigningInfo info = new SigningInfo();
        // The shadow sets the single signature this SigningInfo reports.
        shadowOf(info).setSignatures(new Signature[] {signer});
        return info;
    }

    private void publish(Object latest) throws Exception {
        // Overwrites latest.json in the served folder; a JSONObject and a raw String both go
        // through toString, so a malformed manifest can be published too.
        Files.write(new File(served, "latest.json").toPath(), latest.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The latest dialog once it shows the text; a dialog replaced by a new one counts as closed. */
    private static AlertDialog waitForDialog(String text) {
        // The latest dialog must still be showing and contain the text; an older dialog with the
        // same text does not count.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog()).contains(text));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String texts(Dialog dialog) {
        // Joins the text of every TextView in the dialog's window, one per line, so contains can
        // match text from any of its views.
        StringBuilder all = new StringBuilder();
        for (TextView view : findAll(dialog.getWindow().getDecorView(), TextView.class)) {
            all.append(view.getText()).append('\n');
        }
        return all.toString();
    }

    private static Object updateState(String name) {
        try {
            Field field = MobileUpdateManager.class.getDeclaredField(name);
            field.setAccessible(true);
            // The receiver is null because the fields are static.
            return field.get(null);
        } catch (ReflectiveOperationException exception) {
            // Reflection errors become an AssertionError, an unchecked exception, so this helper
            // can run inside waitUntil's lambda.
            throw new AssertionError(exception);
        }
    }

    /**
     * Lets the set-up restore static state that would otherwise carry over from the previous test.
     */
    private static void setUpdateState(String name, Object value) throws ReflectiveOperationException {
        Field field = MobileUpdateManager.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
