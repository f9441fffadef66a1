package com.mirimex.remoteagent;

import android.graphics.Color;

/** Colour set of one theme. Screens read the fields directly; nothing here changes after creation. */
final class MobileTheme {
    enum Name {
        CLASSIC("classic"),
        MIDNIGHT("midnight");

        final String preferenceValue;

        Name(String preferenceValue) {
            this.preferenceValue = preferenceValue;
        }

        /** An unknown or null value falls back to CLASSIC. */
        static Name fromPreference(String value) {
            for (Name name : values()) {
                if (name.preferenceValue.equals(value)) return name;
            }
            return CLASSIC;
        }
    }

    final boolean dark;
    final int background;
    final int card;
    final int text;
    final int muted;
    final int primary;
    final int secondary;
    final int border;
    final int danger;
    final int success;

    private MobileTheme(boolean dark, int background, int card, int text, int muted, int primary,
                        int secondary, int border, int danger, int success) {
        this.dark = dark;
        this.background = background;
        this.card = card;
        this.text = text;
        this.muted = muted;
        this.primary = primary;
        this.secondary = secondary;
        this.border = border;
        this.danger = danger;
        this.success = success;
    }

    static MobileTheme forName(Name name) {
        if (name == Name.MIDNIGHT) {
            return new MobileTheme(true, 0xFF0F172A, 0xFF1E293B, 0xFFF1F5F9, 0xFF94A3B8,
                    0xFF60A5FA, 0xFF334155, 0xFF475569, 0xFFF87171, 0xFF4ADE80);
        }
        return new MobileTheme(false, 0xFFF5F7FB, 0xFFFFFFFF, 0xFF111827, 0xFF6B7280,
                0xFF2563EB, 0xFFE5E7EB, 0xFFD1D5DB, 0xFFDC2626, 0xFF16A34A);
    }

    /** The danger colour faded over the card, for status chips behind danger text. */
    int dangerBackground() {
        return tint(danger);
    }

    int successBackground() {
        return tint(success);
    }

    private int tint(int color) {
        return Color.argb(dark ? 64 : 36, Color.red(color), Color.green(color), Color.blue(color));
    }
}
