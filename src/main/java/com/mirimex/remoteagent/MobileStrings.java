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
}
