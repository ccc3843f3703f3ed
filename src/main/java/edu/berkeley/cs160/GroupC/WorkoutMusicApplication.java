package edu.berkeley.cs160.GroupC;

import java.io.File;
import java.util.ArrayList;

import android.app.Application;
import android.content.Intent;

/**
 * Application state shared by the activities: the music player, the current playlist, the state
 * of IntensityService and the calibrated step counts and paces (steps per minute).
 */
public class WorkoutMusicApplication extends Application {

	public static MusicPlayer myPlayer;

	public static int CALIBERATED_LOW_STEPS;
	public static int CALIBERATED_LOW_PACE;
	public static int CALIBERATED_MEDIUM_STEPS;
	public static int CALIBERATED_MEDIUM_PACE;
	public static int CALIBERATED_HIGH_STEPS;
	public static int CALIBERATED_HIGH_PACE;

	public boolean serviceIsRunning = false;
	public boolean serviceIsBound = false;
	public Intent mIntent;

	private ArrayList<File> currentPlaylist = new ArrayList<File>();

	@Override
	public void onCreate() {
		super.onCreate();
		myPlayer = new MusicPlayer();
	}

	public ArrayList<File> getCurrentPlaylist() {
		return currentPlaylist;
	}
}
