/*
 * Launches the manifest's launcher activity under Robolectric with native graphics, prints one
 * line per app view in its window, and writes the drawn window as a PNG. Measuring and drawing
 * need the activity set up and the main looper idled first, so the views have been laid out.
 */
package edu.berkeley.cs160.GroupC;

import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

/**
 * The app's start: Robolectric, as the phone, launches the manifest's launcher activity, prints
 * what its screen shows and saves a picture of it to target/menu.png. Run by name (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// getLaunchIntentForPackage returns null when no activity is marked as launcher, and the
		// test then fails here.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		View decor = activity.getWindow().getDecorView();
		System.out.println("Started " + launcher.getName() + ", label \"" + activity.getTitle() + "\"");
		print(decor);

		// createBitmap throws on a zero width or height, so a window that was never laid out fails
		// the test here.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The target directory must already exist; try-with-resources closes the stream even when
		// compressing throws.
		try (FileOutputStream out = new FileOutputStream("target/menu.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved the screen to target/menu.png");
	}

	private static void print(View v) {
		// App resource IDs start with the 0x7f package byte. Views with NO_ID (0xff after the
		// shift) or framework IDs are skipped, so getResourceEntryName is only asked for names it
		// can resolve.
		if (v.getId() >>> 24 == 0x7f) { // the app's own views
			System.out.println("  " + v.getResources().getResourceEntryName(v.getId()) + " ("
					+ v.getClass().getSimpleName() + "): shows \"" + v.getContentDescription() + "\", "
					+ (v.isShown() ? "visible" : "not visible") + ", " + v.getWidth() + "x" + v.getHeight());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
