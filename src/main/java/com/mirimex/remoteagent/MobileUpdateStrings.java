/*
 * Supplies the user-facing text for the app update flow in two languages, choosing between them
 * once at construction. Each method returns English when the locale is EN_US and Chinese
 * otherwise, so every other locale falls back to Chinese. Some messages embed values from the
 * caller, such as version names, byte counts or a verifier failure code. The failure text maps
 * codes from MobileUpdateVerifier to specific wording.
 */
package com.mirimex.remoteagent;

final class MobileUpdateStrings {
    private final boolean english;

    MobileUpdateStrings(MobileStrings.LocaleName localeName) {
        // Only an exact EN_US match selects English; any other LocaleName, including null, selects
        // Chinese.
        english = localeName == MobileStrings.LocaleName.EN_US;
    }

    String sectionTitle() { return english ? "App updates" : "应用更新"; }
    String automaticCheckEnabled() {
        return english ? "Updates are checked automatically when Harbor Remote starts." : "Harbor Remote 启动时将自动检查更新。";
    }
    String currentVersion(String name, long code) {
        // For name "1.4.0" and code 140 this yields "Current version 1.4.0 (140)"; the Chinese
        // form uses full-width parentheses.
        return english ? "Current version " + name + " (" + code + ")" : "当前版本 " + name + "（" + code + "）";
    }
    String checkUpdates() { return english ? "Check for updates" : "检查更新"; }
    String checking() { return english ? "Checking for updates..." : "正在检查更新..."; }
    String updateAvailable(String version) { return english ? "Version " + version + " is available" : "发现新版本 " + version; }
    String versionDetails(String current, MobileUpdateInfo update) {
        // An empty notes string is replaced by the localized placeholder. Notes is dereferenced
        // here, so it must not be null.
        String notes = update.notes.isEmpty() ? noFeatureSummary() : update.notes;
        if (english) {
            return "Current version: " + current + "\nLatest version: " + update.version
                    + "\n\nFeature summary\n" + notes;
        }
        return "当前版本：" + current + "\n最新版本：" + update.version + "\n\n更新说明\n" + notes;
    }
    String noFeatureSummary() { return english ? "No feature summary provided." : "未提供更新说明。"; }
    String later() { return english ? "Later" : "稍后"; }
    String updateNow() { return english ? "Update now" : "立即更新"; }
    String downloading() { return english ? "Downloading update" : "正在下载更新"; }
    String downloadProgress(int percent, String downloaded, String total) {
        // Both branches build the same text. For example, 42, "3.1 MB" and "7.4 MB" give "42%  3.1
        // MB / 7.4 MB", with two spaces after the percent sign.
        return english ? percent + "%  " + downloaded + " / " + total : percent + "%  " + downloaded + " / " + total;
    }
    String cancel() { return english ? "Cancel" : "取消"; }
    String readyTitle() { return english ? "Update ready" : "更新已就绪"; }
    String readyMessage(String version) {
        return english ? "Version " + version + " has been downloaded and verified."
                : "版本 " + version + " 已下载并通过安全校验。";
    }
    String installNow() { return english ? "Install now" : "立即安装"; }
    String upToDateTitle() { return english ? "Harbor Remote is up to date" : "已是最新版本"; }
    String upToDateMessage(String version) {
        return english ? "You are using the latest version, " + version + "."
                : "您当前使用的 " + version + " 已是最新版本。";
    }
    String failedTitle() { return english ? "Update failed" : "更新失败"; }
    String checkFailed() { return english ? "Unable to check for updates. Please try again later." : "无法检查更新，请稍后重试。"; }
    String downloadFailed() { return english ? "Unable to download the update. Please try again later." : "更新下载失败，请稍后重试。"; }
    String incompatible() { return english ? "This update is not compatible with the current device." : "此更新与当前设备不兼容。"; }
    String invalidManifest() { return english ? "The update information returned by the server is invalid." : "服务器返回的更新信息无效。"; }
    String verificationFailed(String code) {
        // English shows the raw failure code in parentheses, such as "checksum", while Chinese
        // maps each code to its own sentence.
        if (english) return "The downloaded APK failed security verification (" + code + ").";
        switch (code) {
            case MobileUpdateVerifier.FAILURE_SIZE: return "下载文件大小与发布信息不一致。";
            case MobileUpdateVerifier.FAILURE_CHECKSUM: return "下载文件 SHA-256 校验失败。";
            case MobileUpdateVerifier.FAILURE_PACKAGE: return "下载 APK 的应用包名不匹配。";
            case MobileUpdateVerifier.FAILURE_VERSION: return "下载 APK 的版本信息不匹配。";
            // Certificate and signature failures share one message. The archive code and any
            // unrecognized code reach the default sentence.
            case MobileUpdateVerifier.FAILURE_CERTIFICATE:
            case MobileUpdateVerifier.FAILURE_SIGNATURE: return "下载 APK 的发布签名不匹配，已拒绝安装。";
            default: return "下载 APK 无法通过安全校验。";
        }
    }
    String permissionTitle() { return english ? "Installation permission required" : "需要安装权限"; }
    String permissionMessage() {
        return english ? "Allow Harbor Remote to install apps from this source, then return to continue."
                : "请允许 Harbor Remote 从此来源安装应用，返回后将继续安装。";
    }
    String openSettings() { return english ? "Open settings" : "打开设置"; }
    String installerUnavailable() { return english ? "No system package installer is available." : "系统中没有可用的 APK 安装器。"; }
    String close() { return english ? "Close" : "关闭"; }
}
