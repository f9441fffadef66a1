/*
 * Checks a remote JSON manifest for a newer build of this app, downloads the APK into the cache
 * directory, verifies it and hands it to the system package installer. A check tries the candidate
 * manifest URLs in order on OkHttp callback threads, then posts its outcome to the main thread.
 * There it is filtered by package, device SDK level, URL trust and installed version before an
 * offer dialog appears. Static fields guarded by STATE_LOCK keep the pending offer, the dismissed
 * version and the in-flight flag across manager instances, and activeManager points at the
 * instance that is currently resumed. The host activity must forward onResume, onPause and destroy
 * so that dialogs only open on a visible, live activity.
 */
package com.mirimex.remoteagent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;

final class MobileUpdateManager {
    /**
     * The launch check runs 2,000 ms after checkOnLaunch is called, not at once.
     */
    private static final long AUTO_CHECK_DELAY_MS = 2_000L;
    /**
     * Check results, download progress and completion are all posted here, so dialog and field
     * updates happen on the UI thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Shared by manifest checks and APK downloads; OkHttp applies the 45 s read timeout to each
     * read, so a slow but steady download is not cut off.
     */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .build();
    /**
     * Guards the static fields below, which both background callbacks and the main thread read and
     * write.
     */
    private static final Object STATE_LOCK = new Object();
    /**
     * A newer update found by a check and not yet accepted or dismissed; onResume offers it again.
     */
    private static MobileUpdateInfo pendingUpdate;
    /**
     * Weak so that a finished activity's manager can be collected; set in onResume and cleared in
     * onPause only while it still points at the pausing instance.
     */
    private static WeakReference<MobileUpdateManager> activeManager = new WeakReference<>(null);
    /**
     * Stays true from checkForUpdates until finishCheck's main-thread post runs, so overlapping
     * checks are turned away.
     */
    private static boolean checkInFlight;
    /**
     * Once set, checkOnLaunch does nothing for the rest of the process, even when called on a new
     * manager.
     */
    private static boolean autoCheckStarted;
    /**
     * Version code the user declined; automatic checks stay silent for it, and manual checks reset
     * it to -1.
     */
    private static long dismissedVersionCode = -1L;

    private final Activity activity;
    private final Supplier<MobileTheme> themeSupplier;
    private final Supplier<MobileStrings.LocaleName> localeSupplier;
    private AlertDialog dialog;
    private MobileUpdateDialog.DownloadProgress downloadProgress;
    private Call downloadCall;
    private File pendingInstallFile;
    private MobileUpdateInfo pendingInstallUpdate;
    /**
     * Set when the unknown-sources settings page was opened, so onResume retries the install once
     * the permission is granted.
     */
    private boolean awaitingInstallPermission;
    private boolean resumed;
    private boolean destroyed;
    /**
     * Lets download callbacks tell a user cancel apart from a real failure, so no error dialog
     * follows a cancel.
     */
    private boolean downloadCancelled;
    /**
     * Version code of the offer dialog on screen; keeps onResume from stacking a second identical
     * dialog, and either dialog button resets it to -1.
     */
    private long shownVersionCode = -1L;

    MobileUpdateManager(
            Activity activity,
            Supplier<MobileTheme> themeSupplier,
            Supplier<MobileStrings.LocaleName> localeSupplier
    ) {
        this.activity = activity;
        this.themeSupplier = themeSupplier;
        this.localeSupplier = localeSupplier;
    }

    /**
     * Sets the flag under the lock before posting, so when two managers start together only one
     * schedules an automatic check.
     */
    void checkOnLaunch() {
        synchronized (STATE_LOCK) {
            if (autoCheckStarted) return;
            autoCheckStarted = true;
        }
        MAIN_HANDLER.postDelayed(() -> checkForUpdates(true), AUTO_CHECK_DELAY_MS);
    }

    /**
     * Clearing the dismissed version first lets a manual check offer a version the user declined
     * before; the non-automatic check then reports every outcome.
     */
    void checkManually() {
        synchronized (STATE_LOCK) {
            dismissedVersionCode = -1L;
        }
        checkForUpdates(false);
    }

