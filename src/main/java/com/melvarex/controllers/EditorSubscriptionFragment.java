/*
 * Shows an editor subscription account screen that switches between a login form and a signed-in
 * summary, depending on whether the active subscription reports being connected. onCreate reads
 * the shared data holder and the active subscription once and builds the manager. onViewCreated
 * then wires the manager callback and the login and logout view callbacks before the first
 * fillViewWithData. A login request goes from the login view callback to the manager, whose
 * callback either rebuilds the screen or brings back the login actions. The signed-in summary
 * lists either per-rubric issue counts or subscription periods, chosen by whether the period list
 * is empty.
 */
package com.melvarex.controllers;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.EditorSubscriptionManager;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;
import com.melvarex.model.EditorSubscription;
import com.melvarex.model.IssueRubric;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.petrolette.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.subscription.EditorSubscriptionItemView;
import com.melvarex.views.subscription.EditorSubscriptionLoginView;
import com.melvarex.views.subscription.EditorSubscriptionLogoutView;
import com.melvarex.views.subscription.EditorSubscriptionParentLayout;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EditorSubscriptionFragment extends Fragment {
    /**
     * Set only by onViewStateRestored when the saved orientation differs from the current one, and
     * cleared at the end of every onResume, so it suppresses the screen analytics event for just
     * the first resume after a rotation.
     */
    private boolean rotated = false;
    private GenericMagDataHolder genericMagDataHolder;
    private EditorSubscription editorSubscription;
    private EditorSubscriptionManager editorSubscriptionManager;
    private EditorSubscriptionParentLayout editorSubscriptionParentLayout;
    private EditorSubscriptionLoginView editorSubscriptionLoginView;
    private EditorSubscriptionLogoutView editorSubscriptionLogoutView;

    /**
     * During a login attempt every login action is hidden and the loader shown; they come back
     * only through editorSubscriptionManagerCallback once the manager reports success or failure.
     */
    private final EditorSubscriptionLoginView.EditorSubscriptionLoginViewCallback editorSubscriptionLoginViewCallback = new EditorSubscriptionLoginView.EditorSubscriptionLoginViewCallback() {
        @Override
        public void onLoginAction(@NonNull String login, @NonNull String password) {
            editorSubscriptionLoginView.setLoaderVisible(true);
            editorSubscriptionLoginView.setLoginButtonTextViewVisible(false);
            editorSubscriptionLoginView.setOpenWebLoginTextViewVisible(false);
            editorSubscriptionLoginView.setForgottenPasswordLinkVisible(false);
            editorSubscriptionLoginView.setCreateAnAccountButtonVisible(false);
            // The result arrives through editorSubscriptionManagerCallback, which onViewCreated
            // registers on the manager before the login view can call this method.
            editorSubscriptionManager.loginToEditorSubscription(login, password);
        }

        @Override
        public void onWebLoginButtonClicked() {
            // Web login is dispatched through UIActionManager as an external page open, while the
            // forgotten-password and create-account links call Utils.openWebPageInBrowser
            // directly.
            UIAction uiAction = new UIAction(UIAction.UIActionType.OPEN_WEB_PAGE_EXTERNALLY);
            uiAction.addParameter("action_url", AppParameters.EDITOR_WEB_LOGIN_URL);
            UIActionManager.performUIAction(requireActivity(), uiAction);
        }

        @Override
        public void onForgottenPasswordLinkClicked() {
            Utils.openWebPageInBrowser(requireContext(), AppParameters.EDITOR_PASSWORD_CHANGE_URL);
        }

        @Override
        public void onCreateAccountButtonClicked() {
            Utils.openWebPageInBrowser(requireContext(), AppParameters.EDITOR_SUBSCRIPTION_URL);
        }
    };

    /**
     * Logout asks for confirmation first: only the positive button logs out, switches to the login
     * form and records the login screen, while the negative button just closes the dialog.
     */
    private final EditorSubscriptionLogoutView.EditorSubscriptionLogoutViewCallback logoutViewCallback = () -> {
        MaterialDialog.MaterialDialogBuilder builder = new MaterialDialog.MaterialDialogBuilder(requireContext())
                .withTitle(getString(R.string.app_name))
                .withMessage(getString(R.string.logout_message));
        builder.setPositiveButton(R.string.logout_confirm, () -> {
            editorSubscriptionManager.logoutEditorSubscription();
            // Calls configureLoginInterface directly instead of fillViewWithData, so the login
            // form is shown without rechecking isConnectedToEditor.
            configureLoginInterface();
            AnalyticsManager.getAnalyticsManagerInstance().addScreen("CONNEXION", null, null);
        });
        builder.setNegativeButton(R.string.cancel);
        builder.build().showDialog();
    };

    /**
     * Both outcomes hide the loader; success rebuilds the whole screen, while failure only
     * restores the login button and the optional links.
     */
    private final EditorSubscriptionManager.EditorSubscriptionManagerCallback editorSubscriptionManagerCallback = new EditorSubscriptionManager.EditorSubscriptionManagerCallback() {
        @Override
        public void connectedToEditorSubscriptionWithMessage(@Nullable String message) {
            // The toast is skipped when the fragment is detached, because requireContext would
            // throw, but the view updates below still run.
            if (isAdded()) {
                Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
            }
            editorSubscriptionLoginView.setLoaderVisible(false);
            // fillViewWithData rereads isConnectedToEditor on the subscription captured in
            // onCreate, so the summary appears only if that same object now reports connected;
            // otherwise the login form is rebuilt.
            fillViewWithData();
            AnalyticsManager.getAnalyticsManagerInstance().addScreen("COMPTE", null, null);
        }

        @Override
        public void failedToConnectWithMessage(@Nullable String message) {
            if (isAdded()) {
                Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
            }
            editorSubscriptionLoginView.setLoaderVisible(false);
            editorSubscriptionLoginView.setLoginButtonTextViewVisible(true);
            // Each optional link is shown again only when its configured value is non-empty, the
            // same conditions under which they were available before the attempt hid them.
            configureAccountActions();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        // Read once and kept for the fragment's lifetime; every later connection check and summary
        // uses this same instance.
        editorSubscription = SecureDataHandler.getSecureDataHandler().getActiveEditorSubscription();
        editorSubscriptionManager = new EditorSubscriptionManager(genericMagDataHolder);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout root has to be an EditorSubscriptionParentLayout, since the login and logout
        // subviews are taken from it in onViewCreated.
        editorSubscriptionParentLayout = (EditorSubscriptionParentLayout) inflater.inflate(R.layout.editor_subscription_layout, container, false);
        return editorSubscriptionParentLayout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered before any login can be triggered, so a manager result always has a callback
        // to reach.
        editorSubscriptionManager.setEditorSubscriptionManagerCallback(editorSubscriptionManagerCallback);
        // LOGIN
        editorSubscriptionLoginView = editorSubscriptionParentLayout.getEditorSubscriptionLoginView();
        editorSubscriptionLoginView.setEditorSubscriptionLoginViewCallback(editorSubscriptionLoginViewCallback);
        // LOGOUT
        editorSubscriptionLogoutView = editorSubscriptionParentLayout.getEditorSubscriptionLogoutView();
        editorSubscriptionLogoutView.setEditorSubscriptionLogoutViewCallback(logoutViewCallback);

        fillViewWithData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A resume that follows a rotation skips the event; clearing the flag afterwards lets a
        // later resume, such as returning from the background, log the screen again.
        if(!rotated) {
            if(editorSubscription.isConnectedToEditor()) {
                AnalyticsManager.getAnalyticsManagerInstance().addScreen("COMPTE", null, null);
            } else {
                AnalyticsManager.getAnalyticsManagerInstance().addScreen("CONNEXION", null, null);
            }
        }
        rotated = false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The orientation is stored as an int so onViewStateRestored can compare it with the
        // configuration of the recreated fragment.
        outState.putInt("ORIENTATION", getResources().getConfiguration().orientation);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // For example, saved portrait (1) against current landscape (2) sets rotated to true; if
        // the bundle lacks the key, getInt returns 0, which also differs from the current
        // orientation.
        if (savedInstanceState != null && (savedInstanceState.getInt("ORIENTATION") != getResources().getConfiguration().orientation)) {
            rotated = true;
        } else {
            rotated = false;
        }
    }

    private void fillViewWithData() {
        if (editorSubscription.isConnectedToEditor()) {
            editorSubscriptionParentLayout.showLoginInterface(false);
            EditorSubscriptionLogoutView.EditorSubscriptionLogoutViewAdapter adapter = new EditorSubscriptionLogoutView.EditorSubscriptionLogoutViewAdapter();
            adapter.accountName = editorSubscription.getEditorSubscriptionLogin();
            // An empty period list means a content-based subscription, summarised per rubric;
            // otherwise the period-based summary is built.
            if (editorSubscription.getAvailablePeriodsList().isEmpty()) {
                configureAdapterForSubByContent(adapter);
            } else {
                configureAdapterForSubByPeriod(adapter);
            }
            editorSubscriptionLogoutView.fillViewWithData(adapter);
        } else {
            configureLoginInterface();
        }
    }

    /**
     * Link and create-account visibility follow whether their URLs are configured, and the web
     * login button takes its title from the configured text.
     */
    private void configureLoginInterface() {
        editorSubscriptionParentLayout.showLoginInterface(true);
        EditorSubscriptionLoginView.EditorSubscriptionLoginViewAdapter adapter = new EditorSubscriptionLoginView.EditorSubscriptionLoginViewAdapter();
        adapter.title = AppParameters.EDITOR_SUBSCRIPTION_PAGE_TITLE;
        adapter.description = AppParameters.EDITOR_SUBSCRIPTION_PAGE_DESCRIPTION;
        adapter.openWebLoginButtonTitle = AppParameters.EDITOR_WEB_LOGIN_BUTTON_TEXT;
        adapter.isForgottenPasswordLinkVisible = !Utils.isEmptyString(AppParameters.EDITOR_PASSWORD_CHANGE_URL);
        adapter.isCreateAccountButtonVisible = !Utils.isEmptyString(AppParameters.EDITOR_SUBSCRIPTION_URL);

        editorSubscriptionLoginView.fillViewWithData(adapter);
    }

    private void configureAdapterForSubByContent(@NonNull EditorSubscriptionLogoutView.EditorSubscriptionLogoutViewAdapter adapter) {
        // getString and getResources need an attached fragment, so when detached the adapter is
        // left without title, description or rows and is still passed to the logout view.
        if (!isAdded()) {
            return;
        }

        int count = 0;

        adapter.title = getString(R.string.your_subscription);

        // LinkedHashMap keeps rubrics in the order they are first met in the content list, which
        // becomes the row order.
        Map<String, Integer> rubricsMaps = new LinkedHashMap<>();
        List<String> contentList = editorSubscription.getAvailableContentIdList();
        for (String contentId : contentList) {
            IssueRubric issueRubric = genericMagDataHolder.getRubricForContentId(contentId);
            // Content whose rubric is nil gets no row and adds nothing to the total count.
            if (issueRubric.isNil()) {
                continue;
            }
            Integer value = rubricsMaps.get(issueRubric.getRubricName());
            if (value == null) {
                value = 0;
            }
            // For example, content ids with rubrics X, Y, X give {X=2, Y=1}, producing an X row
            // with 2 and a Y row with 1 in the quantity-string wording, and a total count of 3.
            rubricsMaps.put(issueRubric.getRubricName(), value + 1);
        }

        Iterator<String> iterator = rubricsMaps.keySet().iterator();
        while (iterator.hasNext()) {
            String rubricName = iterator.next();
            EditorSubscriptionItemView.EditorSubscriptionItemViewAdapter itemViewAdapter = new EditorSubscriptionItemView.EditorSubscriptionItemViewAdapter();
            itemViewAdapter.viewType = EditorSubscriptionItemView.ViewType.ISSUE_COUNT;
            itemViewAdapter.rubricName = rubricName;
            // Keys come from the map itself, so the value is always present here and the null
            // branch does not apply.
            int issueCount = rubricsMaps.get(rubricName) == null ? 0 : rubricsMaps.get(rubricName);
            itemViewAdapter.issueCount = String.format(Locale.getDefault(), "%d %s", issueCount, getResources().getQuantityString(R.plurals.issues, issueCount));
            adapter.editorSubscriptionItemViewAdapterList.add(itemViewAdapter);
            count += issueCount;
        }

        SpannableStringBuilder description = new SpannableStringBuilder();
        // The configured empty message replaces the sentence only when nothing was counted and a
        // message is set; a zero count with no message still gets the normal "you have 0" wording.
        if(count == 0 && !Utils.isEmptyString(AppParameters.EMPTY_SUBSCRIPTION_MESSAGE)) {
            description.append(AppParameters.EMPTY_SUBSCRIPTION_MESSAGE);
        } else {
            description.append(getString(R.string.you_have));
            description.append(" ");
            // start marks where the count text begins, so the colour and bold spans cover only the
            // count and its plural word, not the words around it.
            int start = description.length();
            description.append(String.format(Locale.getDefault(), "%d %s", count, getResources().getQuantityString(R.plurals.issues, count)));
            description.setSpan(new ForegroundColorSpan(ContextCompat.getColor(
                            editorSubscriptionParentLayout.getContext(), R.color.colorPrimary)),
                    start, description.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            description.setSpan(new StyleSpan(Typeface.BOLD), start, description.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            description.append(" ");
            description.append(getResources().getQuantityString(R.plurals.available, count));
        }
        adapter.description = description;
    }

    /**
     * Only the first period's related rubrics appear in the description, while every period gets
     * its own row. Like the content variant, it does nothing once the fragment is detached.
     */
    private void configureAdapterForSubByPeriod(@NonNull EditorSubscriptionLogoutView.EditorSubscriptionLogoutViewAdapter adapter) {
        if (!isAdded()) {
            return;
        }

        adapter.title = getString(R.string.periodic_subscription);
        SpannableStringBuilder description = new SpannableStringBuilder();
        description.append(getString(R.string.you_are_subscribed_to_offer));
        int start = description.length();
        // Each related rubric adds a space, its formatted name and a comma, so the highlighted
        // text ends with a comma; an empty rubric list leaves a zero-length span.
        for (String relatedRubricId : editorSubscription.getAvailablePeriodsList().get(0).getRelatedRubricsList()) {
            description.append(" ").append(getString(R.string.rubric_name_in_quotes, genericMagDataHolder.getRubricById(relatedRubricId).getRubricName())).append(",");
        }
        description.setSpan(new ForegroundColorSpan(ContextCompat.getColor(editorSubscriptionParentLayout.getContext(), R.color.colorPrimary)),
                start, description.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        description.setSpan(new StyleSpan(Typeface.BOLD), start, description.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The plural form is chosen from the number of periods, not the number of rubrics.
        description.append(" ").append(getResources().getQuantityString(R.plurals.subscribed_on_following_periods, editorSubscription.getAvailablePeriodsList().size()));
        adapter.description = description;

        for (EditorSubscription.SubscriptionPeriod subscriptionPeriod : editorSubscription.getAvailablePeriodsList()) {
            EditorSubscriptionItemView.EditorSubscriptionItemViewAdapter itemViewAdapter = new EditorSubscriptionItemView.EditorSubscriptionItemViewAdapter();
            itemViewAdapter.viewType = EditorSubscriptionItemView.ViewType.PERIOD;
            // One row per period, its text built from the period's start and end dates through a
            // formatted string resource.
            itemViewAdapter.period = getString(R.string.editor_subscription_from_to,
                    subscriptionPeriod.getStartDate(), subscriptionPeriod.getEndDate());

            adapter.editorSubscriptionItemViewAdapterList.add(itemViewAdapter);
        }
    }

    /**
     * Only re-shows links; nothing here hides them, so links already visible stay visible.
     */
    private void configureAccountActions() {
        if(!Utils.isEmptyString(AppParameters.EDITOR_WEB_LOGIN_BUTTON_TEXT)) {
            editorSubscriptionLoginView.setOpenWebLoginTextViewVisible(true);
        }
        if(!Utils.isEmptyString(AppParameters.EDITOR_PASSWORD_CHANGE_URL)) {
            editorSubscriptionLoginView.setForgottenPasswordLinkVisible(true);
        }
        if(!Utils.isEmptyString(AppParameters.EDITOR_SUBSCRIPTION_URL)) {
            editorSubscriptionLoginView.setCreateAnAccountButtonVisible(true);
        }
    }
}
