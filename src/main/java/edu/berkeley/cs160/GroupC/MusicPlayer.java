package edu.berkeley.cs160.GroupC;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import android.media.MediaPlayer;
import android.util.Log;

/**
 * The app's music player: plays the song files of mpLibrary in order, one MediaPlayer per song.
 */
public class MusicPlayer implements MediaPlayer.OnCompletionListener {

	/** Told each time a song starts playing. */
	public interface SongListener {
		void songStarted(File song);
	}

	public ArrayList<File> mpLibrary = new ArrayList<File>();

	MediaPlayer mediaPlayer;
	private int current;
	private SongListener listener;

	/** Plays mpLibrary from its first song. */
	public void play(SongListener l) {
		listener = l;
		playSong(0);
	}

	private void playSong(int index) {
		stop();
		if (index >= mpLibrary.size()) {
			return; // the last song has played
		}
		current = index;
		File song = mpLibrary.get(index);
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(this);
		try {
			mediaPlayer.setDataSource(song.getPath());
			mediaPlayer.prepare();
		} catch (IOException e) {
			Log.e("PLAYER", "Cannot play " + song, e);
			playSong(index + 1);
			return;
		}
		mediaPlayer.start();
		listener.songStarted(song);
	}

	public void onCompletion(MediaPlayer mp) {
		playSong(current + 1);
	}

	/** Stops playback and releases the MediaPlayer. */
	public void stop() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
}
