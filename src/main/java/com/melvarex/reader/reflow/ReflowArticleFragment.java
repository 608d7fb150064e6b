/*
 * Shows one reflowed article: its HTML is read from the issue's reflow folder in a background
 * task, loaded into a ReflowArticleView and its plain text handed to a TTS helper. The article
 * arrives as JSON in the arguments and is parsed in onViewCreated, which needs ReflowActivity as
 * host to find the reflow path. Registration on the EventBus from onCreate to onDestroy lets zoom
 * and TTS notification events reach every live page. Zoom is kept in the argument bundle so a
 * rebuilt view uses the latest value.
 */
package com.melvarex.reader.reflow;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.model.GenericConst;
import com.melvarex.model.ReflowArticle;
import com.melvarex.petrolette.R;
import com.melvarex.reader.ReaderEventsManager;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ReflowArticleFragment extends Fragment {
    /**
     * Argument keys; ZOOM_FACTOR is also used in the saved state.
     */
    private static final String ARTICLE_DATA = "articleData";
    private static final String ZOOM_FACTOR = "zoomFactor";

    private TTSHelper ttsHelper;
    private ReflowArticleView reflowArticleView;
    private float zoomFactor;
    private ReflowArticle reflowArticle;

    private final ReflowArticleView.ReflowArticleViewCallback reflowArticleViewCallback = new ReflowArticleView.ReflowArticleViewCallback() {
        @Override
        public void onURLLoad(String url) {
            // Any URL except the fixed gallery marker opens in the browser; the marker opens the
            // gallery only when the article has images.
            if (!TextUtils.equals(url, "http://melvarex.fake.launchgallery")) {
                Utils.openWebPageInBrowser(requireContext(), url);
                return;
            }

            if (reflowArticle.getAssociatedImages().size() > 0) {
                final ReflowGalleryFragment reflowGalleryFragment = ReflowGalleryFragment.newInstance(reflowArticle.getAssociatedImages());
                reflowGalleryFragment.show(getChildFragmentManager(), GenericConst.REFLOW_GALLERY_FRAGMENT_TAG);
            }
        }

        @Override
        public void onReadTextClicked() {
            // Toggles speech: pauses while speaking, otherwise starts reading and switches the
            // button to its playing state.
            if (ttsHelper.isSpeakingText()) {
                ttsHelper.pauseText();
                reflowArticleView.setReaderButtonPaused();
            } else {
                ttsHelper.readText();
                reflowArticleView.setReaderButtonPlaying();
                ReaderEventsManager.getReaderEventsManager().tagSpeakReflowArticle(reflowArticle.title);
            }
        }
    };

    public static ReflowArticleFragment newInstance(float zoomFactor, ReflowArticle reflowArticle) {
        final ReflowArticleFragment reflowArticleFragment = new ReflowArticleFragment();
        final Bundle argsBundle = new Bundle();
        // The article travels as a JSON string so it survives the pager recreating this fragment
        // from its arguments.
        argsBundle.putString(ARTICLE_DATA, reflowArticle.parseToJSON().toString());
        argsBundle.putFloat(ZOOM_FACTOR, zoomFactor);
        reflowArticleFragment.setArguments(argsBundle);
        return reflowArticleFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so events can arrive before the view or
        // TTS helper exist.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        reflowArticleView = (ReflowArticleView) inflater.inflate(R.layout.reflow_article_layout, container, false);
        reflowArticleView.setReflowArticleViewCallback(reflowArticleViewCallback);

        return reflowArticleView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A missing or unreadable argument leads to the caught JSONException below, leaving
        // reflowArticle unfilled.
        String articleJSONString = requireArguments().getString(ARTICLE_DATA, "");

        // The argument holds the latest zoom, since zoom events update it too; saved state can
        // be older, from before the pager rebuilt this page.
        zoomFactor = requireArguments().getFloat(ZOOM_FACTOR, 1.0f);

        reflowArticle = new ReflowArticle();
        // Created only here, so ttsHelper is null before onViewCreated; the visibility and event
        // handlers check for that.
        ttsHelper = new TTSHelper(requireActivity());

        try {
            reflowArticle.fillObjectFromJSON(new JSONObject(articleJSONString));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String articleId = reflowArticle.id;
        final String reflowPath = ((ReflowActivity) requireActivity()).getReflowPath();
        // Candidate files are html/<id>_encrypt.html and html/<id>.html under the reflow path;
        // externalDir is a file URI ending in a slash.
        final String encryptedHtmlFilePath = String.format("%s/html/%s_encrypt.html", reflowPath, articleId);
        final String decryptedHtmlFilePath = String.format("%s/html/%s.html", reflowPath, articleId);
        final String externalDir = String.format("file://%s/", reflowPath);

        Utils.executeTask(() -> {
            // Stays empty when neither file yields content.
            String finalHtmlContent = "";

            // Try to get encrypted html content if any first
            final File encryptedHtmlFile = new File(encryptedHtmlFilePath);

            if (encryptedHtmlFile.exists()) {
                String encryptedHtmlContent = GenericFileUtils.readFileFromExternalStorage(encryptedHtmlFile.getPath());

                // Decoding is skipped for an empty file, and an empty decoded result is not used.
                if (!Utils.isEmptyString(encryptedHtmlContent)) {
                    encryptedHtmlContent = GenericFileUtils.decodeAndDecryptText(encryptedHtmlContent);
                }

                if (!Utils.isEmptyString(encryptedHtmlContent)) {
                    finalHtmlContent = formatMediaFilePaths(encryptedHtmlContent, externalDir);
                }
            }

            // Try to get plain html content if any (it takes precedence over the encrypted one)
            final File decryptedHtmlFile = new File(decryptedHtmlFilePath);

            // The plain file, when readable, overwrites anything taken from the encrypted one.
            if (decryptedHtmlFile.exists()) {
                String decryptedHtmlContent = GenericFileUtils.readFileFromExternalStorage(decryptedHtmlFile.getPath());

                if (!Utils.isEmptyString(decryptedHtmlContent)) {
                    finalHtmlContent = formatMediaFilePaths(decryptedHtmlContent, externalDir);
                }
            }

            ttsHelper.setTitle(reflowArticle.title);
            // Speech gets text extracted from the HTML, before the trailing breaks are added to
            // the displayed copy.
            ttsHelper.addText(Utils.textFromHtml(finalHtmlContent).toString());
            final String htmlContent = finalHtmlContent + "<br><br><br><br>";

            // Display text
            reflowArticleView.post(() -> {
                reflowArticleView.loadDataToWebView(htmlContent);
                reflowArticleView.setZoomFactor(zoomFactor);
            });
        });
    }

    private String formatMediaFilePaths(String htmlContent, String externalDir) {
        // Since issue content is out of the APK, we need to tweak relative path to media to get an absolute URI path.
        htmlContent = htmlContent.replace("../", externalDir);

        return htmlContent;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putFloat(ZOOM_FACTOR, zoomFactor);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        // The pager passes false for a page that stops being current; that stops speech and resets
        // the button.
        super.setMenuVisibility(menuVisible);

        // Stop speaking if fragment becomes invisible and TTS has been initialized
        if (ttsHelper != null && !menuVisible) {
            ttsHelper.stop();
            reflowArticleView.setReaderButtonPaused();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onZoomChangedEvent(ZoomChangedEvent zoomChangedEvent) {
        zoomFactor = zoomChangedEvent.getZoomFactor();
        // Written into the arguments so a view rebuilt later starts with this zoom.
        requireArguments().putFloat(ZOOM_FACTOR, zoomFactor);
        // Before onCreateView there is no view yet; it takes the zoom from the argument once built.
        if (reflowArticleView != null) {
            reflowArticleView.setZoomFactor(zoomFactor);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTTSNotificationEvent(TTSNotificationEvent ttsNotificationEvent) {
        if (ttsHelper != null) {
            // A NONE state reaches the helper but matches no case below, so the button is left as
            // it is.
            ttsHelper.handleTTSNotificationEvent(ttsNotificationEvent);
        }

        // Before onCreateView there is no reader button to update.
        if (reflowArticleView == null) {
            return;
        }

        switch (ttsNotificationEvent.getTTSState()) {
            case STARTED: {
                reflowArticleView.setReaderButtonPlaying();
                break;
            }
            case PAUSED:
            case STOPPED: {
                reflowArticleView.setReaderButtonPaused();
                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered before stopping speech, so no late event reaches this fragment during
        // teardown.
        EventBus.getDefault().unregister(this);
        if (ttsHelper != null) {
            ttsHelper.stop();
        }

        super.onDestroy();
    }
}
