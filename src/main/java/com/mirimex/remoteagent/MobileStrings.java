package com.mirimex.remoteagent;

/**
 * The texts of every screen, by locale. EN_US gets English; ZH_CN, the default, gets Chinese.
 */
final class MobileStrings {
    enum LocaleName {
        ZH_CN("zh-CN"),
        EN_US("en-US");

        final String preferenceValue;

        LocaleName(String preferenceValue) {
            this.preferenceValue = preferenceValue;
        }

        /** An unknown or null value falls back to ZH_CN. */
        static LocaleName fromPreference(String value) {
            for (LocaleName name : values()) {
                if (name.preferenceValue.equals(value)) return name;
            }
            return ZH_CN;
        }
    }

    private final boolean english;

    MobileStrings(LocaleName localeName) {
        english = localeName == LocaleName.EN_US;
    }

    // Login screen
    String appTitle() { return english ? "LKS AI Remote" : "LKS AI 远程"; }
    String loginSubtitle() { return english ? "Sign in to reach your desktop agents." : "登录以连接桌面端智能体。"; }
    String brokerUrl() { return english ? "Broker URL" : "服务地址"; }
    String username() { return english ? "Username" : "用户名"; }
    String password() { return english ? "Password" : "密码"; }
    String rememberPassword() { return english ? "Remember password" : "记住密码"; }
    String connect() { return english ? "Connect" : "连接"; }

    /** The text of every connection state MainActivity sets; an unknown state is shown as it is. */
    String connectionState(String state) {
        if (state == null) return "";
        switch (state) {
            case "connecting": return english ? "Connecting..." : "正在连接...";
            case "authenticating": return english ? "Signing in..." : "正在登录...";
            case "logged_in": return english ? "Connected" : "已连接";
            case "missing_broker": return english ? "Enter the broker URL" : "请输入服务地址";
            case "invalid_broker": return english ? "The broker URL is not valid" : "服务地址无效";
            case "connection_failed": return english ? "Unable to reach the broker" : "无法连接到服务";
            case "auth_failed": return english ? "Wrong username or password" : "用户名或密码错误";
            case "server_error": return english ? "The broker reported an error" : "服务返回错误";
            case "maintenance": return english ? "Service maintenance, reconnecting..." : "服务维护中，正在重连...";
            case "disconnected": return english ? "Disconnected" : "已断开连接";
            case "not_connected": return english ? "Not connected" : "未连接";
            default: return state;
        }
    }

    // Messages, shared by the workspace conversation and local chat
    String copy() { return english ? "Copy" : "复制"; }
    String delete() { return english ? "Delete" : "删除"; }
    String copied() { return english ? "Copied" : "已复制"; }
    String deleteMessageConfirmation() { return english ? "Delete this message?" : "删除这条消息？"; }
    String you() { return english ? "You" : "我"; }

    // Local chat
    String localChat() { return english ? "Local chat" : "本地对话"; }
    String localChatEmpty() { return english ? "Notes you type here stay on this phone." : "在这里输入的内容只保存在本机。"; }
    String messageHint() { return english ? "Type a message" : "输入消息"; }
    String send() { return english ? "Send" : "发送"; }
    String back() { return english ? "Back" : "返回"; }

    // Workspace screen
    LocaleName localeName() { return english ? LocaleName.EN_US : LocaleName.ZH_CN; }
    String workspaces() { return english ? "Workspaces" : "工作区"; }
    String openDrawer() { return english ? "Open workspaces" : "打开工作区列表"; }
    String closeDrawer() { return english ? "Close workspaces" : "关闭工作区列表"; }
    String currentWorkspace() { return english ? "current" : "当前"; }
    String newSession() { return english ? "New session" : "新建会话"; }
    String refresh() { return english ? "Refresh" : "刷新"; }
    String settings() { return english ? "Settings" : "设置"; }
    String commandHint() { return english ? "Type a command for the desktop" : "输入发给桌面端的指令"; }
    String stop() { return english ? "Stop" : "停止"; }
    String preparingWorkspace(String label) { return english ? "Preparing workspace " + label + "..." : "正在准备工作区 " + label + "..."; }

    /** A session's title: the localized one when titleKey names it, else the title as given. */
    String sessionTitle(SessionItem session) {
        if ("current".equals(session.titleKey)) return english ? "Current session" : "当前会话";
        if ("desktop".equals(session.titleKey)) return english ? "Desktop session" : "桌面会话";
        if ("new".equals(session.titleKey)) return english ? "New session" : "新会话";
        return session.title;
    }

    /** The text of every message body key MainActivity sets; an unknown key is shown as it is. */
    String messageBody(String key, String argument) {
        switch (key) {
            case "sent_to_workspace": return english ? "Sent to " + argument : "已发送到 " + argument;
            case "connected_to_workspace": return english ? "Connected to " + argument : "已连接到 " + argument;
            case "desktop_session_empty": return english ? "This session has no messages yet." : "这个会话还没有消息。";
            case "new_session_created": return english ? "New session created. Type a command to start." : "已新建会话，输入指令开始。";
            case "desktop_waiting": return english ? "Waiting for the desktop..." : "正在等待桌面端...";
            case "desktop_running": return english ? "The desktop is working on it..." : "桌面端正在处理...";
            case "desktop_cancelling": return english ? "Stopping..." : "正在停止...";
            case "desktop_cancelled": return english ? "Stopped." : "已停止。";
            case "desktop_completed": return english ? "Done." : "已完成。";
            case "desktop_failed": return english ? "The command failed." : "指令执行失败。";
            default: return key;
        }
    }

    // Settings panel
    String eventLog() { return english ? "Event log" : "事件日志"; }
    String theme() { return english ? "Theme" : "主题"; }
    String themeName(MobileTheme.Name name) {
        if (name == MobileTheme.Name.MIDNIGHT) return english ? "Midnight" : "午夜";
        return english ? "Classic" : "经典";
    }
    String language() { return english ? "Language" : "语言"; }
    /** Each language is named in itself, so it can be found whatever the current locale. */
    String languageName(LocaleName name) { return name == LocaleName.EN_US ? "English" : "中文"; }
    String logout() { return english ? "Log out" : "退出登录"; }
    String modelSettings() { return english ? "Model settings" : "模型设置"; }
    String provider() { return english ? "Provider" : "服务商"; }
    String model() { return english ? "Model" : "模型"; }
    String baseUrl() { return english ? "Base URL" : "接口地址"; }
    String apiKey() { return english ? "API key" : "API 密钥"; }
    String apiKeySet() { return english ? "API key set" : "已设置 API 密钥"; }
    String apiKeyNotSet() { return english ? "API key not set" : "未设置 API 密钥"; }
    String save() { return english ? "Save" : "保存"; }
    String loading() { return english ? "Loading..." : "加载中..."; }
    /** The coordinator's own notices by key; a broker's error text is shown as it is. */
    String modelNotice(String notice) {
        if ("saved".equals(notice)) return english ? "Model settings saved" : "模型设置已保存";
        if ("not_connected".equals(notice)) return english ? "Not connected" : "未连接";
        return notice;
    }
}