    void onResume() {
        resumed = true;
        synchronized (STATE_LOCK) {
            activeManager = new WeakReference<>(this);
        }
        // Coming back from the settings screen with the permission now granted installs the saved
        // APK directly. The fields are cleared before launching so that a failed launch is not
        // retried on every resume.
        if (pendingInstallFile != null && awaitingInstallPermission && canInstallPackages()) {
            File installerFile = pendingInstallFile;
            MobileUpdateInfo update = pendingInstallUpdate;
            awaitingInstallPermission = false;
            pendingInstallFile = null;
            pendingInstallUpdate = null;
            launchInstaller(installerFile, update);
            return;
        }
        MobileUpdateInfo update;
        synchronized (STATE_LOCK) {
            update = pendingUpdate;
        }
        // Shows again an offer that arrived while paused; showAvailable skips it if that version
        // is already on screen.
        if (update != null) showAvailable(update);
    }

    void onPause() {
        resumed = false;
        synchronized (STATE_LOCK) {
            if (activeManager.get() == this) activeManager.clear();
        }
    }

    /**
     * Marks the manager destroyed so isUsable stays false, then cancels any running download and
     * closes its dialog.
     */
    void destroy() {
        destroyed = true;
        resumed = false;
        cancelDownload();
        dismissDialog();
    }

    private void checkForUpdates(boolean automatic) {
        synchronized (STATE_LOCK) {
            // A second request while a check runs is dropped; a manual one still gets the checking
            // toast.
            if (checkInFlight) {
                if (!automatic) toast(strings().checking());
                return;
            }
            checkInFlight = true;
        }
        if (!automatic) toast(strings().checking());
        // Pipe-separated list of candidate manifest locations, tried in order.
        List<String> manifestUrls = MobileServiceEndpoints.trustedUpdateManifestUrls(
                "https://updates.example/updates/android/latest.json|https://mirror.example/updates/android/latest.json",
                false
        );
        // When no candidate URL is accepted, the check ends at once with the invalid-manifest
        // message.
        if (manifestUrls.isEmpty()) {
            finishCheck(automatic, null, strings().invalidManifest());
            return;
        }
        requestUpdateManifest(manifestUrls, 0, automatic, false);
    }

    /**
     * Fetches manifestUrls[index] and, on any failure, calls itself with index + 1 from the OkHttp
     * callback thread. sawInvalidManifest records whether any reached URL returned unusable
     * content. If the first mirror gives bad JSON and the second is unreachable, the final message
     * is invalidManifest rather than checkFailed.
     */
    private void requestUpdateManifest(
            final List<String> manifestUrls,
            final int index,
            final boolean automatic,
            final boolean sawInvalidManifest
    ) {
        if (index >= manifestUrls.size()) {
            MobileUpdateStrings strings = strings();
            finishCheck(
                    automatic,
                    null,
                    sawInvalidManifest ? strings.invalidManifest() : strings.checkFailed()
            );
            return;
        }
        String manifestUrl = manifestUrls.get(index);
        // no-cache asks any cache on the way for a fresh manifest rather than a stored copy.
        Request request = new Request.Builder()
                .url(manifestUrl)
                .header("Cache-Control", "no-cache")
                .build();
        HTTP_CLIENT.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                // A network failure moves to the next URL without changing the invalid flag.
                requestUpdateManifest(manifestUrls, index + 1, automatic, sawInvalidManifest);
            }

