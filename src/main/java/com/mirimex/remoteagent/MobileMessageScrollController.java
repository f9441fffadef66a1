/*
 * Keeps a ScrollView's position across re-renders of its message list. The view is either pinned
 * to the bottom or anchored to the first visible tagged row plus its offset, with the raw scroll
 * value as a fallback. Callers take a Snapshot with captureBeforeRender() before changing the rows
 * and pass it to restoreAfterRender() afterwards. Restores are posted to the view's message queue,
 * and a generation counter lets only the latest posted one run. The scroll and touch listeners
 * record the user's own position, and content layout changes re-apply it, except while a render
 * restore or a programmatic scroll is in progress.
 */
package com.mirimex.remoteagent;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

final class MobileMessageScrollController {
  static final class Snapshot {
    final boolean followBottom;
    final String anchorKey;
    final int anchorOffset;
    final int fallbackScrollY;

    private Snapshot(
        boolean followBottom, String anchorKey, int anchorOffset, int fallbackScrollY) {
      this.followBottom = followBottom;
      this.anchorKey = anchorKey;
      this.anchorOffset = anchorOffset;
      this.fallbackScrollY = fallbackScrollY;
    }
  }

  private static final class Anchor {
    final String key;
    final int offset;

    private Anchor(String key, int offset) {
      this.key = key;
      this.offset = offset;
    }
  }

  private final ScrollView scrollView;
  private final LinearLayout contentView;
  /**
   * Slack in pixels passed to the near-bottom check.
   */
  private final int bottomThresholdPixels;

  private boolean followBottom = true;
  private String anchorKey = "";
  private int anchorOffset;
  private int fallbackScrollY;
  private boolean userTouching;
  private boolean adjustingScroll;
  /**
   * Set from capture until the posted restore runs, so scrolls and touches during a render cannot
   * overwrite the snapshot.
   */
  private boolean renderRestorePending;
  private long adjustmentGeneration;

  MobileMessageScrollController(
      ScrollView scrollView, LinearLayout contentView, int bottomThresholdPixels) {
    this.scrollView = scrollView;
    this.contentView = contentView;
    this.bottomThresholdPixels = bottomThresholdPixels;
    attachListeners();
  }

  Snapshot captureBeforeRender() {
    renderRestorePending = true;
    cancelPendingAdjustment();
    // Once the view is following the bottom, the snapshot keeps following even if the content has
    // already grown past the threshold.
    boolean nearBottom = followBottom || isNearBottom();
    Anchor anchor = nearBottom ? null : captureAnchor();
    return new Snapshot(
        nearBottom,
        anchor == null ? "" : anchor.key,
        anchor == null ? 0 : anchor.offset,
        scrollView.getScrollY());
  }

  void restoreAfterRender(Snapshot snapshot) {
    followBottom = snapshot.followBottom;
    anchorKey = snapshot.anchorKey;
    anchorOffset = snapshot.anchorOffset;
    fallbackScrollY = snapshot.fallbackScrollY;
    scheduleAdjustment();
  }

  void scrollToBottom() {
    followBottom = true;
    anchorKey = "";
    anchorOffset = 0;
    fallbackScrollY = 0;
    scheduleAdjustment();
  }

  private void attachListeners() {
    scrollView.setOnScrollChangeListener(
        (view, scrollX, scrollY, oldScrollX, oldScrollY) -> {
          // Programmatic scrolls and scrolls caused by a pending render are not user input, so
          // they must not replace the recorded position.
          if (adjustingScroll || renderRestorePending) return;
          cancelPendingAdjustment();
          recordVisiblePosition(scrollY);
        });

    scrollView.setOnTouchListener(
        (view, event) -> {
          switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
              userTouching = true;
              if (!renderRestorePending) cancelPendingAdjustment();
              break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
              userTouching = false;
              if (!renderRestorePending) recordVisiblePosition(scrollView.getScrollY());
              break;
            default:
              break;
          }
          return false;
        });

    contentView.addOnLayoutChangeListener(
        (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
          // A change in the content's height or position re-applies the stored position, but not
          // while a finger is down, so the user's drag is not fought.
          if (!userTouching && (bottom != oldBottom || top != oldTop)) {
            scheduleAdjustment();
          }
        });
  }

  private void scheduleAdjustment() {
    // Only the most recently scheduled adjustment runs; older posted ones see a stale generation.
    long generation = ++adjustmentGeneration;
    scrollView.post(
        () -> {
          if (generation != adjustmentGeneration) return;
          adjustingScroll = true;
          if (followBottom) {
            // Content shorter than the viewport gives a negative difference, which is clamped to
            // 0.
            int maxScrollY =
                Math.max(0, contentView.getHeight() - scrollView.getHeight());
            scrollView.scrollTo(0, maxScrollY);
          } else {
            restoreAnchor();
          }
          adjustingScroll = false;
          // The pending flag is cleared only in a run that passed the generation check, which
          // turns user position recording back on.
          renderRestorePending = false;
        });
  }

  private void restoreAnchor() {
    View anchor = findAnchorView(anchorKey);
    // Example: an anchor offset of -80 means the row started 80px above the viewport. If its top
    // is now at 620, scrollY becomes 700 and the same slice stays visible. If the anchor has
    // vanished, the old scroll value is used instead.
    int targetScrollY = anchor == null ? fallbackScrollY : anchor.getTop() - anchorOffset;
    scrollView.scrollTo(0, Math.max(0, targetScrollY));
  }

  private void recordVisiblePosition(int scrollY) {
    followBottom = isNearBottom();
    if (followBottom) {
      anchorKey = "";
      return;
    }
    // If no tagged row is visible the previous anchor is kept, and only the fallback scroll value
    // is updated.
    Anchor anchor = captureAnchor();
    if (anchor != null) {
      anchorKey = anchor.key;
      anchorOffset = anchor.offset;
    }
    fallbackScrollY = scrollY;
  }

  private Anchor captureAnchor() {
    int viewportTop = scrollView.getScrollY();
    for (int index = 0; index < contentView.getChildCount(); index++) {
      View child = contentView.getChildAt(index);
      // Rows entirely above the viewport are skipped. The first partly visible tagged row wins,
      // with a negative offset when its top is hidden.
      if (child.getBottom() <= viewportTop) continue;
      Object tag = child.getTag();
      if (tag instanceof String && !((String) tag).isEmpty()) {
        return new Anchor((String) tag, child.getTop() - viewportTop);
      }
    }
    return null;
  }

  private View findAnchorView(String targetKey) {
    if (targetKey == null || targetKey.isEmpty()) return null;
    for (int index = 0; index < contentView.getChildCount(); index++) {
      View child = contentView.getChildAt(index);
      if (targetKey.equals(child.getTag())) return child;
    }
    return null;
  }

  private boolean isNearBottom() {
    return MobileConversationRenderState.isNearBottom(
        scrollView.getScrollY(),
        scrollView.getHeight(),
        contentView.getHeight(),
        bottomThresholdPixels);
  }

  private void cancelPendingAdjustment() {
    // Bumping the generation makes any adjustment already posted return without scrolling.
    adjustmentGeneration++;
  }
}
