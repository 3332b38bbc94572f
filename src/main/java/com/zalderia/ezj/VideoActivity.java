/*
 * Plays the video named by the "url" extra as soon as the screen opens; playback reaching its end
 * and the close button both finish the activity.
 */
package com.zalderia.ezj;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.VideoView;

/**
 * Plays the ad video from the "url" extra and closes when it ends or on the close button.
 */
public class VideoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);
		Button close = (Button) findViewById(R.id.video_close);
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		VideoView video = (VideoView) findViewById(R.id.surfaceView1);
		video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		video.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
		// start() is called right after setVideoURI; VideoView holds the request and begins
		// playing once the media is prepared.
		video.start();
	}
}
