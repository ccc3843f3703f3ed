package edu.berkeley.cs160.GroupC;

import java.io.File;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Plays the playlist through the app's music player and shows the name of the song playing.
 */
public class PlaySongs extends WorkoutMusicActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playsongs);
		final TextView songName = (TextView) findViewById(R.id.songName);
		WorkoutMusicApplication.myPlayer.play(new MusicPlayer.SongListener() {
			public void songStarted(File song) {
				songName.setText(song.getName());
			}
		});
	}

	@Override
	protected void onDestroy() {
		WorkoutMusicApplication.myPlayer.stop();
		super.onDestroy();
	}
}
