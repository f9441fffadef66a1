/*
 * Classifies command status strings and derives the text shown for commands and assistant
 * messages. Every check is an exact, case-sensitive string comparison, so a null or unknown status
 * fails every predicate.
 */
package com.mirimex.remoteagent;

import org.json.JSONArray;
import org.json.JSONObject;

final class MobileMessagePresentation {
  private MobileMessagePresentation() {}

  /**
   * Statuses in which a reply is still pending; this set includes every active status below.
   */
  static boolean isWaitingStatus(String status) {
    return "preparing".equals(status)
        || "queued".equals(status)
        || "sent".equals(status)
        || "accepted".equals(status)
        || "running".equals(status)
        || "cancelling".equals(status)
        || "streaming".equals(status)
        || "steering".equals(status);
  }

  static boolean isActiveCommandStatus(String status) {
    return "preparing".equals(status) || "running".equals(status) || "cancelling".equals(status);
  }

  static boolean isTerminalCommandStatus(String status) {
    return "completed".equals(status)
        || "done".equals(status)
        || "failed".equals(status)
        || "error".equals(status)
        || "rejected".equals(status)
        || "cancelled".equals(status);
  }

  /**
   * Turns newlines into spaces, trims, and cuts the text to 22 characters plus an ellipsis, so a
   * 30-character command becomes a 25-character title.
   */
  static String titleFromCommand(String command) {
    String normalized = command.replace('\n', ' ').trim();
    return normalized.length() > 22 ? normalized.substring(0, 22) + "..." : normalized;
  }

  /**
   * Five statuses pass through unchanged. Any other status, including null, becomes empty or
   * synced depending on whether the message array has entries.
   */
  static String sessionStatusLabel(String commandStatus, JSONArray messages) {
    if ("empty".equals(commandStatus)
        || "running".equals(commandStatus)
        || "failed".equals(commandStatus)
        || "completed".equals(commandStatus)
        || "cancelled".equals(commandStatus)) return commandStatus;
    return messages == null || messages.length() == 0 ? "empty" : "synced";
  }

  /**
   * Takes the first non-blank value of avatarLabel, model and modelId, trimmed, and falls back to
   * AI when all are missing or blank.
   */
  static String assistantAvatarLabel(JSONObject message) {
    String avatarLabel = message.optString("avatarLabel", "").trim();
    if (!avatarLabel.isEmpty()) return avatarLabel;
    String model = message.optString("model", "").trim();
    if (!model.isEmpty()) return model;
    String modelId = message.optString("modelId", "").trim();
    return modelId.isEmpty() ? "AI" : modelId;
  }

  /**
   * Returns a body key only for a generic detail; a specific detail gives null so the caller can
   * show it as written. Waiting statuses such as streaming have no key and also give null.
   */
  static String commandStatusBodyKey(String status, String detail) {
    if (!isGenericCommandDetail(detail)) return null;
    if ("sent".equals(status) || "queued".equals(status)) return "desktop_waiting";
    if ("accepted".equals(status) || "running".equals(status)) return "desktop_running";
    if ("cancelling".equals(status)) return "desktop_cancelling";
    if ("cancelled".equals(status)) return "desktop_cancelled";
    if ("completed".equals(status) || "done".equals(status)) return "desktop_completed";
    if ("failed".equals(status) || "error".equals(status) || "rejected".equals(status)) {
      return "desktop_failed";
    }
    return null;
  }

  static String commandStatusBody(String status, String detail) {
    // A blank detail becomes the word Command plus the status, for example Command queued.
    return detail == null || detail.trim().isEmpty() ? "Command " + status : detail;
  }

  static boolean isCommandProgressMessage(MessageItem message) {
    return !message.user && isWaitingStatus(message.meta);
  }

  private static boolean isGenericCommandDetail(String detail) {
    return detail == null
        || detail.trim().isEmpty()
        || "Command sent to PC".equals(detail)
        || "Command accepted".equals(detail)
        || "Command cancellation requested".equals(detail)
        || "Command cancelled".equals(detail);
  }
}
