/*
 * Decides whether a conversation needs redrawing by building a string key from a version number
 * and every displayed field of a session's messages, then comparing it with the last key rendered.
 * Static helpers also test for a near-bottom scroll and build per-message anchor and render keys.
 */
package com.mirimex.remoteagent;

final class MobileConversationRenderState {
    private String renderedKey;

    boolean shouldRender(SessionItem session, int version) {
        String key = renderKey(session, version);
        // An unchanged key means nothing visible changed; only a new key is stored and reported as
        // needing a render.
        if (key.equals(renderedKey)) {
            return false;
        }
        renderedKey = key;
        return true;
    }

    static boolean isNearBottom(int scrollY, int viewportHeight, int contentHeight, int thresholdPixels) {
        int maximumScroll = Math.max(0, contentHeight - viewportHeight);
        // E.g. content 1000, viewport 400, scroll 550, threshold 60: max scroll 600, distance left
        // 50, so near bottom. Negative scroll or threshold counts as 0.
        return maximumScroll - Math.max(0, scrollY) <= Math.max(0, thresholdPixels);
    }

    static String messageAnchorKey(MessageItem message, int index) {
        return message != null && message.id != null && !message.id.isEmpty()
            ? "id:" + message.id
            : "index:" + index;
    }

    static String renderKey(SessionItem session, int version) {
        StringBuilder key = new StringBuilder();
        key.append(version).append('|');
        if (session == null) {
            return key.append("none").toString();
        }
        appendValue(key, session.id);
        key.append(session.messages.size()).append('|');
        for (MessageItem message : session.messages) {
            appendMessagePresentation(key, message);
        }
        return key.toString();
    }

    static String messageRenderKey(MessageItem message, int index) {
        StringBuilder key = new StringBuilder();
        // User messages carry their index in the key; all others use 0, so their key depends only
        // on content.
        key.append(message.user ? index : 0).append('|');
        appendMessagePresentation(key, message);
        return key.toString();
    }

    private static void appendMessagePresentation(StringBuilder key, MessageItem message) {
        appendValue(key, message.id);
        appendValue(key, message.author);
        appendValue(key, message.body);
        appendValue(key, message.bodyKey);
        appendValue(key, message.bodyArgument);
        appendValue(key, message.meta);
        key.append(message.user ? '1' : '0').append(message.error ? '1' : '0');
        appendValue(key, message.avatarLabel);
    }

    private static void appendValue(StringBuilder key, String value) {
        String actual = value == null ? "" : value;
        // The length prefix keeps keys unambiguous: "a|" then "b" encodes as 2:a||1:b| but "a"
        // then "|b" as 1:a|2:|b|.
        key.append(actual.length()).append(':').append(actual).append('|');
    }
}