            @Override public void onResponse(Call call, Response response) {
                // Try-with-resources closes the response on every path, including the recursive
                // retries.
                try (response) {
                    ResponseBody body = response.body();
                    // HTTP errors and empty bodies count as unreachable, not as an invalid
                    // manifest.
                    if (!response.isSuccessful() || body == null) {
                        requestUpdateManifest(manifestUrls, index + 1, automatic, sawInvalidManifest);
                        return;
                    }
                    // The first manifest that parses wins, and later mirrors are not asked;
                    // finishCheck treats a null result as up to date.
                    MobileUpdateInfo update = MobileUpdateInfo.fromJson(body.string());
                    finishCheck(automatic, update, "");
                } catch (IOException | JSONException | RuntimeException ignored) {
                    // Read and parse errors mark the manifest invalid and move on to the next URL.
                    requestUpdateManifest(manifestUrls, index + 1, automatic, true);
                }
            }
        });
    }

    private void finishCheck(
            boolean automatic,
            MobileUpdateInfo update,
            String error
    ) {
        // Clearing checkInFlight first means every outcome, early returns included, allows a new
        // check. Results go to whichever manager is active now, which may not be the one that
        // started the check. Automatic checks report only an available update.
        MAIN_HANDLER.post(() -> {
            synchronized (STATE_LOCK) {
                checkInFlight = false;
            }
            MobileUpdateManager manager = activeManager();
            if (!error.isEmpty()) {
                if (!automatic && manager != null) manager.showError(error);
                return;
            }
            if (update == null) {
                if (!automatic && manager != null) manager.showUpToDate();
                return;
            }
            // Rejects a manifest for another package, one that does not support this SDK level, or
            // one whose download URL is not trusted.
            if (!update.matchesPackage(activity.getPackageName())
                    || !update.supportsDevice(Build.VERSION.SDK_INT)
                    || !isTrustedUpdateUrl(update.url)) {
                if (!automatic && manager != null) manager.showError(strings().incompatible());
                return;
            }
            // Not newer than the installed build, so any stale pending offer is dropped.
            if (!update.isNewerThan(MobileUpdateVerifier.installedVersionCode(activity))) {
                synchronized (STATE_LOCK) {
                    pendingUpdate = null;
                }
                if (!automatic && manager != null) manager.showUpToDate();
                return;
            }
            synchronized (STATE_LOCK) {
                // Automatic checks skip a dismissed version without storing it as pending: with 42
                // dismissed, a manifest for 42 shows nothing, while 43 is offered.
                if (automatic && dismissedVersionCode == update.versionCode) return;
                pendingUpdate = update;
            }
            // With no resumed manager the update waits in pendingUpdate until the next onResume.
            if (manager != null) manager.showAvailable(update);
        });
    }

    /**
     * The first callback accepts the offer: it clears the pending update and starts the download.
     * The second dismisses it and records the version so that automatic checks stop offering it.
     */
    private void showAvailable(MobileUpdateInfo update) {
        if (!isUsable() || shownVersionCode == update.versionCode) return;
        shownVersionCode = update.versionCode;
        dismissDialog();
        dialog = MobileUpdateDialog.showAvailable(
                activity,
                themeSupplier.get(),
                strings(),
                update,
                MobileUpdateVerifier.installedVersionName(activity),
                () -> {
                    shownVersionCode = -1L;
                    synchronized (STATE_LOCK) {
                        pendingUpdate = null;
                    }
                    startDownload(update);
                },
                () -> {
                    shownVersionCode = -1L;
                    synchronized (STATE_LOCK) {
                        dismissedVersionCode = update.versionCode;
                        pendingUpdate = null;
                    }
                }
        );
    }

    private void showUpToDate() {
        if (!isUsable()) return;
        dismissDialog();
        dialog = MobileUpdateDialog.showUpToDate(
                activity,
                themeSupplier.get(),
                strings(),
                MobileUpdateVerifier.installedVersionName(activity)
        );
    }

    private void showError(String message) {
        if (!isUsable()) return;
        dismissDialog();
        dialog = MobileUpdateDialog.showError(activity, themeSupplier.get(), strings(), message);
    }

    private void startDownload(MobileUpdateInfo update) {
        // The URL is checked again here, right before it is fetched.
        if (!isUsable() || !isTrustedUpdateUrl(update.url)) {
            showError(strings().invalidManifest());
            return;
        }
        // Cancels any earlier download, then resets the flag that cancelDownload has just set to
        // true.
        cancelDownload();
        downloadCancelled = false;
        File updateDir = new File(activity.getCacheDir(), "updates");
        if (!updateDir.exists() && !updateDir.mkdirs()) {
            showError(strings().downloadFailed());
            return;
        }
        // Bytes go to the .part file and are renamed to .apk only after the stream ends, so the
        // .apk name only ever holds a complete file.
        File partial = new File(updateDir, "LKS_AI_Mobile_" + update.versionCode + ".apk.part");
        File target = new File(updateDir, "LKS_AI_Mobile_" + update.versionCode + ".apk");
        // Removes leftovers from an earlier attempt at the same version.
        deleteQuietly(partial);
        deleteQuietly(target);
        downloadProgress = MobileUpdateDialog.showDownloading(
                activity,
                themeSupplier.get(),
                strings(),
                update.size,
                this::cancelDownload
        );
        dialog = downloadProgress.dialog;
        Request request = new Request.Builder().url(update.url).build();
        downloadCall = HTTP_CLIENT.newCall(request);
        downloadCall.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                if (!downloadCancelled && !call.isCanceled()) {
                    failDownload(strings().downloadFailed(), partial, target);
                }
            }

            @Override public void onResponse(Call call, Response response) {
                try (response) {
                    ResponseBody body = response.body();
                    if (!response.isSuccessful() || body == null) {
                        failDownload(strings().downloadFailed(), partial, target);
                        return;
                    }
                    // contentLength is -1 when unknown, so sizes are only compared when the server
                    // declares one. A declared 10,000,000 against a manifest 9,999,000 fails with
                    // the size error before any byte is written.
                    long declaredSize = body.contentLength();
                    if (declaredSize > 0 && declaredSize != update.size) {
                        failDownload(strings().verificationFailed(MobileUpdateVerifier.FAILURE_SIZE), partial, target);
                        return;
                    }
                    downloadBody(call, body, partial, update.size);
                    // downloadBody returns early when cancelled, leaving a partial file that must
                    // not be renamed.
                    if (downloadCancelled || call.isCanceled()) {
                        deleteQuietly(partial);
                        return;
                    }
                    if (!partial.renameTo(target)) {
                        failDownload(strings().downloadFailed(), partial, target);
                        return;
                    }
                    // The renamed file is checked against the manifest; a non-empty string names
                    // the failure.
                    String verificationError = MobileUpdateVerifier.verify(activity, target, update);
                    if (!verificationError.isEmpty()) {
                        failDownload(strings().verificationFailed(verificationError), partial, target);
                        return;
                    }
                    completeDownload(target, update);
                } catch (IOException | RuntimeException ignored) {
                    // Exceptions after a cancel come from the cancelled call and are not reported.
                    if (!downloadCancelled && !call.isCanceled()) {
                        failDownload(strings().downloadFailed(), partial, target);
                    }
                }
            }
        });
    }

    /**
     * Streams the body in 64 KiB chunks into the given file. Progress is posted at most every 120
     * ms, plus once when downloaded equals expectedSize so the final full bar is shown. A cancel
     * returns without error, and the caller deletes the partial file.
     */
    private void downloadBody(
            Call call,
            ResponseBody body,
            File target,
            long expectedSize
    ) throws IOException {
        byte[] buffer = new byte[65_536];
        long downloaded = 0L;
        long lastProgressAt = 0L;
        try (InputStream stream = body.byteStream(); FileOutputStream output = new FileOutputStream(target)) {
            while (true) {
                int read = stream.read(buffer);
                if (read < 0) break;
                if (downloadCancelled || call.isCanceled()) return;
                if (read == 0) continue;
                output.write(buffer, 0, read);
                downloaded += read;
                long now = System.currentTimeMillis();
                if (now - lastProgressAt >= 120L || downloaded == expectedSize) {
                    lastProgressAt = now;
                    postProgress(downloaded, expectedSize);
                }
            }
            output.flush();
        }
    }

    /**
     * Reads downloadProgress on the main thread; after a cancel or dismiss it is null, so late
     * updates are dropped.
     */
    private void postProgress(long downloaded, long expectedSize) {
        MAIN_HANDLER.post(() -> {
            MobileUpdateDialog.DownloadProgress progress = downloadProgress;
            if (progress != null && !downloadCancelled) progress.update(downloaded, expectedSize);
        });
    }

    /**
     * Shows the ready dialog on the manager active when the post runs; if none is resumed, no
     * ready dialog appears.
     */
    private void completeDownload(File target, MobileUpdateInfo update) {
        MAIN_HANDLER.post(() -> {
            downloadCall = null;
            MobileUpdateManager manager = activeManager();
            if (manager == null) return;
            manager.pendingInstallFile = target;
            manager.pendingInstallUpdate = update;
            manager.dismissDialog();
            manager.dialog = MobileUpdateDialog.showReady(
                    manager.activity,
                    manager.themeSupplier.get(),
                    manager.strings(),
                    update.version,
                    () -> manager.installDownloadedUpdate(target, update)
            );
        });
    }

    /**
     * Deletes both files on the calling thread, then shows the error on the main thread through
     * the active manager.
     */
    private void failDownload(String message, File partial, File target) {
        deleteQuietly(partial);
        deleteQuietly(target);
        MAIN_HANDLER.post(() -> {
            downloadCall = null;
            MobileUpdateManager manager = activeManager();
            if (manager != null) manager.showError(message);
        });
    }

    /**
     * The flag is set first so that callbacks already running see the cancel; clearing
     * downloadProgress stops further progress updates.
     */
    private void cancelDownload() {
        downloadCancelled = true;
        if (downloadCall != null) {
            downloadCall.cancel();
            downloadCall = null;
        }
        downloadProgress = null;
    }

    /**
     * Verifies the file again when the user taps install, because it has sat in the cache since
     * the download. An IOException is reported as an archive failure. Without install permission
     * the file is kept, and a dialog offers to open the permission settings.
     */
    private void installDownloadedUpdate(File target, MobileUpdateInfo update) {
        try {
            String verificationError = MobileUpdateVerifier.verify(activity, target, update);
            if (!verificationError.isEmpty()) {
                showError(strings().verificationFailed(verificationError));
                return;
            }
        } catch (IOException e) {
            showError(strings().verificationFailed(MobileUpdateVerifier.FAILURE_ARCHIVE));
            return;
        }
        if (!canInstallPackages()) {
            pendingInstallFile = target;
            pendingInstallUpdate = update;
            dismissDialog();
            dialog = MobileUpdateDialog.showPermissionRequired(
                    activity,
                    themeSupplier.get(),
                    strings(),
                    this::openInstallPermissionSettings
            );
            return;
        }
        launchInstaller(target, update);
    }

    /**
     * Below Android O, installs from unknown sources are not a per-app permission, so this returns
     * true.
     */
    private boolean canInstallPackages() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || activity.getPackageManager().canRequestPackageInstalls();
    }

    private void openInstallPermissionSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // Tells onResume to retry the install when the user returns from the settings page.
        awaitingInstallPermission = true;
        Intent settings = new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())
        );
        activity.startActivity(settings);
    }

    /**
     * Hands the APK to the installer as a content URI with a read grant. The pending fields are
     * cleared only after startActivity succeeds. On failure the file stays pending, but the retry
     * flag is cleared so onResume does not try again.
     */
    private void launchInstaller(File file, MobileUpdateInfo update) {
        try {
            Uri contentUri = UpdateFileProvider.uriForFile(activity, file);
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(contentUri, "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(install);
            awaitingInstallPermission = false;
            pendingInstallFile = null;
            pendingInstallUpdate = null;
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            awaitingInstallPermission = false;
            showError(strings().installerUnavailable());
        }
    }

    private void dismissDialog() {
        // Also drops downloadProgress so that pending progress posts stop targeting a closed
        // dialog.
        downloadProgress = null;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private boolean isUsable() {
        // Every dialog and toast path checks this, so nothing opens on a paused, finishing or
        // destroyed activity.
        return !destroyed && resumed && !activity.isFinishing() && !activity.isDestroyed();
    }

    private MobileUpdateStrings strings() {
        // Built fresh on each call so that a locale change applies at once.
        return new MobileUpdateStrings(localeSupplier.get());
    }

    private void toast(String message) {
        if (isUsable()) Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    private static MobileUpdateManager activeManager() {
        // Returns the active manager only if it can show UI; otherwise the result is null and
        // callers skip the UI.
        synchronized (STATE_LOCK) {
            MobileUpdateManager manager = activeManager.get();
            return manager != null && manager.isUsable() ? manager : null;
        }
    }

    private static boolean isTrustedUpdateUrl(String value) {
        return MobileServiceEndpoints.isTrustedUpdateUrl(value, false);
    }

    private static void deleteQuietly(File file) {
        if (file.exists()) //noinspection ResultOfMethodCallIgnored
            file.delete();
    }
}
