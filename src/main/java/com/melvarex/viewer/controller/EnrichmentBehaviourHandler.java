/*
 * Turns user actions on a page's enrichment views into behaviour: launching fullscreen activities,
 * activating other views, opening links or email, and changing pages. Each listener field receives
 * an enrichment id from a view, looks up its Enrichment in the DocumentPage list, and casts its
 * specificProperties to the expected type. Button actions can also reach sibling views in the
 * EnrichmentLayout, matched by tag. Local resource paths are built by putting enrichmentPath in
 * front of the relative names stored in the properties.
 */
package com.melvarex.viewer.controller;

import android.content.ContextWrapper;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.melvarex.viewer.core.R;
import com.melvarex.viewer.model.ButtonProperties;
import com.melvarex.viewer.model.DocumentPage;
import com.melvarex.viewer.model.Enrichment;
import com.melvarex.viewer.model.SlideshowProperties;
import com.melvarex.viewer.model.VideoProperties;
import com.melvarex.viewer.model.WebProperties;
import com.melvarex.viewer.utils.ReaderUtils;
import com.melvarex.viewer.view.BaseEnrichmentView;
import com.melvarex.viewer.view.ButtonView;
import com.melvarex.viewer.view.EnrichmentLayout;
import com.melvarex.viewer.view.FileVideoView;
import com.melvarex.viewer.view.HTMLView;
import com.melvarex.viewer.view.SlideshowView;
import com.melvarex.viewer.view.WebMediaView;
import com.melvarex.viewer.view.YoutubeView;
import com.melvarex.viewer.view.fullscreen.FullScreenDiapoActivity;
import com.melvarex.viewer.view.fullscreen.FullScreenFileVideoActivity;
import com.melvarex.viewer.view.fullscreen.FullScreenHTMLActivity;
import com.melvarex.viewer.view.fullscreen.FullScreenWebMediaActivity;
import com.melvarex.viewer.view.fullscreen.FullScreenYoutubeActivity;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Uses the layout's context as its base, so every startActivity call here starts from that
 * context.
 */
public class EnrichmentBehaviourHandler extends ContextWrapper {

    //Fields
    private final DocumentPage documentPage;
    private final EnrichmentLayout enrichmentLayout;
    /**
     * Prefix put in front of relative resource names; it must end with its own separator because
     * it is joined by plain string concatenation.
     */
    private final String enrichmentPath;

    public EnrichmentBehaviourHandler(final DocumentPage documentPage, final EnrichmentLayout enrichmentLayout, final String enrichmentPath) {
        super(enrichmentLayout.getContext());
        this.documentPage = documentPage;
        this.enrichmentLayout = enrichmentLayout;
        this.enrichmentPath = enrichmentPath;
    }

    /**
     * Linear search that returns the first Enrichment whose id matches, or null; the listeners
     * below dereference the result directly except in the slave lookups.
     */
    private Enrichment getEnrichmentPropertiesFromId(String enrichmentId) {
        for (Enrichment enrichment : documentPage.getEnrichmentList()) {
            if (TextUtils.equals(enrichment.id, enrichmentId)) {
                return enrichment;
            }
        }
        return null;
    }

