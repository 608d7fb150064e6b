/*
 * Builds its children in code: a centred indeterminate spinner, a horizontal progress bar along
 * the bottom with 8 dp margins, and a centred pause/play button over a translucent black
 * background. fillViewWithData applies an adapter's state in a fixed order, and the individual
 * setters let a caller update parts of it later. A button click reads the stored paused flag to
 * decide between restarting and stopping the download.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.melvarex.petrolette.R;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * Dark layer laid over a cover while its issue is in the download queue: a spinner while it waits,
 * then the download progress with a pause / restart button.
 */
public class CoverLayerView extends FrameLayout {

    public static class CoverLayerViewAdapter {
        public boolean coverLayerVisible;
        public boolean isProgressVisible;
        public boolean isWaitingForDownload;
        public boolean isPaused;
        public int progress;
        public CoverLayerViewCallback coverLayerViewCallback;
    }

    public interface CoverLayerViewCallback {
        void onRestartDownloadButtonClicked();

        void onStopDownloadButtonClicked();
    }

    private final ProgressBar waitingProgressBar;
    private final ProgressBar progressBar;
    private final ImageView pauseButton;
    /**
     * Mirrors the button's current icon and is set only through setPaused, so a click always
     * matches what the user sees.
     */
    private boolean isPaused;
    /**
     * Held weakly like the other view callbacks; without a callback (cover thumbnails) the button
     * only shows the state.
     */
    private WeakReference<CoverLayerViewCallback> coverLayerViewCallbackWeakReference = new WeakReference<>(null);

    public CoverLayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Black at alpha 150 out of 255, so the cover stays faintly visible underneath.
        setBackgroundColor(Color.argb(150, 0, 0, 0));

        waitingProgressBar = new ProgressBar(context);
        waitingProgressBar.setIndeterminate(true);
        addView(waitingProgressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // With a max of 100, progress values are percentages, and values outside 0 to 100 are
        // clamped by the ProgressBar.
        progressBar.setMax(100);
        LayoutParams progressParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        int margin = Utils.convertDpToPx(context, 8);
        progressParams.setMargins(margin, 0, margin, margin);
        addView(progressBar, progressParams);

        pauseButton = new ImageView(context);
        pauseButton.setOnClickListener(v -> {
            CoverLayerViewCallback callback = coverLayerViewCallbackWeakReference.get();
            if (callback == null)
                return;
            // Paused sends a restart and playing sends a stop. Without a callback the click does
            // nothing.
            if (isPaused)
                callback.onRestartDownloadButtonClicked();
            else
                callback.onStopDownloadButtonClicked();
        });
        // This sets the button's layout params before addView, so the button starts at the small
        // size.
        setCoverSize(CoverSize.SMALL);
        addView(pauseButton);
        // Hidden until fillViewWithData or showLayer makes it visible.
        setVisibility(GONE);
    }

    public void setCoverSize(CoverSize coverSize) {
        // LARGE gives 56 dp and SMALL gives 32 dp. For example, at a density of 2 the button is
        // 112 px or 64 px square.
        int size = Utils.convertDpToPx(getContext(), coverSize == CoverSize.LARGE ? 56 : 32);
        pauseButton.setLayoutParams(new LayoutParams(size, size, Gravity.CENTER));
    }

    public void fillViewWithData(CoverLayerViewAdapter coverLayerViewAdapter) {
        coverLayerViewCallbackWeakReference = new WeakReference<>(coverLayerViewAdapter.coverLayerViewCallback);
        setWaitingForDownload(coverLayerViewAdapter.isWaitingForDownload);
        // This runs after setWaitingForDownload and overrides its choice for the bar. If waiting
        // is false and isProgressVisible is false, the button shows without a bar. If both are
        // true, the bar shows beside the spinner.
        progressBar.setVisibility(coverLayerViewAdapter.isProgressVisible ? VISIBLE : GONE);
        setProgress(coverLayerViewAdapter.progress);
        setPaused(coverLayerViewAdapter.isPaused);
        // Visibility is applied last, after all the children are set up.
        if (coverLayerViewAdapter.coverLayerVisible)
            showLayer();
        else
            hideLayer();
    }

    public void showLayer() {
        setVisibility(VISIBLE);
    }

    public void hideLayer() {
        setVisibility(GONE);
    }

    /**
     * Waiting shows only the spinner; leaving it shows the progress bar and the button.
     */
    public void setWaitingForDownload(boolean waitingForDownload) {
        waitingProgressBar.setVisibility(waitingForDownload ? VISIBLE : GONE);
        pauseButton.setVisibility(waitingForDownload ? GONE : VISIBLE);
        progressBar.setVisibility(waitingForDownload ? GONE : VISIBLE);
    }

    public void setPaused(boolean paused) {
        isPaused = paused;
        pauseButton.setImageResource(paused ? R.drawable.ic_play : R.drawable.ic_pause);
        pauseButton.setContentDescription(getContext().getString(paused ? R.string.play : R.string.pause));
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }
}
