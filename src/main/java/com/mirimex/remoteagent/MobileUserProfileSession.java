package com.mirimex.remoteagent;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Process-local avatar state with change listeners. */
final class MobileUserProfileSession {
    interface Listener {
        void onAvatarChanged(String avatarDataUrl);
    }

    /**
     * Insertion-ordered set: callbacks follow registration order, and adding the same listener
     * twice has no effect.
     */
    private static final Set<Listener> LISTENERS = new LinkedHashSet<>();
    private static String avatarDataUrl = "";

    private MobileUserProfileSession() {
    }

    /** Returns the current avatar data URL, or an empty string when none is set. */
    static synchronized String avatarDataUrl() {
        return avatarDataUrl;
    }

    /** Returns whether the avatar value changed. Callback order is deterministic. */
    static boolean updateAvatar(String nextAvatarDataUrl) {
        // Null and whitespace-only input both become empty, so clearing twice notifies only once.
        final String normalized = nextAvatarDataUrl == null ? "" : nextAvatarDataUrl.trim();
        final List<Listener> snapshot;
        synchronized (MobileUserProfileSession.class) {
            if (normalized.equals(avatarDataUrl)) return false;
            avatarDataUrl = normalized;
            // Listeners run on a copy outside the lock, so they may add or remove listeners. A
            // listener added during dispatch misses this change.
            snapshot = new ArrayList<>(LISTENERS);
        }
        for (Listener listener : snapshot) listener.onAvatarChanged(normalized);
        return true;
    }

    /** Resets the avatar to empty and notifies listeners if it changed. */
    static void clear() {
        updateAvatar("");
    }

    static synchronized void addListener(Listener listener) {
        LISTENERS.add(listener);
    }

    static synchronized void removeListener(Listener listener) {
        LISTENERS.remove(listener);
    }
}
