package edu.berkeley.cs160.GroupC;

import android.app.Activity;

/**
 * Base class of the app's activities.
 */
public class WorkoutMusicActivity extends Activity {
}
