/*
 * Checks the playlist path end to end. The Edit Playlist screen lists files put into the sandboxed
 * Music folder, and taps add them to the playlist and the player. Start refuses an empty playlist
 * and otherwise opens PlaySongs, which plays the songs in order. ShadowMediaPlayer needs media
 * info or an exception registered for each data source before a song is prepared. Each test
 * expects an empty playlist and library at start, which holds because Robolectric creates the
 * application, and with it a new MusicPlayer, for every test.
 */
package edu.berkeley.cs160.GroupC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private final WorkoutMusicApplication app = (WorkoutMusicApplication) RuntimeEnvironment.getApplication();
	private final Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
	private final File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
	private final File first = new File(music, "first.mp3"), second = new File(music, "second.mp3");

	@Test
	public void editPlaylistAddsTheTappedSongs() throws Exception {
		// Nothing is in the Music folder yet, so the list is empty and no toast has shown.
		assertEquals(0, openAddSong().getCount());
		assertNull(ShadowToast.getLatestToast());

		addBothSongs();
		assertEquals(List.of(first, second), app.getCurrentPlaylist());
		assertEquals(List.of(first, second), WorkoutMusicApplication.myPlayer.mpLibrary);
		menu.findViewById(R.id.StartButton).performClick();
		assertEquals(PlaySongs.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void startRunningPlaysThePlaylistInOrder() throws Exception {
		menu.findViewById(R.id.StartButton).performClick();
		assertEquals("No songs in playlist! Add some songs first :)", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(menu).getNextStartedActivity());

		addBothSongs();
		for (File song : new File[] { first, second }) {
			// MediaInfo(1000, 0) gives each song a 1000 ms duration and no preparation delay, so
			// prepare() succeeds and completion fires after 1000 ms of looper time.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		menu.findViewById(R.id.StartButton).performClick();
		ActivityController<PlaySongs> playing = Robolectric.buildActivity(PlaySongs.class,
				shadowOf(menu).getNextStartedActivity()).setup();
		TextView name = (TextView) playing.get().findViewById(R.id.songName);
		assertEquals("first.mp3", name.getText().toString());
		assertEquals(DataSource.toDataSource(first.getPath()), shadowOf(WorkoutMusicApplication.myPlayer.mediaPlayer).getDataSource());

		// Advancing the clock 1000 ms ends first.mp3; onCompletion then plays index 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("second.mp3", name.getText().toString());
		assertEquals(DataSource.toDataSource(second.getPath()), shadowOf(WorkoutMusicApplication.myPlayer.mediaPlayer).getDataSource());
		assertTrue(WorkoutMusicApplication.myPlayer.mediaPlayer.isPlaying());

		playing.pause().stop().destroy();
		assertNull(WorkoutMusicApplication.myPlayer.mediaPlayer);
	}

	@Test
	public void playerSkipsASongItCannotPlay() {
		MusicPlayer player = WorkoutMusicApplication.myPlayer;
		player.mpLibrary.addAll(List.of(first, second));
		// setDataSource throws for first.mp3, so playSong logs it and moves on to index 1; the
		// listener hears only second.mp3.
		ShadowMediaPlayer.addException(DataSource.toDataSource(first.getPath()), new IOException("unreadable"));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(second.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<File> started = new ArrayList<File>();
		player.play(started::add);
		assertEquals(List.of(second), started);
	}

	/** Puts two songs in the phone's Music folder and adds them on the Edit Playlist screen. */
	private void addBothSongs() throws Exception {
		music.mkdirs();
		// createNewFile returns false for an existing file, so this also checks that the folder
		// started empty.
		assertTrue(first.createNewFile() && second.createNewFile());
		ListView list = openAddSong();
		assertEquals(2, list.getCount());
		int toasts = ShadowToast.shownToastCount();
		for (int i = 0; i < 2; i++) {
			// Sorted names put first.mp3 at position 0. The view argument may be null, since the
			// listener only reads the position.
			list.performItemClick(null, i, i);
		}
		assertEquals("Added second.mp3 to the playlist", ShadowToast.getTextOfLatestToast());
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
	}

	private ListView openAddSong() {
		menu.findViewById(R.id.EditPlaylistButton).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		// Each call builds a new AddSongActivity, which rereads the folder.
		return (ListView) Robolectric.buildActivity(AddSongActivity.class, intent).setup().get().findViewById(R.id.songList);
	}
}
