package com.melvarex.viewer.view.fullscreen;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Full-screen video, from a URL or a file of the enrichment folder, from the given
 * position.
 */
public class FullScreenFileVideoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        String videoUrl = getIntent().getStringExtra("video_url_path_key");
        if (videoUrl != null) {
            videoView.setVideoURI(Uri.parse(videoUrl));
        } else {
            videoView.setVideoPath(getIntent().getStringExtra("file_video_path_key"));
        }
        boolean repeated = getIntent().getBooleanExtra("video_is_repeated_key", false);
        videoView.setOnPreparedListener(mediaPlayer -> mediaPlayer.setLooping(repeated));
        videoView.setMediaController(new MediaController(this));
        videoView.seekTo(getIntent().getIntExtra("playback_position_key", 0));
        setContentView(videoView);
        videoView.start();
    }
}
