package com.mirimex.remoteagent;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** The login form: broker URL, credentials, remember-password and the connection status. */
final class LoginScreen {
    interface Action {
        void connect();
    }

    private final Activity activity;
    private final Action action;
    private final MobileTheme theme;
    private final MobileStrings strings;
    private EditText brokerUrlInput;
    private EditText usernameInput;
    private EditText passwordInput;
    private CheckBox rememberPasswordInput;
    private Button connectButton;
    private TextView statusView;

    LoginScreen(Activity activity, Action action, MobileTheme theme, MobileStrings strings) {
        this.activity = activity;
        this.action = action;
        this.theme = theme;
        this.strings = strings;
    }

    View createView(String brokerUrl, String username, String password, boolean rememberPassword,
                    String connectionState) {
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(24), dp(32), dp(24), dp(24));

        ImageView icon = MobileBrandIcon.create(activity);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(72), dp(72));
        iconParams.gravity = Gravity.CENTER_HORIZONTAL;
        form.addView(icon, iconParams);

        TextView title = text(strings.appTitle(), 24, theme.text);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setPadding(0, dp(12), 0, dp(4));
        form.addView(title);
        TextView subtitle = text(strings.loginSubtitle(), 14, theme.muted);
        subtitle.setGravity(Gravity.CENTER_HORIZONTAL);
        subtitle.setPadding(0, 0, 0, dp(20));
        form.addView(subtitle);

        brokerUrlInput = field(form, strings.brokerUrl(), brokerUrl,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        usernameInput = field(form, strings.username(), username, InputType.TYPE_CLASS_TEXT);
        passwordInput = field(form, strings.password(), password,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        rememberPasswordInput = new CheckBox(activity);
        rememberPasswordInput.setText(strings.rememberPassword());
        rememberPasswordInput.setTextColor(theme.text);
        rememberPasswordInput.setButtonTintList(ColorStateList.valueOf(theme.primary));
        rememberPasswordInput.setChecked(rememberPassword);
        form.addView(rememberPasswordInput);

        connectButton = new Button(activity);
        connectButton.setText(strings.connect());
        connectButton.setAllCaps(false);
        connectButton.setTextColor(0xFFFFFFFF);
        connectButton.setBackground(rounded(theme.primary));
        connectButton.setOnClickListener(view -> action.connect());
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
        buttonParams.topMargin = dp(12);
        form.addView(connectButton, buttonParams);

        statusView = text("", 14, theme.muted);
        statusView.setGravity(Gravity.CENTER);
        statusView.setPadding(dp(12), dp(8), dp(12), dp(8));
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = dp(16);
        form.addView(statusView, statusParams);
        setStatus(connectionState);

        ScrollView root = new ScrollView(activity);
        root.setFillViewport(true);
        root.setBackgroundColor(theme.background);
        root.addView(form);
        MobileWindowStyle.applyInsets(root);
        return root;
    }

    String brokerUrl() { return brokerUrlInput == null ? "" : brokerUrlInput.getText().toString().trim(); }

    String username() { return usernameInput == null ? "" : usernameInput.getText().toString(); }

    String password() { return passwordInput == null ? "" : passwordInput.getText().toString(); }

    boolean rememberPassword() { return rememberPasswordInput != null && rememberPasswordInput.isChecked(); }

    void setConnectEnabled(boolean enabled) {
        if (connectButton == null) return;
        connectButton.setEnabled(enabled);
        connectButton.setAlpha(enabled ? 1f : 0.5f);
    }

    void setStatus(String state) {
        if (statusView == null) return;
        statusView.setText(strings.connectionState(state));
        statusView.setTextColor(MobileFormatters.connectionColor(theme, state));
        statusView.setBackground(rounded(MobileFormatters.connectionBackground(theme, state)));
    }

    private EditText field(LinearLayout form, String label, String value, int inputType) {
        form.addView(text(label, 13, theme.muted));
        EditText input = new EditText(activity);
        input.setHint(label);
        input.setSingleLine(true);
        input.setInputType(inputType);
        input.setText(value);
        input.setTextColor(theme.text);
        input.setHintTextColor(theme.muted);
        input.setPadding(dp(12), dp(10), dp(12), dp(10));
        GradientDrawable background = rounded(theme.card);
        background.setStroke(dp(1), theme.border);
        input.setBackground(background);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(4);
        params.bottomMargin = dp(12);
        form.addView(input, params);
        return input;
    }

    private TextView text(String value, int sizeSp, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        return view;
    }

    private GradientDrawable rounded(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(10));
        return drawable;
    }

    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
