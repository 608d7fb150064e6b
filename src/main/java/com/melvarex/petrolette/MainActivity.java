/*
 * Hosts the app's main screen: a bottom navigation bar whose tabs swap content fragments, plus
 * retained helper fragments for downloads, background data calls and podcasts, found by tag or
 * added once. Push and notification actions come from intents; one parsed from the launch intent
 * is run at once if startup is complete, otherwise it is kept in pendingPushAction until
 * OverviewLoadedEvent arrives. EventBus events for loaded data, RSS feeds, podcasts and
 * interstitials are handled between registration in onCreate and unregistration in onDestroy. A
 * service bound at creation is unbound at destruction, and the interstitial counter survives
 * recreation through the saved instance state.
 */
package com.melvarex.petrolette;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;

import com.melvarex.actions.DownloadIssueAction;
import com.melvarex.actions.ReadIssueAction;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionParser;
import com.melvarex.controllers.BookmarksParentFragment;
import com.melvarex.controllers.DialogFragmentDelegate;
import com.melvarex.controllers.LandingScreenFragment;
import com.melvarex.controllers.LibraryFragment;
import com.melvarex.controllers.MCSearchParentFragment;
import com.melvarex.controllers.OverviewFragment;
import com.melvarex.controllers.PlusSectionFragment;
import com.melvarex.controllers.PushActionDelegate;
import com.melvarex.controllers.RssFeedParentFragment;
import com.melvarex.controllers.SASInterstitialHelper;
import com.melvarex.events.AppDataLoadedEvent;
import com.melvarex.events.DisplayInterstitialEvent;
import com.melvarex.events.OverviewLoadedEvent;
import com.melvarex.events.PodcastEvent;
import com.melvarex.events.RssFeedLoadedEvent;
import com.melvarex.fcframework.helpers.FCAdManager;
import com.melvarex.fcframework.model.FCAdType;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.LandingScreenHelper;
import com.melvarex.helpers.PersistentDialog;
import com.melvarex.helpers.PodcastManager;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.utils.ObservableHandler;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.AudioPlayerView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity implements DialogFragmentDelegate
{
    //region<Constantes privées>
    private static final String SAS_INTERSTITIAL_COUNT = "sasInterstitialCount";

    //endregion<Constantes privées>
    //region<Variables privées>
    private GenericMagDataHolder genericMagDataHolder;
    private BottomNavigationView bottomNavigationView;
    /**
     * True during the two-second window after a first back press; a second press inside that
     * window finishes the task.
     */
    private boolean isToastShown;
    /**
     * Set and cleared by the DialogFragmentDelegate callbacks and read through
     * isFragmentDialogShown.
     */
    private boolean isFragmentDialogShown;
    private Toast toast;
    /**
     * Main-looper handler that times the back-press window; it is created at the end of onCreate.
     */
    private ObservableHandler observableHandler;
    /**
     * Id of the last selected tab; the selection listener ignores a selection equal to it, and the
     * programmatic selections also set it.
     */
    private int previousMenuId;
    private DownloadManager downloadManager;
    private WorkerFragment workerFragment;
    private PodcastManager podcastManager;
    /**
     * Holds the result of bindService and decides whether onDestroy unbinds.
     */
    private boolean onClearFromRecentServiceBound;
    /**
     * Set by showRssFragmentForName just before the RSS tab is selected, then passed to the RSS
     * fragment and reset by the listener; it is null until first set.
     */
    private String selectedRssFeedTitle;
    private SASInterstitialHelper sasInterstitialHelper;
    /**
     * Action parsed from the launch intent that waits for startup to complete; it is set back to
     * null once handled, so it runs at most once.
     */
    private UIAction pendingPushAction;
    private PushActionDelegate pushActionDelegate;
    private AudioPlayerViewController audioPlayerViewController;
    /**
     * Weak, so a fragment registered as delegate is not kept alive by the activity.
     */
    private WeakReference<BackButtonDelegate> backButtonDelegateWeakReference;

    //endregion<Variables privées>
    //region<Variables statiques>
    private static MainActivity activity;

    //endregion<Variables statiques>
    //region<Cycle de vie de l'activité>
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // A static reference to the last created instance, used by displayNetworkErrorDialog to
        // reach the fragment manager. It is reassigned on every onCreate and cleared when that
        // instance is destroyed.
        activity = this;

        //On enregistre l'activité auprès du bus d'événements
        EventBus.getDefault().register(this);

        // Must be assigned before handlePushAction, which asks it whether startup is complete; it
        // also serves as the Context for service intents and notifications.
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();

        // Also creates pushActionDelegate, which onOverviewLoaded, onRssFeedLoaded and
        // handleActionIntent use.
        handlePushAction();

        // Copies the stored settings into static AppParameters fields on every creation.
        parseUserPreferences();

        bottomNavigationView = findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnItemSelectedListener(onItemSelectedListener);

        //On lie le service qui capte la trace fermeture de l'application
        Intent onClearFromRecentServiceIntent = new Intent(genericMagDataHolder, OnClearFromRecentService.class);
        // The service is started from onServiceConnected. BIND_AUTO_CREATE creates it if it is not
        // running. The binding stands from here until unbindService, connected or not.
        onClearFromRecentServiceBound = bindService(onClearFromRecentServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        //On instancie les helpers
        sasInterstitialHelper = new SASInterstitialHelper(this);

        //On demarre les fragments d'accompagnement
        startDownloadFragment();
        // Must run after bottomNavigationView is assigned, because a newly added worker fragment
        // is followed by showOverview, which selects a tab.
        startWorkFragment();
        // Needs the inflated layout for audio_player_view; the controller it creates is used by
        // onStart and onPodcastEvent.
        startPodcastFragment();

        // The reference itself is never null, so onBackPressed can call get() without checking it.
        backButtonDelegateWeakReference = new WeakReference<>(null);

        if (savedInstanceState == null)
        {
            // This call and the one in startWorkFragment load OverviewFragment at most once
            // through the listener: after the first, previousMenuId equals the home id and the
            // listener returns early.
            showOverview();
            // A notification's intent that starts the activity is handed on as onNewIntent does.
            processIntentAction(getIntent());
        }
        else
        {
            // On recreation the fragment manager restores the fragments, so only the interstitial
            // count is restored; getInt yields 0 if the key is missing.
            sasInterstitialHelper.setCurrentCount(savedInstanceState.getInt(SAS_INTERSTITIAL_COUNT));
        }

        configureNotificationChannel();

        // Created last, so back presses handled before onCreate returns would find it null.
        observableHandler = new ObservableHandler(Looper.getMainLooper());
    }

    /**
     * Reads the "action" extra of the launch intent only; intents delivered later go through
     * onNewIntent and handleActionIntent.
     */
    private void handlePushAction()
    {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            String actionValue = bundle.getString("action");
            if (!Utils.isEmptyString(actionValue))
                pendingPushAction = UIActionParser.parseUIAction(actionValue);
        }

        pushActionDelegate = new PushActionDelegate(this);

        // If startup is not complete, the action stays pending until onOverviewLoaded runs it.
        if (pendingPushAction != null && genericMagDataHolder.isAppStartupCompleted())
        {
            pushActionDelegate.handleAction(pendingPushAction);
            pendingPushAction = null;
        }
    }

    /**
     * When a setting was never stored, the defaults are push on, Wi-Fi-only downloads off, and
     * tracking, analytics and error reporting on.
     */
    private void parseUserPreferences()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The stored value is an activation flag, so it is inverted into the disabled flag.
        AppParameters.PUSH_DISABLED = !sharedPreferences.getBoolean(getString(R.string.activate_push_key_name), true);

        String pushActivationState = AppParameters.PUSH_DISABLED ? "désactivé" : "activé";
        // Records the push state as a user property with a French label.
        AnalyticsManager.getAnalyticsManagerInstance().setUserProperty("état_activation_push", pushActivationState);

        AppParameters.DOWNLOAD_ON_WIFI_ONLY = sharedPreferences.getBoolean(getString(R.string.wifi_only_key_name), false);
        AppParameters.DATA_TRACKING_ACTIVATED = sharedPreferences.getBoolean(getString(R.string.authorise_tracking_key_name), true);
        AppParameters.ANALYTICS_GATHERING_ACTIVATED = sharedPreferences.getBoolean(getString(R.string.authorise_analytics_key_name), true);
        AppParameters.ERROR_REPORTING_ACTIVATED = sharedPreferences.getBoolean(getString(R.string.authorise_reporting_key_name), true);
    }

    //endregion<Cycle de vie de l'activité>
    //region<Gestion push et service>

    /**
     * On configure le canal de notifications pour être compatible avec les appareil sous Android Oreo et au dessus
     */
    private void configureNotificationChannel()
    {
        // Channels exist only from Android O on; older versions skip this block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            List<NotificationChannel> notificationChannelList = new ArrayList<>();

            //On configure l'attribue IMPORTANCE à DEFAULT : les notifications bénéficient d'un feedback sonore
            CharSequence name = getString(R.string.firebase_notification_channel_name);
            String id = getString(R.string.firebase_notification_channel_id);
            NotificationChannel notificationChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannelList.add(notificationChannel);

            //On configure l'attribue IMPORTANCE à LOW : les notifications ne bénéficient pas de feedback sonore
            name = getString(R.string.download_notification_channel_name);
            id = getString(R.string.download_notification_channel_id);
            notificationChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
            notificationChannelList.add(notificationChannel);

            //On configure l'attribue IMPORTANCE à LOW : les notifications ne bénéficient pas de feedback sonore
            name = getString(R.string.audio_notification_channel_name);
            id = getString(R.string.audio_notification_channel_id);
            notificationChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
            notificationChannelList.add(notificationChannel);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannels(notificationChannelList);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Written before super so the count is in the bundle that onCreate reads back on
        // recreation.
        outState.putInt(SAS_INTERSTITIAL_COUNT, sasInterstitialHelper.getCurrentCount());
        super.onSaveInstanceState(outState);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppDataLoadedEvent(AppDataLoadedEvent event)
    {
        // Nothing is added when LandingScreenHelper says the landing screen should be skipped.
        if (LandingScreenHelper.landingScreenShouldBeSkipped(this)) return;

        // Committed allowing state loss, as the data may land while the activity is stopped; the
        // screen then shows when the activity starts again.
        getSupportFragmentManager().beginTransaction().add(new LandingScreenFragment(), "landing_screen_fragment").commitAllowingStateLoss();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOverviewLoaded(OverviewLoadedEvent event)
    {
        // Only the first overview load after a deferred push action runs it; later loads find the
        // field null.
        if (pendingPushAction == null) return;

        pushActionDelegate.handleAction(pendingPushAction);
        pendingPushAction = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRssFeedLoaded(RssFeedLoadedEvent event)
    {
        // RSS feed loads are handed to the push delegate.
        pushActionDelegate.handleRssFeedLoadedEvent(event);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // getIntent still returns the launch intent here, so the new intent is routed directly
        // rather than through handlePushAction.
        processIntentAction(intent);
        super.onNewIntent(intent);
    }

    private void processIntentAction(Intent intent)
    {
        // Intents with a missing or unknown category are ignored.
        String category = intent.getStringExtra("intent_category");
        if (TextUtils.equals(category, "com.melvarex.petrolette.category.DOWNLOAD"))
            handleDownloadIntent(intent);
        else if (TextUtils.equals(category, "com.melvarex.petrolette.category.PODCAST"))
            handlePodcastIntent(intent);
        else if (TextUtils.equals(category, "com.melvarex.petrolette.category.ACTION"))
            handleActionIntent(intent);
    }

    private void handleDownloadIntent(Intent intent)
    {
        String contentId = intent.getStringExtra("contentId");
        // The issue is looked up from the contentId extra; only the cancel and read cases use it.
        Issue issue = genericMagDataHolder.getIssueByContentId(contentId);

        // An intent with no action does nothing.
        if (intent.getAction() == null) return;

        switch (intent.getAction())
        {
            case "com.melvarex.petrolette.action.RESUME_DOWNLOAD":
                // Resuming uses the issue the download manager holds, not the one named by
                // contentId.
                DownloadIssueAction.execute(this, downloadManager.getCurrentlyDownloadingIssue());
                break;

            case "com.melvarex.petrolette.action.CANCEL_DOWNLOAD":
                downloadManager.cancelDownload(issue);
                break;

            case "com.melvarex.petrolette.action.STOP_DOWNLOAD":
                downloadManager.stopDownload();
                break;

            case "com.melvarex.petrolette.action.READ":
                // All of the app's notifications are cleared before the issue is opened.
                NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(genericMagDataHolder);
                notificationManagerCompat.cancelAll();
                new ReadIssueAction(this).execute(issue);
                break;
        }
    }

    private void handlePodcastIntent(Intent intent)
    {
        podcastManager.handlePodcastIntent(intent);
    }

    private void handleActionIntent(Intent intent)
    {
        // Same parsing as handlePushAction, but the action runs at once without waiting for
        // startup.
        Bundle bundle = intent.getExtras();
        if (bundle == null) return;

        String actionValue = bundle.getString("action");
        if (!Utils.isEmptyString(actionValue))
            pushActionDelegate.handleAction(UIActionParser.parseUIAction(actionValue));
    }

    //endregion<Gestion push et service>
    //region<Ajout des fragments>
    private void startDownloadFragment()
    {
        // Looking up by tag reuses a fragment the manager kept across recreation, so only one
        // instance is added.
        downloadManager = ((DownloadManager) getSupportFragmentManager().findFragmentByTag("download_fragment"));
        if (downloadManager == null)
        {
            downloadManager = new DownloadManager();

            getSupportFragmentManager().beginTransaction().add(downloadManager, "download_fragment").commitAllowingStateLoss();
        }
    }

    private void startWorkFragment()
    {
        // Same lookup-or-add pattern as startDownloadFragment.
        workerFragment = ((WorkerFragment) getSupportFragmentManager().findFragmentByTag("work_fragment"));
        if (workerFragment == null)
        {
            workerFragment = new WorkerFragment();

            getSupportFragmentManager().beginTransaction().add(workerFragment, "work_fragment").commitAllowingStateLoss();
            // Home is selected only when a new worker fragment is added, not when an existing one
            // is reused.
            showOverview();
        }
    }

    private void startPodcastFragment()
    {
        podcastManager = ((PodcastManager) getSupportFragmentManager().findFragmentByTag("podcast_fragment"));
        if (podcastManager == null)
        {
            podcastManager = PodcastManager.getPodcastManager();

            getSupportFragmentManager().beginTransaction().add(podcastManager, "podcast_fragment").commitAllowingStateLoss();
        }

        AudioPlayerView playerView = findViewById(R.id.audio_player_view);
        // Binds the podcast manager to the player view; the controller is created again on each
        // onCreate.
        audioPlayerViewController = new AudioPlayerViewController(podcastManager, playerView);
    }

    private boolean isActivityResumed()
    {
        // Used to drop interstitial events that arrive while the activity is not in the
        // foreground.
        return getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }

    //endregion<Ajout des fragments>
    //region<Callback de cycle de vie>

    @Override
    protected void onStart()
    {
        super.onStart();
        // Runs each time the activity becomes visible, so the player view follows the current
        // podcast state.
        audioPlayerViewController.setUpAudioPlayerView();
    }

    @Override
    protected void onRestart()
    {
        // onRestart runs only after a stop, never on the first start.
        super.onRestart();
        //Lorsque l'activité est arrêtée puis redémarrée, on essaye à nouveau de récuperer toutes les données.
        workerFragment.launchDataWebServicesCalls(true);
    }

    /**
     * The dialog is shown on the fragment manager of the instance held in the static field.
     */
    public void displayNetworkErrorDialog()
    {
        // No main screen is left to show it on.
        if (activity == null) return;

        String appName = getString(R.string.app_name);
        String message = getString(R.string.internet_first_launch);
        int buttonTitle = R.string.retry;

        // The retry button launches the data calls again with false.
        PersistentDialog persistentDialog = PersistentDialog.newInstance(appName, message, buttonTitle, () -> workerFragment.launchDataWebServicesCalls(false));
        persistentDialog.show(activity.getSupportFragmentManager(), "persistent_dialog_tag");
    }

    //endregion<Callback de cycle de vie>
    //region<Callback listener>

    public void setBackButtonDelegate(BackButtonDelegate backButtonDelegate)
    {
        // Each call replaces the previous delegate; passing null clears it.
        this.backButtonDelegateWeakReference = new WeakReference<>(backButtonDelegate);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onPodcastEvent(PodcastEvent event)
    {
        // MAIN_ORDERED queues the event on the main thread even when it is posted from the main
        // thread.
        audioPlayerViewController.handlePodcastEvent(event);
    }

    //Callbacks serviceConnection

    @SuppressWarnings({"FieldCanBeLocal", "FieldMayBeFinal"})
    private final ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder)
        {
            // The cast holds because the service's onBind returns its LocalBinder.
            OnClearFromRecentService.LocalBinder binder = (OnClearFromRecentService.LocalBinder) iBinder;
            OnClearFromRecentService service = binder.getService();
            Intent intentService = new Intent(genericMagDataHolder, OnClearFromRecentService.class);
            // Starting the service as well as binding it keeps it running after onDestroy unbinds,
            // so its onTaskRemoved can still clean up and stop it.
            service.startService(intentService);
            // Marks the binding as active.
            onClearFromRecentServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The binding stays registered until unbindService, so onDestroy still unbinds it.
        }
    };

    //Callback Item selected listener
    @SuppressWarnings("FieldCanBeLocal")
    private final NavigationBarView.OnItemSelectedListener onItemSelectedListener = item ->
    {
        int itemId = item.getItemId();

        // Marks the item checked before the duplicate check, so reselecting the current tab still
        // shows it as checked.
        item.setChecked(true);

        //Évite une double entrée sur la page courante
        if (itemId == previousMenuId) return true;

        previousMenuId = itemId;

        // Each tab change either shows an interstitial or advances the counter; selecting the
        // current tab again does neither.
        incrementSASInterstitialCount();

        // Tabs are matched by title against string resources, not by item id.
        String menuText = item.getTitle().toString();

        if (TextUtils.equals(menuText, getString(R.string.home)))
            loadFragment(new OverviewFragment());
        else if (TextUtils.equals(menuText, getString(R.string.rss_feed)))
        {
            // The pending section title is used once; a later plain tap on the RSS tab passes the
            // reset value.
            loadFragment(RssFeedParentFragment.newInstance(selectedRssFeedTitle));
            selectedRssFeedTitle = "";
        } else if (TextUtils.equals(menuText, getString(R.string.rvf_search)) || TextUtils.equals(menuText, getString(R.string.mci_search)))
            loadFragment(MCSearchParentFragment.newInstance(menuText));
        else if (TextUtils.equals(menuText, getString(R.string.my_editions)))
            loadFragment(new LibraryFragment());
        else if (TextUtils.equals(menuText, getString(R.string.bookmarks)))
            loadFragment(new BookmarksParentFragment());
        else if (TextUtils.equals(menuText, getString(R.string.more)))
            loadFragment(new PlusSectionFragment());

        // Returning true keeps the item selected even when no title matched.
        return true;
    };

    /**
     * Réinitialise la sélection de l'onglet à l'accueil
     */
    public void showOverview()
    {
        // The listener runs with the home id and loads OverviewFragment unless home is already the
        // recorded tab.
        bottomNavigationView.setSelectedItemId(R.id.action_home);
        previousMenuId = R.id.action_home;
    }

    /**
     * On affiche le fragment RSS de la bonne rubrique si la navigation correspond pas déjà à cette rubrique
     *
     * @param itemTitle La rubrique article à afficher
     */
    public void showRssFragmentForName(final String itemTitle)
    {
        //On récupere le menu du bottomNavigationView et on le parcourt à la recherche de l'onglet RSS
        //On le selectionne puis on sort de la fonction
        Menu menu = bottomNavigationView.getMenu();
        // Scans for the first item titled as the RSS tab; if none exists, nothing changes.
        for (int i = 0, size = menu.size(); i < size; i++)
        {
            MenuItem menuItem = menu.getItem(i);

            if (TextUtils.equals(menuItem.getTitle(), getString(R.string.rss_feed)))
            {
                // Set before selecting because the selection runs the listener, which reads it; if
                // the RSS tab is already the recorded tab, the listener returns early and the
                // title waits for the next RSS tap.
                selectedRssFeedTitle = itemTitle;

                bottomNavigationView.setSelectedItemId(menuItem.getItemId());
                previousMenuId = menuItem.getItemId();
                return;
            }
        }
    }

    private void incrementSASInterstitialCount()
    {
        // Either the interstitial is shown or the counter is incremented, never both on one tab
        // change.
        if (sasInterstitialHelper.isInterstitialAllowedToDisplay())
            sasInterstitialHelper.displaySASInterstitial(AppParameters.SAS_SITE_ID, AppParameters.SAS_INTERSTITIAL_PAGE_ID, AppParameters.SAS_INTERSTITIAL_FORMAT_ID);
        else
            sasInterstitialHelper.incrementCount();
    }

    private void loadFragment(Fragment fragment)
    {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.main_fragment_container, fragment);
        fragmentTransaction.addToBackStack(null);
        // Allowing state loss keeps a tab change made after the state is saved from throwing.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onDisplayInterstitialEventReceived(DisplayInterstitialEvent event)
    {
        // Events arriving while the activity is not resumed, or for any other ad type, are
        // dropped.
        if (!isActivityResumed() || event.getFcAdType() != FCAdType.INTERSTITIAL) return;

        // The displayed tag is sent as soon as display is requested; the selected tag is sent only
        // from the callback.
        FCAdManager.getInstance(this).displayInterstitial(this, () -> sendInterstitialTag(event, "interstitiel_selectionné"));
        sendInterstitialTag(event, "interstitiel_affiché");
    }

    private void sendInterstitialTag(DisplayInterstitialEvent event, String tagName)
    {
        AnalyticTag tag = AnalyticTag.newInstance(tagName);
        tag.addParameter("nom", event.getAdName());
        AnalyticsManager.getAnalyticsManagerInstance().sendTag(tag);
    }


    //Callbacks de l'interface de DialogFragmentDelegate
    @Override
    public void onShowDialog()
    {
        isFragmentDialogShown = true;
    }

    @Override
    public void onDismissDialog()
    {
        isFragmentDialogShown = false;
    }

    /**
     * Lets other components check whether a dialog fragment reported itself shown and not yet
     * dismissed.
     */
    public boolean isFragmentDialogShown()
    {
        return isFragmentDialogShown;
    }

    //On précise le délai d'affichage du toast informatif
    @Override
    public void onBackPressed()
    {
        //Si un fragment a enregistré son délégué auprès de l'activité, on envoie l'évènement de touche back à ce délégué
        if (backButtonDelegateWeakReference.get() != null)
        {
            BackButtonDelegate backButtonDelegate = backButtonDelegateWeakReference.get();
            // A delegate that reports the event handled stops the default double-press exit.
            if (backButtonDelegate.onBackButtonPressedEventHandled()) return;
        }

        // Example: a press at 0 ms shows the toast and schedules the reset for 2000 ms; a press at
        // 1500 ms finishes the task, while a press at 2500 ms shows the toast again.
        if (toast != null && isToastShown)
            finishAndRemoveTask();
        else
        {
            toast = Toast.makeText(this, getString(R.string.back_toast_message), Toast.LENGTH_SHORT);
            toast.show();
            isToastShown = true;

            // If a reset with id 201 is already pending, no second one is scheduled.
            if (observableHandler.hasActiveRunnable(201)) return;

            observableHandler.postDelayed(201, 2000, () ->
            {
                isToastShown = false;
                // After the reset runs, the pending reset is removed, so the next first press can
                // schedule a new one.
                observableHandler.removeCallbacks();
            });
        }
    }

    //endregion<Callback Listener>
    //region<Destruction de l'activité>
    @Override
    protected void onDestroy()
    {
        // The service is unbound only if bindService accepted the binding.
        if (onClearFromRecentServiceBound)
        {
            unbindService(serviceConnection);
            onClearFromRecentServiceBound = false;
        }

        // Releases the interstitial held by the helper before the activity goes away.
        sasInterstitialHelper.destroySASInterstitial();

        //On se retire du bus d'événement
        EventBus.getDefault().unregister(this);

        // Cleared only if the static field still points to this instance, so destroying an older
        // instance after a newer onCreate keeps the newer one.
        if (activity == this) activity = null;

        super.onDestroy();
    }
    //endregion<Destruction de l'activité>
}
