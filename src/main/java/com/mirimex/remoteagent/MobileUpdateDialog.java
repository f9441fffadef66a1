package com.mirimex.remoteagent;

import android.app.Activity;
import android.app.AlertDialog;

/** SKELETON: filled by the update work. */
final class MobileUpdateDialog {
    static final class DownloadProgress {
        final AlertDialog dialog;

        DownloadProgress(AlertDialog dialog) {
            this.dialog = dialog;
        }

        void update(long downloaded, long total) {
        }
    }

    private MobileUpdateDialog() {}

    static AlertDialog showAvailable(Activity activity, MobileTheme theme, MobileUpdateStrings strings,
            MobileUpdateInfo update, String installedVersionName, Runnable updateNow, Runnable later) {
        return null;
    }

    static AlertDialog showUpToDate(Activity activity, MobileTheme theme, MobileUpdateStrings strings,
            String installedVersionName) {
        return null;
    }

    static AlertDialog showError(Activity activity, MobileTheme theme, MobileUpdateStrings strings,
            String message) {
        return null;
    }

    static DownloadProgress showDownloading(Activity activity, MobileTheme theme,
            MobileUpdateStrings strings, long size, Runnable cancel) {
        return new DownloadProgress(null);
    }

    static AlertDialog showReady(Activity activity, MobileTheme theme, MobileUpdateStrings strings,
            String version, Runnable install) {
        return null;
    }

    static AlertDialog showPermissionRequired(Activity activity, MobileTheme theme,
            MobileUpdateStrings strings, Runnable openSettings) {
        return null;
    }
}
