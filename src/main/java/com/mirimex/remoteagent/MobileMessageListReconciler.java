/*
 * Keeps the children of a LinearLayout in step with a list of messages while reusing existing row
 * views. Each row is tagged with its message anchor key and stored in renderedRows with the render
 * key it was built for. A row is rebuilt through the RowFactory only when that render key changes.
 * A new session id discards every row first, and clear() makes the next reconcile rebuild from
 * scratch.
 */
package com.mirimex.remoteagent;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class MobileMessageListReconciler {
  interface RowFactory {
    View create(MessageItem item);
  }

  private final LinearLayout messageListView;
  /**
   * Keyed by view identity, so each row view maps to its render key regardless of any equals
   * override.
   */
  private final Map<View, String> renderedRows = new IdentityHashMap<>();
  private String renderedSessionId;

  MobileMessageListReconciler(LinearLayout messageListView) {
    this.messageListView = messageListView;
  }

  void reconcile(
      String sessionId,
      List<MessageItem> messages,
      int localRenderVersion,
      RowFactory factory) {
    if (!Objects.equals(renderedSessionId, sessionId)) {
      clearRows();
      renderedSessionId = sessionId;
    }

    for (int index = 0; index < messages.size(); index++) {
      MessageItem message = messages.get(index);
      String messageKey = MobileConversationRenderState.messageAnchorKey(message, index);
      String renderKey =
          MobileConversationRenderState.messageRenderKey(message, localRenderVersion);
      View child =
          index < messageListView.getChildCount() ? messageListView.getChildAt(index) : null;

      // The row already at this position belongs to this message, so it is rebuilt in place only
      // if its render key differs.
      if (hasAnchorKey(child, messageKey)) {
        if (!renderKey.equals(renderedRows.get(child))) {
          replaceRow(index, message, messageKey, renderKey, factory);
        }
        continue;
      }

      // Move an existing row for this message up to its new position instead of rebuilding it.
      int existingIndex = findRow(messageKey, index + 1);
      // The search starts after index, because the rows at lower positions already match earlier
      // messages.
      if (existingIndex >= 0) {
        View existing = messageListView.getChildAt(existingIndex);
        ViewGroup.LayoutParams params = existing.getLayoutParams();
        messageListView.removeViewAt(existingIndex);
        // Keeping the row's own layout params preserves its sizing; after the move, replaceRow
        // rebuilds it at index if it is stale.
        messageListView.addView(
            existing, index, params != null ? params : rowLayoutParams());
        if (!renderKey.equals(renderedRows.get(existing))) {
          replaceRow(index, message, messageKey, renderKey, factory);
        }
        continue;
      }

      // No row carries this key, so a new one is inserted here and any unmatched rows shift down.
      addRow(index, message, messageKey, renderKey, factory);
    }

    // Unmatched rows end up at the tail and are trimmed here. With rows A, B, C and messages A, C:
    // A matches, C moves up from 2 to 1 giving A, C, B, and then B is removed.
    while (messageListView.getChildCount() > messages.size()) {
      int removeIndex = messageListView.getChildCount() - 1;
      View removed = messageListView.getChildAt(removeIndex);
      renderedRows.remove(removed);
      messageListView.removeViewAt(removeIndex);
    }
  }

  void clear() {
    clearRows();
    renderedSessionId = null;
  }

  private void addRow(
      int index,
      MessageItem message,
      String messageKey,
      String renderKey,
      RowFactory factory) {
    View row = factory.create(message);
    row.setTag(messageKey);
    renderedRows.put(row, renderKey);
    messageListView.addView(row, index, rowLayoutParams());
  }

  private void replaceRow(
      int index,
      MessageItem message,
      String messageKey,
      String renderKey,
      RowFactory factory) {
    View existing = messageListView.getChildAt(index);
    renderedRows.remove(existing);
    messageListView.removeViewAt(index);
    addRow(index, message, messageKey, renderKey, factory);
  }

  private int findRow(String messageKey, int start) {
    for (int index = start; index < messageListView.getChildCount(); index++) {
      if (hasAnchorKey(messageListView.getChildAt(index), messageKey)) return index;
    }
    return -1;
  }

  private boolean hasAnchorKey(View child, String messageKey) {
    return child != null && messageKey.equals(child.getTag());
  }

  private void clearRows() {
    renderedRows.clear();
    messageListView.removeAllViews();
  }

  private LinearLayout.LayoutParams rowLayoutParams() {
    return new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
  }
}
