/*
 * Builds the logged-in screen in code and refreshes it from the state passed into render().
 * createView must run first. It creates the header, two scroll views (messages and settings) that
 * take turns filling the middle, the command bar, a scrim and a swipeable drawer, and keeps the
 * views that render later updates. render receives all state as arguments on every call. It works
 * out the selected workspace and session, and rebuilds the drawer list and the message list only
 * when their render-state helpers report a change. User input leaves only through the Actions
 * callbacks; the screen keeps just enough to spot changes, such as the avatar version and the
 * workspace the model settings were last shown for.
 */
package com.mirimex.remoteagent;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * The screen after login: a header, the selected session's conversation or the settings panel,
 * the command box, and a drawer with the workspaces and their sessions. MainActivity owns all
 * state; render() only shows it.
 */
final class WorkspaceScreen {
    /**
     * Each click handler built here calls one of these; the screen never changes any of the state
     * it is given.
     */
    interface Actions {
        void refreshWorkspaces();
        void toggleSettings();
        void createSession();
        void openLocalChat();
        void checkForUpdates();
        void requestModelConfig(String workspaceId);
        void updateModelConfig(String workspaceId, String providerId, String model, String baseURL, String apiKey);
        void selectWorkspace(int index);
        void selectSession(String sessionId);
        void sendCommand();
        void stopCommand();
        void deleteMessage(String sessionId, String messageId);
        void logout();
        void changeTheme(MobileTheme.Name nextTheme);
        void changeLocale(MobileStrings.LocaleName nextLocale);
    }

    private final Activity activity;
    private final Actions actions;
    private final MobileTheme theme;
    private final MobileStrings strings;
    /**
     * These persist across renders and decide whether the drawer list and the message list must be
     * rebuilt, so they must live as long as the views they guard.
     */
    private final MobileWorkspaceListRenderState workspaceListState = new MobileWorkspaceListRenderState();
    private final MobileConversationRenderState conversationState = new MobileConversationRenderState();

    /**
     * Null until createView runs; handleBackPressed checks for that, while the other methods
     * assume createView has run.
     */
    private MobileDrawerController drawerController;
    private MobileMessageListReconciler messageReconciler;
    private MobileMessageScrollController scrollController;
    private TextView titleView;
    private TextView sessionTitleView;
    private TextView connectionView;
    private Button refreshButton;
    private TextView transitionView;
    private LinearLayout workspaceList;
    private ScrollView messageScroll;
    private ScrollView settingsScroll;
    private TextView eventLogView;
    private TextView modelStateView;
    private TextView modelNoticeView;
    private EditText providerInput;
    private EditText modelInput;
    private EditText baseUrlInput;
    private EditText apiKeyInput;
    private Button saveModelButton;
    private EditText commandInput;
    private Button sendButton;
    private Button stopButton;

    /**
     * The last bitmap passed to render, kept so a new one can be detected by reference.
     */
    private Bitmap userAvatar;
    // Bumped when the avatar changes, so the user rows are rebuilt with it.
    private int avatarVersion;
    /**
     * The session whose messages are in the message list; createRow reads it so each row's delete
     * action targets that session.
     */
    private String renderedSessionId;
    private String selectedWorkspaceId;
    /**
     * settingsExpanded from the previous render, so the render that opens the panel can be told
     * apart from later ones while it stays open.
     */
    private boolean settingsWereExpanded;
    /**
     * The workspace selected on the last render that showed the settings panel.
     */
    private String modelConfigWorkspaceId;
    /**
     * The last State handed to renderModelConfig, compared by reference so the input fields are
     * overwritten only when a new State object arrives, not on every render.
     */
    private RemoteModelConfigCoordinator.State shownModelConfig;

    WorkspaceScreen(Activity activity, Actions actions, MobileTheme theme, MobileStrings strings) {
        this.activity = activity;
        this.actions = actions;
        this.theme = theme;
        this.strings = strings;
    }