    /**
     * Matches a child by the string form of its tag, so every child needs a non-null tag, and a
     * matching child must be a BaseEnrichmentView; it returns null when nothing matches.
     */
    private BaseEnrichmentView getBaseEnrichmentViewById(String enrichmentId) {
        for (int i = 0; i < enrichmentLayout.getChildCount(); i++) {
            if (TextUtils.equals(enrichmentLayout.getChildAt(i).getTag().toString(), enrichmentId)) {
                return (BaseEnrichmentView) enrichmentLayout.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Web media and YouTube views share one launcher, which picks the activity from the source
     * text.
     */
    protected final WebMediaView.OnWebMediaViewEventListener onWebMediaViewEventListener = enrichmentId -> {
        //Open web media in fullscreen mode
        WebProperties webProperties = (WebProperties) getEnrichmentPropertiesFromId(enrichmentId).specificProperties;
        launchFullscreenWebMedia(webProperties);
    };

    protected final YoutubeView.OnYoutubeViewEventListener onYoutubeViewEventListener = youtubeEnrichmentId -> {
        WebProperties youtubeProperties = (WebProperties) getEnrichmentPropertiesFromId(youtubeEnrichmentId).specificProperties;
        launchFullscreenWebMedia(youtubeProperties);
    };

    /**
     * Runs button behaviour: a click executes each configured action in list order, and a check
     * change drives each slave enrichment.
     */
    protected final ButtonView.OnButtonViewEventListener onButtonViewEventListener = new ButtonView.OnButtonViewEventListener() {

        @Override
        public void onButtonClicked(String enrichmentId) {
            //Get button properties
            Enrichment buttonEnrichmentProperties = getEnrichmentPropertiesFromId(enrichmentId);
            // Assumes the clicked enrichment exists and carries ButtonProperties.
            List<ButtonProperties.ButtonAction> buttonActionList = ((ButtonProperties) buttonEnrichmentProperties.specificProperties).buttonActionsList;
            // Every action runs, so a single click can, for example, activate a slave and then
            // change page.
            for (ButtonProperties.ButtonAction buttonAction : buttonActionList) {
                switch (buttonAction.buttonAction) {
                    case ACTIVATION:
                        // An unknown slave id skips only this action; continue resumes the for
                        // loop, not the switch.
                        Enrichment slaveEnrichmentPropertiesFromId = getEnrichmentPropertiesFromId(buttonAction.slaveId);
                        if (slaveEnrichmentPropertiesFromId == null) {
                            continue;
                        }
                        // Fullscreen-only slaves have no inline view to activate, so they are
                        // opened in an activity instead.
                        if (slaveEnrichmentPropertiesFromId.displayType == Enrichment.DisplayType.FULLSCREEN_ONLY) {
                            if (slaveEnrichmentPropertiesFromId.specificProperties instanceof SlideshowProperties) {
                                // Click-triggered slideshows open at position 1, while fullscreen
                                // videos below start at playback position 0.
                                launchFullscreenSlideshow(1, slaveEnrichmentPropertiesFromId);
                            }
                            if (slaveEnrichmentPropertiesFromId.specificProperties instanceof VideoProperties) {
                                VideoProperties videoProperties = (VideoProperties) slaveEnrichmentPropertiesFromId.specificProperties;
                                launchFullscreenVideoFile(0, videoProperties);
                            }
                            if (slaveEnrichmentPropertiesFromId.specificProperties instanceof WebProperties) {
                                WebProperties webProperties = (WebProperties) slaveEnrichmentPropertiesFromId.specificProperties;

                                // Embed sources go to the web media or YouTube player, and all
                                // other source types go to the HTML activity.
                                if (webProperties.sourceType == WebProperties.SourceType.EMBED) {
                                    launchFullscreenWebMedia(webProperties);
                                } else {
                                    launchFullscreenHTML(webProperties);
                                }
                            }


                        } else {
                            // Button slaves are fired through activateAsSlave(); other slaves must
                            // have a view in this layout, or the call on the lookup result fails.
                            if (slaveEnrichmentPropertiesFromId.enrichmentType == Enrichment.EnrichmentType.BUTTON) {
                                ButtonView buttonView = (ButtonView) getBaseEnrichmentViewById(buttonAction.slaveId);
                                buttonView.activateAsSlave();
                            } else {
                                getBaseEnrichmentViewById(buttonAction.slaveId).activate();
                            }
                        }
                        break;
                    case OPEN_URL:
                        // destinationURL holds a web address for OPEN_URL but an email address for
                        // OPEN_EMAIL.
                        ReaderUtils.openWebPageInBrowser(getBaseContext(), buttonAction.destinationURL);
                        break;
                    case OPEN_EMAIL:
                        // message/rfc822 limits the chooser to apps that handle email, and the
                        // address fills the recipient list.
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("message/rfc822");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{buttonAction.destinationURL});
                        startActivity(Intent.createChooser(emailIntent, getString(R.string.choose_email_client)));
                        break;
                    case GO_TO_PAGE:
                        // Page navigation goes through the shared controller instance, which must
                        // exist when the button is clicked.
                        ReaderViewController.getReaderViewControllerInstance().goToPage(buttonAction.destinationPageNumber);
                        break;
                }
            }
        }

        @Override
        public void onButtonChecked(String enrichmentId, boolean isChecked) {
            // Unlike a click, a check change handles every action as a slave link, whatever its
            // action type.
            List<ButtonProperties.ButtonAction> buttonActionList = ((ButtonProperties) getEnrichmentPropertiesFromId(enrichmentId).specificProperties).buttonActionsList;
            for (ButtonProperties.ButtonAction buttonAction : buttonActionList) {
                Enrichment slaveEnrichmentPropertiesFromId = getEnrichmentPropertiesFromId(buttonAction.slaveId);
                if (slaveEnrichmentPropertiesFromId == null) {
                    continue;
                }
                // Fullscreen-only slaves are opened on both check and uncheck, because isChecked
                // is not consulted here.
                if (slaveEnrichmentPropertiesFromId.displayType == Enrichment.DisplayType.FULLSCREEN_ONLY) {
                    if (slaveEnrichmentPropertiesFromId.specificProperties instanceof SlideshowProperties) {
                        launchFullscreenSlideshow(1, slaveEnrichmentPropertiesFromId);
                    }
                    if (slaveEnrichmentPropertiesFromId.specificProperties instanceof VideoProperties) {
                        VideoProperties videoProperties = (VideoProperties) slaveEnrichmentPropertiesFromId.specificProperties;
                        launchFullscreenVideoFile(0, videoProperties);
                    }
                    if (slaveEnrichmentPropertiesFromId.specificProperties instanceof WebProperties) {
                        WebProperties webProperties = (WebProperties) slaveEnrichmentPropertiesFromId.specificProperties;

                        if (webProperties.sourceType == WebProperties.SourceType.EMBED) {
                            launchFullscreenWebMedia(webProperties);
                        } else {
                            launchFullscreenHTML(webProperties);
                        }
                    }
                } else {
                    // The view is looked up before the type test because both branches below use
                    // it.
                    BaseEnrichmentView baseEnrichmentView = getBaseEnrichmentViewById(buttonAction.slaveId);
                    if (slaveEnrichmentPropertiesFromId.enrichmentType == Enrichment.EnrichmentType.BUTTON) {
                        ButtonProperties slaveButtonProperties = (ButtonProperties) slaveEnrichmentPropertiesFromId.specificProperties;
                        //If slave is a push button. Start the play action
                        if (slaveButtonProperties.buttonType == ButtonProperties.ButtonType.PUSH) {
                            ((ButtonView) baseEnrichmentView).activateAsSlave();
                        }
                        //If slave is a switch button. Check / Uncheck button depending on the isChecked parameter
                        else if (slaveButtonProperties.buttonType == ButtonProperties.ButtonType.SWITCH) {
                            ((ButtonView) baseEnrichmentView).setChecked(isChecked);
                        }
                    } else {
                        // Views are changed only when their state differs from isChecked, so
                        // repeated events never activate or deactivate twice.
                        if (baseEnrichmentView.isViewActivated() && !isChecked) {
                            baseEnrichmentView.deactivate();
                        } else if (!baseEnrichmentView.isViewActivated() && isChecked) {
                            baseEnrichmentView.activate();
                        }
                    }
                }
            }
        }
    };

    protected final HTMLView.OnHTMLViewEventListener onHTMLViewEventListener = htmlEnrichmentId -> {
        //Open HTML view in fullscreen mode
        WebProperties htmlProperties = (WebProperties) getEnrichmentPropertiesFromId(htmlEnrichmentId).specificProperties;
        launchFullscreenHTML(htmlProperties);
    };

    /**
     * Reopens the slideshow at the index the inline view was showing.
     */
    protected final SlideshowView.OnSlideshowViewEventListener onDiapoViewEventListener = (diapoEnrichmentId, currentPosition) -> {
        //Open slideshow in fullscreen at the same position
        launchFullscreenSlideshow(currentPosition, getEnrichmentPropertiesFromId(diapoEnrichmentId));
    };

    /**
     * Carries the inline playback position over so fullscreen playback goes on from the same
     * point.
     */
    protected final FileVideoView.OnFileVideoViewEventListener onFileVideoViewEventListener = (fileVideoEnrichmentId, currentPosition) -> {
        //Open File Video View in fullscreen at the same position in Fullscreen mode
        VideoProperties fileVideoProperties = (VideoProperties) getEnrichmentPropertiesFromId(fileVideoEnrichmentId).specificProperties;
        launchFullscreenVideoFile(currentPosition, fileVideoProperties);
    };

    private void launchFullscreenSlideshow(int initialPosition, Enrichment diapoEnrichment) {
        SlideshowProperties slideshowProperties = (SlideshowProperties) diapoEnrichment.specificProperties;

        final ArrayList<String> slideshowSlideList = new ArrayList<>();

        for (SlideshowProperties.SlideshowChild slideshowChild : slideshowProperties.slideshowChildrenList) {
            // Each slide becomes "path#scaleType#legend", for example prefix "/p/", resource
            // "a.jpg", scale type string "X" and no legend give "/p/a.jpg#X#".
            String slideProperties = String.format(Locale.getDefault(), "%s#%s#%s", enrichmentPath + slideshowChild.resource, slideshowChild.scaleType, ReaderUtils.isEmptyString(slideshowChild.legend) ? "" : slideshowChild.legend);
            slideshowSlideList.add(slideProperties);
        }
        //Create intent to launch fullscreen slideshow activity
        Intent diapoIntent = new Intent(getBaseContext(), FullScreenDiapoActivity.class);

        //Put intent extras
        diapoIntent.putStringArrayListExtra("diapo_slide_list_key", slideshowSlideList);
        // The loop, marks and auto-slide values come straight from the slideshow properties, and
        // the background colour comes from the placement zone.
        diapoIntent.putExtra("diapo_is_repeated_key", slideshowProperties.loop);
        diapoIntent.putExtra("diapo_position_key", initialPosition);
        diapoIntent.putExtra("diapo_show_marks_key", slideshowProperties.slideMarksShown);
        diapoIntent.putExtra("diapo_auto_slide_key", slideshowProperties.durationBeforeAutomaticSlide);
        diapoIntent.putExtra("background_color_key", diapoEnrichment.placementZone.color);
        //Launch fullscreen activity
        startActivity(diapoIntent);
    }

    private void launchFullscreenWebMedia(WebProperties webProperties) {
        // Any source containing "youtube" takes the YouTube branch; the video id is the last path
        // segment, for example "/embed/abc123" gives "abc123".
        if (webProperties.source.contains("youtube")) {
            try {
                URI youtubeUri = new URI(webProperties.source);
                String[] pathSegments = youtubeUri.getPath().split("/");
                String youtubeId = pathSegments[pathSegments.length - 1];
                //Create intent to launch fullscreen video activity
                Intent youtubeIntent = new Intent(getBaseContext(), FullScreenYoutubeActivity.class);
                //Put intent extras
                youtubeIntent.putExtra("youtube_key", youtubeId);
                //Launch fullscreen
                startActivity(youtubeIntent);
            } catch (URISyntaxException e) {
                // An unparsable URI is only logged, so nothing opens for that source.
                Log.e("YOUTUBE", e.getLocalizedMessage());
            }
        } else {
            // Other web media is handed to the web media activity as the raw source string.
            Intent webMediaIntent = new Intent(getBaseContext(), FullScreenWebMediaActivity.class);
            //Put intent extras
            webMediaIntent.putExtra("web_media_link_key", webProperties.source);
            //Launch fullscreen
            startActivity(webMediaIntent);
        }

    }

    private void launchFullscreenHTML(WebProperties htmlProperties) {
        //Create intent to launch fullscreen HTML activity
        Intent htmlIntent = new Intent(getBaseContext(), FullScreenHTMLActivity.class);
        //Put intent extras
        if (htmlProperties.sourceType == WebProperties.SourceType.WEB) {
            // Web sources are passed as is; for any other type the source is treated as a local
            // file under enrichmentPath.
            htmlIntent.putExtra("url_link_key", htmlProperties.source);
        } else {
            htmlIntent.putExtra("url_link_key", "file:///" + enrichmentPath + htmlProperties.source);
        }
        //Launch fullscreen
        startActivity(htmlIntent);
    }

    private void launchFullscreenVideoFile(int videoPlaybackPosition, VideoProperties videoProperties) {
        //Create intent to launch fullscreen video activity
        Intent fileVideoIntent = new Intent(getBaseContext(), FullScreenFileVideoActivity.class);
        //Put intent extras
        if (URLUtil.isValidUrl(videoProperties.source)) {
            fileVideoIntent.putExtra("video_url_path_key", videoProperties.source);
        } else {
            fileVideoIntent.putExtra("file_video_path_key", enrichmentPath + videoProperties.source);
        }
        // Position and loop flag are sent for both remote and local videos.
        fileVideoIntent.putExtra("playback_position_key", videoPlaybackPosition);
        fileVideoIntent.putExtra("video_is_repeated_key", videoProperties.loop);
        //Launch fullscreen
        startActivity(fileVideoIntent);
    }
}
