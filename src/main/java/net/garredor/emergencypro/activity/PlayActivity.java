/*
 * Player screen without the title bar. It reads the name and url extras, plays the url with a
 * media controller and closes itself when playback ends.
 */
package net.garredor.emergencypro.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.TextView;

import net.garredor.emergencypro.R;
import net.garredor.emergencypro.view.MyVideoView;

/**
 * 播放已下载的视频（extras: name, url 本地文件路径）。
 */
public class PlayActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play_activity);
		((TextView) findViewById(R.id.tv_play_name)).setText(getIntent().getStringExtra("name"));
		MyVideoView videoView = (MyVideoView) findViewById(R.id.vv_play);
		videoView.setMediaController(new MediaController(this));
		// Set before setVideoPath and start, so the listener is in place for the end of even a
		// short clip.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		videoView.setVideoPath(getIntent().getStringExtra("url"));
		videoView.start();
	}
}