    /**
     * Must be called before render or any command-box method, since they use the views it assigns.
     */
    View createView() {
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(theme.background);

        LinearLayout main = new LinearLayout(activity);
        main.setOrientation(LinearLayout.VERTICAL);
        main.addView(createHeader(), matchWrap());
        transitionView = text(13, theme.primary);
        transitionView.setPadding(dp(16), dp(6), dp(16), dp(6));
        transitionView.setBackgroundColor(theme.secondary);
        transitionView.setVisibility(View.GONE);
        main.addView(transitionView, matchWrap());

        LinearLayout messageList = vertical();
        messageList.setPadding(dp(12), dp(8), dp(12), dp(8));
        messageScroll = new ScrollView(activity);
        messageScroll.addView(messageList, matchWrap());
        // Height 0 with weight 1 lets the message list take the space between header and command
        // bar; the settings scroll gets the same, so whichever is visible fills it.
        main.addView(messageScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        messageReconciler = new MobileMessageListReconciler(messageList);
        scrollController = new MobileMessageScrollController(messageScroll, messageList, dp(48));

        settingsScroll = new ScrollView(activity);
        settingsScroll.addView(createSettingsPanel(), matchWrap());
        settingsScroll.setVisibility(View.GONE);
        main.addView(settingsScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        main.addView(createCommandBar(), matchWrap());
        root.addView(main, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        View scrim = new View(activity);
        scrim.setBackgroundColor(0x66000000);
        // The scrim lies over the main content and under the drawer; tapping it asks the
        // controller to close the drawer.
        scrim.setOnClickListener(view -> drawerController.setOpen(false, true));
        root.addView(scrim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Added after the scrim, so it is drawn above it.
        SwipeDismissLinearLayout drawer = new SwipeDismissLinearLayout(activity);
        drawer.setOrientation(LinearLayout.VERTICAL);
        drawer.setBackgroundColor(theme.card);
        drawer.setPadding(dp(12), dp(12), dp(12), dp(12));
        TextView drawerTitle = text(16, theme.text);
        drawerTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        drawerTitle.setText(strings.workspaces());
        drawer.addView(drawerTitle, matchWrap());
        workspaceList = vertical();
        ScrollView workspaceScroll = new ScrollView(activity);
        workspaceScroll.addView(workspaceList, matchWrap());
        drawer.addView(workspaceScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        drawer.addView(button(strings.newSession(), theme.primary, () -> {
            actions.createSession();
            drawerController.setOpen(false, true);
        }), matchWrap());
        // 85% of the screen width, capped at 320dp; a 1080px screen at density 3 gives min(960,
        // 918) = 918px.
        int drawerWidth = Math.min(dp(320), Math.round(activity.getResources().getDisplayMetrics().widthPixels * 0.85f));
        root.addView(drawer, new FrameLayout.LayoutParams(drawerWidth, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));

        // The dp values are converted here, so the controller receives pixels.
        drawerController = new MobileDrawerController(activity, root, drawer, scrim,
                theme.card, theme.border, theme.text, dp(28), dp(64), dp(24),
                strings.openDrawer(), strings.closeDrawer());
        MobileWindowStyle.applyInsets(root);
        return root;
    }

    private View createHeader() {
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(16), dp(8), dp(8), dp(8));
        header.setBackgroundColor(theme.card);
        LinearLayout titles = vertical();
        titleView = text(16, theme.text);
        titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        titleView.setSingleLine(true);
        titles.addView(titleView);
        sessionTitleView = text(12, theme.muted);
        sessionTitleView.setSingleLine(true);
        titles.addView(sessionTitleView);
        header.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        connectionView = text(11, theme.muted);
        connectionView.setPadding(dp(8), dp(3), dp(8), dp(3));
        header.addView(connectionView);
        // Kept in a field so render can disable it while a workspace sync runs.
        refreshButton = iconButton("↻", strings.refresh(), actions::refreshWorkspaces);
        header.addView(refreshButton);
        header.addView(iconButton("⚙", strings.settings(), actions::toggleSettings));
        return header;
    }

    private View createSettingsPanel() {
        LinearLayout panel = vertical();
        panel.setPadding(dp(16), dp(8), dp(16), dp(16));
        panel.addView(sectionTitle(strings.eventLog()));
        eventLogView = text(11, theme.muted);
        eventLogView.setTypeface(Typeface.MONOSPACE);
        panel.addView(eventLogView, matchWrap());

        panel.addView(sectionTitle(strings.theme()));
        LinearLayout themes = new LinearLayout(activity);
        for (MobileTheme.Name name : MobileTheme.Name.values()) {
            // One equal-width button per theme; each lambda captures its own enum value.
            themes.addView(button(strings.themeName(name), theme.text, () -> actions.changeTheme(name)), weighted());
        }
        panel.addView(themes, matchWrap());

        panel.addView(sectionTitle(strings.language()));
        LinearLayout languages = new LinearLayout(activity);
        for (MobileStrings.LocaleName name : MobileStrings.LocaleName.values()) {
            languages.addView(button(strings.languageName(name), theme.text, () -> actions.changeLocale(name)), weighted());
        }
        panel.addView(languages, matchWrap());

        panel.addView(sectionTitle(strings.modelSettings()));
        modelStateView = text(12, theme.text);
        panel.addView(modelStateView, matchWrap());
        modelNoticeView = text(12, theme.muted);
        panel.addView(modelNoticeView, matchWrap());
        providerInput = input(strings.provider());
        modelInput = input(strings.model());
        baseUrlInput = input(strings.baseUrl());
        apiKeyInput = input(strings.apiKey());
        panel.addView(providerInput, matchWrap());
        panel.addView(modelInput, matchWrap());
        panel.addView(baseUrlInput, matchWrap());
        panel.addView(apiKeyInput, matchWrap());
        // Sends the trimmed fields and the workspace chosen at the last render, which may be null;
        // render disables this button in that case.
        saveModelButton = button(strings.save(), theme.primary, () -> {
            actions.updateModelConfig(selectedWorkspaceId, trimmed(providerInput), trimmed(modelInput),
                    trimmed(baseUrlInput), trimmed(apiKeyInput));
            // The key is never shown back, so the field does not keep it either.
            apiKeyInput.setText("");
        });
        panel.addView(saveModelButton, matchWrap());

        View localChat = button(strings.localChat(), theme.primary, actions::openLocalChat);
        LinearLayout.LayoutParams localChatParams = matchWrap();
        localChatParams.topMargin = dp(16);
        panel.addView(localChat, localChatParams);
        MobileUpdateSettingsView.append(activity, panel, theme, strings.localeName(), actions::checkForUpdates);
        LinearLayout.LayoutParams logoutParams = matchWrap();
        logoutParams.topMargin = dp(16);
        panel.addView(button(strings.logout(), theme.danger, actions::logout), logoutParams);
        return panel;
    }

    private View createCommandBar() {
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(8), dp(6), dp(8), dp(6));
        bar.setBackgroundColor(theme.card);
        commandInput = input(strings.commandHint());
        commandInput.setMaxLines(4);
        bar.addView(commandInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // Hidden until render finds the selected session in an active command status.
        stopButton = button(strings.stop(), theme.danger, actions::stopCommand);
        stopButton.setVisibility(View.GONE);
        bar.addView(stopButton);
        sendButton = button(strings.send(), theme.primary, actions::sendCommand);
        bar.addView(sendButton);
        return bar;
    }

    /**
     * Every call sets the cheap views directly. The order matters: the avatar check runs before
     * the conversation check so a new bitmap forces a rebuild, and settingsWereExpanded is updated
     * only after the settings block has read its old value.
     */
    void render(
            List<JSONObject> workspaces,
            List<SessionItem> sessions,
            List<String> eventLines,
            Set<String> expandedWorkspaceIds,
            int selectedWorkspaceIndex,
            String selectedSessionId,
            String connectionState,
            boolean workspaceSyncing,
            boolean transitionBlocking,
            String transitionWorkspaceLabel,
            boolean settingsExpanded,
            boolean inputEnabled,
            Bitmap userAvatar,
            RemoteModelConfigCoordinator.State modelConfig,
            boolean modelConfigLoading,
            String modelConfigNotice) {
        // An index out of range, -1 included, means no workspace: the title shows the app title
        // and selectedWorkspaceId becomes null.
        JSONObject workspace = selectedWorkspaceIndex >= 0 && selectedWorkspaceIndex < workspaces.size()
                ? workspaces.get(selectedWorkspaceIndex) : null;
        selectedWorkspaceId = workspace == null ? null : MobileFormatters.workspaceId(workspace);
        SessionItem session = null;
        // Linear scan in which a later match overrides an earlier one; if no id matches, session
        // stays null and an empty conversation is shown.
        for (SessionItem candidate : sessions) {
            if (candidate.id.equals(selectedSessionId)) session = candidate;
        }

        titleView.setText(workspace == null ? strings.appTitle() : workspace.optString("label", "workspace"));
        sessionTitleView.setText(session == null ? "" : strings.sessionTitle(session));
        connectionView.setText(strings.connectionState(connectionState));
        connectionView.setTextColor(MobileFormatters.connectionColor(theme, connectionState));
        connectionView.setBackground(rounded(MobileFormatters.connectionBackground(theme, connectionState), 0));
        refreshButton.setEnabled(!workspaceSyncing);
        transitionView.setVisibility(transitionBlocking ? View.VISIBLE : View.GONE);
        // The text is set even while hidden, so it is already current when the banner appears.
        transitionView.setText(strings.preparingWorkspace(transitionWorkspaceLabel));

        renderWorkspaceList(workspaces, sessions, expandedWorkspaceIds, selectedWorkspaceIndex);

        // Compared by reference: a new Bitmap object, even one with the same pixels, or a change
        // to or from null, bumps avatarVersion and so rebuilds the message rows.
        if (userAvatar != this.userAvatar) {
            this.userAvatar = userAvatar;
            avatarVersion++;
        }
        // The scroll state is captured before the rows change and handed back afterwards, so the
        // rebuild does not reset the list position on its own.
        if (conversationState.shouldRender(session, avatarVersion)) {
            // Set before reconcile, because createRow reads it while rows are built.
            renderedSessionId = session == null ? null : session.id;
            MobileMessageScrollController.Snapshot snapshot = scrollController.captureBeforeRender();
            messageReconciler.reconcile(renderedSessionId,
                    session == null ? new ArrayList<>() : session.messages, avatarVersion, this::createRow);
            scrollController.restoreAfterRender(snapshot);
        }

        messageScroll.setVisibility(settingsExpanded ? View.GONE : View.VISIBLE);
        settingsScroll.setVisibility(settingsExpanded ? View.VISIBLE : View.GONE);
        if (settingsExpanded) {
            eventLogView.setText(TextUtils.join("\n", eventLines));
            renderModelConfig(modelConfig, modelConfigLoading, modelConfigNotice);
            // Opening the panel already asks for the state; a later change of workspace asks here.
            // Posted, so the coordinator's own re-render does not run inside this one.
            String workspaceId = selectedWorkspaceId;
            // If the panel is open for workspace A and B is then chosen in the drawer,
            // settingsWereExpanded is true and B differs from A, so B's settings are requested. On
            // the render that opens the panel, settingsWereExpanded is still false, so no request
            // is made here.
            if (settingsWereExpanded && workspaceId != null && !workspaceId.equals(modelConfigWorkspaceId)) {
                activity.getWindow().getDecorView().post(() -> actions.requestModelConfig(workspaceId));
            }
            // Recorded on every render with the panel open, the opening one included, so the next
            // comparison is against the workspace last shown.
            modelConfigWorkspaceId = workspaceId;
        }
        // Must come after the block above, which needs the previous value.
        settingsWereExpanded = settingsExpanded;

        // Stop is shown only for a selected session whose status counts as an active command.
        stopButton.setVisibility(session != null && MobileMessagePresentation.isActiveCommandStatus(session.status)
                ? View.VISIBLE : View.GONE);
        commandInput.setEnabled(inputEnabled);
        sendButton.setEnabled(inputEnabled);
        stopButton.setEnabled(inputEnabled);
    }

    private void renderWorkspaceList(
            List<JSONObject> workspaces, List<SessionItem> sessions, Set<String> expandedWorkspaceIds,
            int selectedWorkspaceIndex) {
        // Only sessions of expanded workspaces are listed, and only they take part in the change
        // check.
        List<SessionItem> shownSessions = new ArrayList<>();
        for (SessionItem session : sessions) {
            if (expandedWorkspaceIds.contains(session.workspaceId)) shownSessions.add(session);
        }
        Set<String> currentWorkspaceIds = new HashSet<>();
        for (JSONObject workspace : workspaces) {
            if (workspace.optBoolean("current", false)) currentWorkspaceIds.add(MobileFormatters.workspaceId(workspace));
        }
        // Sorted before joining, so the key depends on which ids are expanded and not on set
        // order; {b, a} gives "a,b".
        String expandedKey = TextUtils.join(",", new TreeSet<>(expandedWorkspaceIds));
        // When nothing changed, the existing rows and their click handlers are kept as they are.
        if (!workspaceListState.shouldRender(workspaces, shownSessions, currentWorkspaceIds,
                selectedWorkspaceIndex, expandedKey, false)) {
            return;
        }
        // Full rebuild: every workspace and session row is created again.
        workspaceList.removeAllViews();
        for (int index = 0; index < workspaces.size(); index++) {
            JSONObject workspace = workspaces.get(index);
            String workspaceId = MobileFormatters.workspaceId(workspace);
            String detail = workspace.optString("deviceName", "");
            // A current workspace with deviceName "laptop" shows "laptop · " plus the localized
            // marker; with no deviceName the detail starts with " · ".
            if (currentWorkspaceIds.contains(workspaceId)) detail += " · " + strings.currentWorkspace();
            // Copied into an effectively final local so each lambda captures its own index.
            int workspaceIndex = index;
            workspaceList.addView(listRow(workspace.optString("label", "workspace"), detail,
                    index == selectedWorkspaceIndex ? theme.primary : theme.text, 0,
                    () -> actions.selectWorkspace(workspaceIndex)), matchWrap());
            for (SessionItem session : shownSessions) {
                // Sessions appear under their own workspace, indented, in the order of the
                // sessions list; a session whose workspace is not in the list is never shown.
                if (!workspaceId.equals(session.workspaceId)) continue;
                workspaceList.addView(listRow(strings.sessionTitle(session), session.updatedAt + " · " + session.status,
                        theme.text, dp(16), () -> {
                            actions.selectSession(session.id);
                            drawerController.setOpen(false, true);
                        }), matchWrap());
            }
        }
    }

    /**
     * A null state clears the summary but leaves whatever is in the input fields.
     */
    private void renderModelConfig(RemoteModelConfigCoordinator.State state, boolean loading, String notice) {
        if (state == null) {
            modelStateView.setText("");
        } else {
            modelStateView.setText(strings.provider() + ": " + state.providerId
                    + "\n" + strings.model() + ": " + state.model
                    + "\n" + strings.baseUrl() + ": " + state.baseURL
                    + "\n" + (state.apiKeyConfigured ? strings.apiKeySet() : strings.apiKeyNotSet()));
            // A new answer fills the fields, so a change starts from what the desktop has.
            if (state != shownModelConfig) {
                providerInput.setText(state.providerId);
                modelInput.setText(state.model);
                baseUrlInput.setText(state.baseURL);
            }
        }
        // Stored even when null, so a state that returns after a null is written into the fields
        // again.
        shownModelConfig = state;
        modelNoticeView.setText(loading ? strings.loading() : strings.modelNotice(notice));
        // Save is disabled while a request is pending and whenever no workspace is selected.
        saveModelButton.setEnabled(!loading && selectedWorkspaceId != null);
    }

    /**
     * sessionId is copied now, so a delete chosen later targets the session this row was built
     * for, even if renderedSessionId has changed since.
     */
    private View createRow(MessageItem message) {
        String sessionId = renderedSessionId;
        return createMessageRow(activity, theme, strings, message, userAvatar, () -> MobileMessageActions.show(
                activity, theme, strings.copy(), strings.delete(), strings.copied(),
                strings.deleteMessageConfirmation(), messageText(strings, message),
                message.id.isEmpty() ? null : () -> actions.deleteMessage(sessionId, message.id)));
    }

    /** A chat row: the user's on the right with the profile avatar, others on the left with the model's. */
    static View createMessageRow(
            Activity activity, MobileTheme theme, MobileStrings strings, MessageItem message,
            Bitmap userAvatar, Runnable onLongPress) {
        // Sizes come straight from density because this static method cannot use dp(); density
        // 2.75 gives an 88px avatar and a 22px gap.
        float density = activity.getResources().getDisplayMetrics().density;
        int avatarSize = Math.round(32 * density);
        int gap = Math.round(8 * density);
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(message.user ? Gravity.END : Gravity.START);
        row.setPadding(0, gap / 2, 0, gap / 2);

        LinearLayout bubble = new LinearLayout(activity);
        bubble.setOrientation(LinearLayout.VERTICAL);
        // Horizontal padding is one and a half gaps, 33px when the gap is 22px.
        bubble.setPadding(gap + gap / 2, gap, gap + gap / 2, gap);
        GradientDrawable background = new GradientDrawable();
        background.setColor(message.user ? theme.primary : theme.card);
        background.setCornerRadius(12 * density);
        // Only other speakers' bubbles get a border, at least 1px thick.
        if (!message.user) background.setStroke(Math.max(1, Math.round(density)), theme.border);
        bubble.setBackground(background);
        TextView body = new TextView(activity);
        body.setText(messageText(strings, message));
        body.setTextSize(15);
        // White on the user's primary bubble, the danger colour for others' error messages,
        // otherwise the normal text colour.
        body.setTextColor(message.user ? Color.WHITE : message.error ? theme.danger : theme.text);
        // Capped, so a long message wraps instead of pushing the avatar off the row.
        body.setMaxWidth(Math.round(activity.getResources().getDisplayMetrics().widthPixels * 0.7f));
        bubble.addView(body);
        if (MobileMessagePresentation.isCommandProgressMessage(message)) {
            bubble.addView(new MobileBreathingIndicator(activity, theme.primary));
        }
        TextView meta = new TextView(activity);
        meta.setText(message.meta);
        meta.setTextSize(10);
        meta.setTextColor(message.user ? Color.WHITE : theme.muted);
        bubble.addView(meta);
        if (onLongPress != null) {
            bubble.setOnLongClickListener(view -> {
                onLongPress.run();
                return true;
            });
        }
        View avatar = message.user
                ? MobileUserAvatar.create(activity, userAvatar, strings.you(), theme.primary, theme.secondary, theme.border, theme.text)
                : MobileModelAvatar.create(activity, message.avatarLabel, theme.secondary, theme.card, theme.border, theme.text);
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(avatarSize, avatarSize);
        // Child order decides the side: bubble then avatar for the user, avatar then bubble for
        // others, with the gap on the side facing the bubble.
        if (message.user) {
            avatarParams.leftMargin = gap;
            row.addView(bubble);
            row.addView(avatar, avatarParams);
        } else {
            avatarParams.rightMargin = gap;
            row.addView(avatar, avatarParams);
            row.addView(bubble);
        }
        return row;
    }

    static String messageText(MobileStrings strings, MessageItem message) {
        // A bodyKey means the body is localized from the key and its argument; otherwise the
        // stored body is shown as it is.
        return message.bodyKey == null ? message.body : strings.messageBody(message.bodyKey, message.bodyArgument);
    }

    /**
     * Returns true only when it closed an open drawer, so the caller can treat back as handled;
     * returns false before createView as well.
     */
    boolean handleBackPressed() {
        if (drawerController == null || !drawerController.isOpen()) return false;
        drawerController.setOpen(false, true);
        return true;
    }

    String commandText() {
        // Trimmed, so input of only spaces or newlines reads as empty.
        return commandTextRaw().trim();
    }

    String commandTextRaw() {
        // Returns "" before createView has built the input.
        return commandInput == null ? "" : commandInput.getText().toString();
    }

    void setCommandText(String text) {
        commandInput.setText(text);
        // Moves the cursor to the end, so typing continues after the restored text.
        commandInput.setSelection(commandInput.length());
    }

    void clearCommand() {
        commandInput.setText("");
    }

    void scrollMessagesToBottom() {
        scrollController.scrollToBottom();
    }

    private View listRow(String title, String detail, int titleColor, int indent, Runnable onClick) {
        LinearLayout row = vertical();
        // The indent adds to the left padding; an indent of 0 marks a workspace row, which also
        // gets a larger bold title.
        row.setPadding(dp(8) + indent, dp(8), dp(8), dp(8));
        TextView titleView = text(indent == 0 ? 15 : 14, titleColor);
        if (indent == 0) titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        titleView.setText(title);
        row.addView(titleView);
        TextView detailView = text(11, theme.muted);
        detailView.setText(detail);
        row.addView(detailView);
        row.setOnClickListener(view -> onClick.run());
        return row;
    }

    private TextView sectionTitle(String title) {
        TextView view = text(13, theme.text);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setText(title);
        view.setPadding(0, dp(14), 0, dp(4));
        return view;
    }

    private TextView text(int size, int color) {
        TextView view = new TextView(activity);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    private EditText input(String hint) {
        EditText input = new EditText(activity);
        input.setHint(hint);
        input.setTextColor(theme.text);
        input.setHintTextColor(theme.muted);
        input.setTextSize(14);
        return input;
    }

    private Button button(String label, int color, Runnable onClick) {
        Button button = new Button(activity);
        button.setAllCaps(false);
        button.setText(label);
        button.setTextColor(color);
        button.setBackground(rounded(theme.card, theme.border));
        button.setOnClickListener(view -> onClick.run());
        return button;
    }

    private Button iconButton(String icon, String description, Runnable onClick) {
        Button button = button(icon, theme.text, onClick);
        button.setContentDescription(description);
        button.setBackground(null);
        button.setMinWidth(dp(44));
        button.setMinimumWidth(dp(44));
        return button;
    }

    private GradientDrawable rounded(int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        // A radius far beyond any button height rounds both ends fully into a pill.
        drawable.setCornerRadius(dp(999));
        // A stroke colour of 0 means no border, which the connection badge relies on.
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    private LinearLayout vertical() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private static LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static LinearLayout.LayoutParams weighted() {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    }

    private static String trimmed(EditText input) {
        return input.getText().toString().trim();
    }

    private int dp(int value) {
        // dp(16) at density 2.625 gives Math.round(42.0) = 42 pixels.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
