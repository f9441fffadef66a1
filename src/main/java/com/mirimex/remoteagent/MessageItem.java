/*
 * Immutable value holding one chat message for display: author, body text or a body key with one
 * argument, meta text, whether it is from the user or an error, and an avatar label. The shorter
 * constructors all delegate to the full one, passing an empty id and null key fields where they
 * omit them.
 */
package com.mirimex.remoteagent;

final class MessageItem {
    final String id;
    final String author;
    final String body;
    final String bodyKey;
    final String bodyArgument;
    final String meta;
    final boolean user;
    final boolean error;
    final String avatarLabel;

    MessageItem(String author, String body, String meta, boolean user, boolean error, String avatarLabel) {
        this("", author, body, null, null, meta, user, error, avatarLabel);
    }

    MessageItem(String id, String author, String body, String meta, boolean user, boolean error, String avatarLabel) {
        this(id, author, body, null, null, meta, user, error, avatarLabel);
    }

    MessageItem(
        String author,
        String body,
        String bodyKey,
        String bodyArgument,
        String meta,
        boolean user,
        boolean error,
        String avatarLabel
    ) {
        this("", author, body, bodyKey, bodyArgument, meta, user, error, avatarLabel);
    }

    MessageItem(
        String id,
        String author,
        String body,
        String bodyKey,
        String bodyArgument,
        String meta,
        boolean user,
        boolean error,
        String avatarLabel
    ) {
        // A null id becomes the empty string, so id is never null; every other field is stored as
        // given, nulls included.
        this.id = id == null ? "" : id;
        this.author = author;
        this.body = body;
        this.bodyKey = bodyKey;
        this.bodyArgument = bodyArgument;
        this.meta = meta;
        this.user = user;
        this.error = error;
        this.avatarLabel = avatarLabel;
    }
}
