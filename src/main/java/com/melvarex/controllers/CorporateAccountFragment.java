/*
 * Runs the corporate account screen, showing a sign-in view or a sign-out view depending on
 * whether the stored corporate account is signed in. Sign-in starts either from the form, which
 * passes the login and password to CorporateLoginManager, or from a web login page whose redirect
 * URL carries a profile parameter. The manager's callbacks then refresh the cached account and
 * both views. When session protection is on and the download list is not empty, sign-in and
 * sign-out first ask for confirmation and cancel all downloads. The sign-out view lists every
 * rubric with its issue count, followed by a highlighted total. Screen analytics are recorded on
 * resume, except right after an orientation change, and after sign-in and sign-out.
 */
package com.melvarex.controllers;

import android.graphics.Typeface;
import android.net.Uri;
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

import com.melvarex.events.ContentIdListLoadedEvent;
import com.melvarex.events.CorporateLoginEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.CorporateLoginManager;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;
import com.melvarex.model.CorporateAutoConnect;
import com.melvarex.model.CorporateData;
import com.melvarex.model.IssueRubric;
import com.melvarex.petrolette.GenericMagDataHolder;
import com.melvarex.petrolette.R;
import com.melvarex.utils.Utils;
import com.melvarex.views.corporate.CorporateAccountItemView;
import com.melvarex.views.corporate.CorporateAccountParentLayout;
import com.melvarex.views.corporate.CorporateSignInView;
import com.melvarex.views.corporate.CorporateSignOutView;
import com.melvarex.views.widget.WebWidgetLayout;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CorporateAccountFragment extends Fragment
{
	private GenericMagDataHolder genericMagDataHolder;
	private CorporateData corporateData;
	private CorporateData.CorporateAccount corporateAccount;
	private DownloadManager downloadManager;
	private CorporateLoginManager corporateLoginManager;

	private CorporateAccountParentLayout corporateAccountParentLayout;
	private CorporateSignInView corporateSignInView;
	private CorporateSignOutView corporateSignOutView;

	// True when the view state was restored after an orientation change; the screen analytics are then skipped once.
	private boolean rotated = false;

	private final CorporateSignInView.CorporateSignInViewCallback corporateSignInViewCallback = new CorporateSignInView.CorporateSignInViewCallback()
	{
		@Override
		public void onLoginAction(String login, String password)
		{
			// The user signs in at once when session protection is off or the download list is
			// empty. Otherwise the user must confirm, and confirming cancels every download before
			// signing in; cancelling the dialog does nothing.
			if (!corporateData.isSessionProtectionEnabled() || downloadManager.getDownloadsList().isEmpty())
			{
				performSignIn(login, password);
				return;
			}

			MaterialDialog.MaterialDialogBuilder dialogBuilder = new MaterialDialog.MaterialDialogBuilder(requireContext())
				.withTitle(getString(R.string.app_name))
				.withMessage(getString(R.string.corporate_sign_in_warning_message));

			dialogBuilder.setPositiveButton(R.string.yes, () ->
			{
				downloadManager.cancelAllDownloads();
				performSignIn(login, password);
			});

			dialogBuilder.setNegativeButton(R.string.cancel);

			dialogBuilder.build().showDialog();
		}

		@Override
		public void onForgottenPasswordLinkClicked()
		{
			Utils.openWebPageInBrowser(requireContext(), AppParameters.CORPORATE_PASSWORD_CHANGE_URL);
		}
	};

	private final WebWidgetLayout.WebViewDelegate webViewDelegate = new WebWidgetLayout.WebViewDelegate()
	{
		@Override
		public boolean urlLoadingHandled(String url)
		{
			// Every URL gets false here; the login redirect is caught in onPageStarted rather than
			// at this point.
			return false;
		}

		@Override
		public void onPageStarted(String url)
		{
			if (url.contains(AppParameters.CORPORATE_WEB_LOGIN_INTERCEPTED_URL))
			{
				// This is the url on which the redirection of the login page will take us.
				Uri uri = Uri.parse(url);
				// Uri.getQueryParameter returns null when the redirect has no profile parameter,
				// and that null is passed on unchanged.
				String profile = uri.getQueryParameter("profile");

				corporateLoginManager.connectToCorporateByProfile(profile);
			}
		}
	};

	/**
	 * Sign-out takes two steps: a logout confirmation, then, when protected downloads exist, a
	 * second warning whose confirmation cancels all downloads before signing out.
	 */
	private final CorporateSignOutView.CorporateSignOutViewCallback corporateSignOutViewCallback = () ->
	{
		MaterialDialog.MaterialDialogBuilder dialogBuilder = new MaterialDialog.MaterialDialogBuilder(requireContext())
			.withTitle(getString(R.string.app_name))
			.withMessage(getString(R.string.logout_message));

		dialogBuilder.setPositiveButton(R.string.logout_confirm, () ->
		{
			// The CONNEXION screen is recorded only on this direct path; the path through the
			// download warning signs out without recording it.
			if (!corporateData.isSessionProtectionEnabled() || downloadManager.getDownloadsList().isEmpty())
			{
				performSignOut();
				AnalyticsManager.getAnalyticsManagerInstance().addScreen("CONNEXION", null, null);
				return;
			}

			MaterialDialog.MaterialDialogBuilder signOutWarningDialogBuilder = new MaterialDialog.MaterialDialogBuilder(requireContext())
				.withTitle(getString(R.string.app_name))
				.withMessage(getString(R.string.corporate_sign_out_warning_message));
			signOutWarningDialogBuilder.setPositiveButton(R.string.yes, () ->
			{
				downloadManager.cancelAllDownloads();
				performSignOut();
			});

			signOutWarningDialogBuilder.setNegativeButton(R.string.cancel);
			signOutWarningDialogBuilder.build().showDialog();
		});

		dialogBuilder.setNegativeButton(R.string.cancel);

		dialogBuilder.build().showDialog();
	};

	private final CorporateLoginManager.CorporateLoginManagerCallback corporateLoginManagerCallback = new CorporateLoginManager.CorporateLoginManagerCallback()
	{
		@Override
		public void connectedToCorporateWithMessage(String message)
		{
			// requireContext throws when the fragment is detached, so the toast is skipped in that
			// case, but the account and views are still updated.
			if (isAdded())
				Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();

			// The cached account is read again because the connection just changed which account
			// is signed in; fillViewWithData relies on this copy.
			corporateAccount = corporateData.getSignedInCorporateAccount();

			corporateSignInView.setLoaderVisible(false);
			fillViewWithData();

			AnalyticsManager.getAnalyticsManagerInstance().addScreen("COMPTE", null, null);
		}

		@Override
		public void failedToConnectWithMessage(String errorMessage)
		{
			if (isAdded())
				Toast.makeText(requireContext(), errorMessage, Toast.LENGTH_LONG).show();
			// Only the sign-in loader is hidden here; the sign-out loader shown by performSignIn
			// stays as it is.
			corporateSignInView.setLoaderVisible(false);

			// performSignIn hides the forgotten-password link, so it is shown again after a
			// failure, but only when a password-change URL is configured.
			if (!Utils.isEmptyString(AppParameters.CORPORATE_PASSWORD_CHANGE_URL))
				corporateSignInView.setForgottenPasswordLinkVisible(true);
		}
	};

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
		downloadManager = DownloadManager.getDownloadManager();

		corporateData = SecureDataHandler.getSecureDataHandler().getCorporateData();
		// This cached account decides which interface fillViewWithData shows and which screen
		// onResume records.
		corporateAccount = corporateData.getSignedInCorporateAccount();

		corporateLoginManager = new CorporateLoginManager(genericMagDataHolder);
		corporateLoginManager.setCorporateLoginManagerCallback(corporateLoginManagerCallback);

		// Paired with the unregister in onDestroy, so onContentIdListLoaded can refresh the views
		// while the fragment exists.
		EventBus.getDefault().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		corporateAccountParentLayout = (CorporateAccountParentLayout)inflater.inflate(R.layout.corporate_account_layout, container, false);

		corporateSignInView = corporateAccountParentLayout.getCorporateSignInView();
		corporateSignInView.setCorporateSignInViewCallback(corporateSignInViewCallback);
		corporateSignInView.setWebViewDelegate(webViewDelegate);

		corporateSignOutView = corporateAccountParentLayout.getCorporateSignOutView();
		corporateSignOutView.setCorporateSignOutViewCallback(corporateSignOutViewCallback);

		return corporateAccountParentLayout;
	}

	@Override
	public void onViewCreated(View rootView, Bundle savedInstanceState)
	{
		super.onViewCreated(rootView, savedInstanceState);

		// The first fill happens once the views exist, because fillViewWithData writes into the
		// sign-in and sign-out views set up in onCreateView.
		fillViewWithData();
	}

	/**
	 * Called when the content id lists have been loaded.
	 *
	 * @param event ContentIdListLoadedEvent
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onContentIdListLoaded(ContentIdListLoadedEvent event)
	{
		// The content id lists change the per-rubric counts, so the views are rebuilt and the
		// sign-out loader shown during sign-in is hidden.
		corporateSignOutView.setLoaderVisible(false);
		fillViewWithData();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// onViewStateRestored runs before onResume and sets rotated. Clearing the flag afterwards
		// means only the first resume after a rotation skips the analytics.
		if (!rotated)
		{
			if (corporateAccount.isAccountSignedIn())
				AnalyticsManager.getAnalyticsManagerInstance().addScreen("COMPTE", null, null);
			else
				AnalyticsManager.getAnalyticsManagerInstance().addScreen("CONNEXION", null, null);
		}
		rotated = false;
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The orientation saved here is compared with the current one in onViewStateRestored to
		// detect a rotation.
		outState.putInt("ORIENTATION", getResources().getConfiguration().orientation);
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState)
	{
		super.onViewStateRestored(savedInstanceState);
		// rotated is true only when saved state exists and its orientation differs from the
		// current one. A restore in the same orientation, or a first creation, still records
		// analytics.
		rotated = savedInstanceState != null && savedInstanceState.getInt("ORIENTATION") != getResources().getConfiguration().orientation;
	}

	private void fillViewWithData()
	{
		if (corporateAccount.isAccountSignedIn())
		{
			corporateAccountParentLayout.showLoginInterface(false);

			CorporateSignOutView.CorporateSignOutViewAdapter corporateSignOutViewAdapter = new CorporateSignOutView.CorporateSignOutViewAdapter();

			corporateSignOutViewAdapter.accountName = corporateAccount.getCorporateLogin();
			// configureCorporateSignOutAdapter leaves the item list and description unset when the
			// fragment is not added, so only the account name is filled in that case.
			configureCorporateSignOutAdapter(corporateSignOutViewAdapter);

			corporateSignOutView.fillViewWithData(corporateSignOutViewAdapter);
		}
		else
		{
			configureLoginInterface();
		}
	}

	private void configureLoginInterface()
	{
		corporateAccountParentLayout.showLoginInterface(true);

		CorporateSignInView.CorporateSignInViewAdapter corporateSignInViewAdapter = new CorporateSignInView.CorporateSignInViewAdapter();
		corporateSignInViewAdapter.title = AppParameters.CORPORATE_SIGN_IN_PAGE_TITLE;
		corporateSignInViewAdapter.description = AppParameters.CORPORATE_SIGN_IN_PAGE_DESCRIPTION;
		corporateSignInViewAdapter.corporateLogin = corporateData.getLastSignedInCorporateLogin();
		corporateSignInViewAdapter.isForgottenPasswordLinkVisible = !Utils.isEmptyString(AppParameters.CORPORATE_PASSWORD_CHANGE_URL);
		corporateSignInViewAdapter.isCheckboxVisible = AppParameters.CORPORATE_AUTO_CONNECT_STRATEGY == CorporateAutoConnect.USER_DEFINED;
		corporateSignInViewAdapter.webLoginURL = AppParameters.CORPORATE_WEB_LOGIN_URL;

		corporateSignInView.fillViewWithData(corporateSignInViewAdapter);
	}

	private void configureCorporateSignOutAdapter(CorporateSignOutView.CorporateSignOutViewAdapter corporateSignOutAdapter)
	{
		// getString and getResources need an attached fragment, so nothing is added to the adapter
		// while the fragment is detached.
		if (!isAdded())
			return;

		// LinkedHashMap keeps the holder's rubric order. Rubrics that share a name collapse into
		// one entry, where the last count wins. For example, rubrics A with 3 issues and B with 5
		// give two items and a total of 8.
		Map<String, Integer> rubricPattern = new LinkedHashMap<>();
		SpannableStringBuilder descriptionText = new SpannableStringBuilder();
		int totalPublicationsPossessed = 0;

		for (IssueRubric issueRubric : genericMagDataHolder.getIssueRubrics())
		{
			rubricPattern.put(issueRubric.getRubricName(), issueRubric.getIssueCount());
		}

		for (String rubricName : rubricPattern.keySet())
		{
			CorporateAccountItemView.CorporateAccountItemViewAdapter corporateAccountItemViewAdapter = new CorporateAccountItemView.CorporateAccountItemViewAdapter();

			corporateAccountItemViewAdapter.rubricName = rubricName;
			// The boxed count from the map is unboxed here; its value was taken directly from
			// getIssueCount for that rubric.
			int publicationsPossessed = rubricPattern.get(rubricName);
			totalPublicationsPossessed += publicationsPossessed;
			// The count is printed with the default locale's digits, and the plural form is chosen
			// from the same number, so 1 and 5 may use different words.
			corporateAccountItemViewAdapter.documentCount = String.format(Locale.getDefault(), "%d %s", publicationsPossessed, getResources().getQuantityString(R.plurals.documents, publicationsPossessed));

			corporateSignOutAdapter.corporateAccountItemViewAdapterList.add(corporateAccountItemViewAdapter);
		}

		descriptionText.append(getString(R.string.you_have_access));
		descriptionText.append(" ");
		// startIndex marks where the count text begins, so the colour and bold spans cover only
		// the number and its word, not the leading phrase.
		int startIndex = descriptionText.length();
		descriptionText.append(String.format(Locale.getDefault(), "%d %s", totalPublicationsPossessed, getResources().getQuantityString(R.plurals.documents, totalPublicationsPossessed)));
		// SPAN_EXCLUSIVE_EXCLUSIVE keeps text that is appended later at either edge from picking
		// up the colour or the bold style.
		descriptionText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(corporateAccountParentLayout.getContext(), R.color.colorPrimary)), startIndex, descriptionText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		descriptionText.setSpan(new StyleSpan(Typeface.BOLD), startIndex, descriptionText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		corporateSignOutAdapter.description = descriptionText;
	}

	private void performSignIn(String login, String password)
	{
		// Both loaders are shown. The sign-in loader is hidden by the login manager callbacks, and
		// the sign-out loader by onContentIdListLoaded.
		corporateSignInView.setLoaderVisible(true);
		corporateSignInView.setForgottenPasswordLinkVisible(false);
		corporateSignOutView.setLoaderVisible(true);
		// The checkbox state is saved as the auto-connect setting before the connection attempt,
		// whatever its outcome.
		corporateData.setAutoConnectEnabled(corporateSignInView.isCheckboxChecked());
		corporateLoginManager.connectToCorporate(login, password);
	}

	private void performSignOut()
	{
		// Every stored corporate account is signed out, the login form is shown, and a
		// CorporateLoginEvent is posted so other subscribers can react to the change.
		corporateData.signOutAllCorporateAccounts();
		configureLoginInterface();
		EventBus.getDefault().post(new CorporateLoginEvent());
	}

	@Override
	public void onDestroy()
	{
		// Unregistering here ends event delivery before the fragment is destroyed.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
}
