/*
 * Horizontal bar built entirely in code: a title and two image buttons, hidden until showPlayer is
 * called. Callers install an AudioPlayerViewCallback for the buttons and call showPlayer whenever
 * the title or play state changes. hidePlayer removes the bar from layout.
 */
package com.melvarex.views.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvarex.petrolette.R;
import com.melvarex.utils.Utils;

/**
 * Player bar shown under the tabs while a podcast plays: its title, a play/pause button and a
 * close button.
 */
public class AudioPlayerView extends LinearLayout {

    public interface AudioPlayerViewCallback {
        void onPlayPauseClicked();

        void onCloseClicked();
    }

    private final TextView titleTextView;
    private final ImageButton playPauseButton;
    private final ImageButton closeButton;

    public AudioPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Resources.getColor with a theme argument needs API 23 or later.
        setBackgroundColor(getResources().getColor(R.color.panels_color, null));
        int padding = Utils.convertDpToPx(context, 8);
        setPadding(padding, padding, padding, padding);
        titleTextView = new TextView(context);
        titleTextView.setSingleLine(true);
        // Width 0 with weight 1 gives the title whatever space the two buttons leave. A long
        // single-line title is then cut instead of pushing the buttons off screen.
        addView(titleTextView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        playPauseButton = new ImageButton(context);
        addView(playPauseButton);
        closeButton = new ImageButton(context);
        closeButton.setImageResource(R.drawable.ic_stop);
        closeButton.setContentDescription(context.getString(R.string.close));
        addView(closeButton);
        // Starts GONE, so the bar takes no room until something plays.
        setVisibility(GONE);
    }

    public void setAudioPlayerViewCallback(AudioPlayerViewCallback callback) {
        // Listeners are installed only here, so the buttons do nothing before this call. A null
        // callback fails only when a button is tapped.
        playPauseButton.setOnClickListener(v -> callback.onPlayPauseClicked());
        closeButton.setOnClickListener(v -> callback.onCloseClicked());
    }

    public void showPlayer(String title, boolean playing) {
        titleTextView.setText(title);
        // The icon and its spoken description name the action a tap will take: pause while
        // playing, play while paused.
        playPauseButton.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
        playPauseButton.setContentDescription(getContext().getString(playing ? R.string.pause : R.string.play));
        setVisibility(VISIBLE);
    }

    public void hidePlayer() {
        setVisibility(GONE);
    }
}
