/*
 * Shows the plain files of the public Music directory, sorted, in a list. A tap appends the chosen
 * file to both the application's current playlist and the shared player's mpLibrary, then confirms
 * with a toast. songs and names are filled in the same order, so a list position indexes both.
 */
package edu.berkeley.cs160.GroupC;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

/**
 * Lists the song files in the shared Music folder; tapping one adds it to the current playlist.
 */
public class AddSongActivity extends WorkoutMusicActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addsong);

		File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).listFiles();
		final ArrayList<File> songs = new ArrayList<File>();
		ArrayList<String> names = new ArrayList<String>();
		// listFiles gives null when the directory is missing or unreadable; the lists then stay
		// empty and the screen shows no rows.
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				if (f.isFile()) {
					songs.add(f);
					names.add(f.getName());
				}
			}
		}

		ListView list = (ListView) findViewById(R.id.songList);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File song = songs.get(position);
				WorkoutMusicApplication app = (WorkoutMusicApplication) getApplication();
				// Tapping a song twice adds it twice. mpLibrary is what PlaySongs plays, so
				// without the next line playback would find nothing to play.
				app.getCurrentPlaylist().add(song);
				WorkoutMusicApplication.myPlayer.mpLibrary.add(song);
				Toast.makeText(AddSongActivity.this, "Added " + song.getName() + " to the playlist", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
