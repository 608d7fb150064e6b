/*
 * Wraps a VideoView that fills the enrichment zone. setEnrichment picks either a URI or a path in
 * the enrichment folder, and sets looping once the player is prepared. activate starts playback,
 * and deactivate pauses it before hiding the view. A tap passes the current playback position, in
 * milliseconds, to the listener.
 */
package com.melvarex.viewer.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.URLUtil;
import android.widget.VideoView;

import com.melvarex.viewer.model.Enrichment;
import com.melvarex.viewer.model.VideoProperties;

/**
 * Plays a video in its zone while activated; a tap opens it full screen at the same position.
 */
public class FileVideoView extends BaseEnrichmentView {

    public interface OnFileVideoViewEventListener {
        void onFullscreenRequested(String enrichmentId, int currentPosition);
    }

    private final VideoView videoView;

    public FileVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setEnrichment(Enrichment enrichment, String enrichmentPath) {
        super.setEnrichment(enrichment, enrichmentPath);
        VideoProperties properties = (VideoProperties) enrichment.specificProperties;
        // A source that is not a valid URL is joined to the enrichment folder path by plain
        // concatenation.
        if (URLUtil.isValidUrl(properties.source)) {
            videoView.setVideoURI(Uri.parse(properties.source));
        } else {
            videoView.setVideoPath(enrichmentPath + properties.source);
        }
        // Looping is set on the MediaPlayer, which the listener receives only once preparation
        // ends.
        videoView.setOnPreparedListener(mediaPlayer -> mediaPlayer.setLooping(properties.loop));
    }

    public void setOnFileVideoViewEventListener(OnFileVideoViewEventListener listener) {
        // Setting this listener replaces the view's click listener.
        setOnClickListener(v -> listener.onFullscreenRequested(enrichment.id, videoView.getCurrentPosition()));
    }

    @Override
    public void activate() {
        super.activate();
        videoView.start();
    }

    @Override
    public void deactivate() {
        videoView.pause();
        super.deactivate();
    }
}
