/*
 * Checks Menu's start screen and the two-page calibration instructions dialog. Next and Back move
 * between pages, Back on page one closes the dialog, reopening starts on page one, and Next on
 * page two closes it and shows the slow prompt. JUnit builds a new instance for each test, so
 * every test gets a freshly set-up Menu. message() is shared with CalibrationTest.
 */
package edu.berkeley.cs160.GroupC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	private final Menu menu = Robolectric.buildActivity(Menu.class).setup().get();

	@Test
	public void opensWithItsThreeButtons() {
		for (int id : new int[] { R.id.EditPlaylistButton, R.id.CalibrateButton, R.id.StartButton }) {
			ImageButton button = (ImageButton) menu.findViewById(id);
			assertTrue(button.isShown());
			// A drawable without an intrinsic size reports -1, so a positive width shows an image
			// is set.
			assertTrue(button.getDrawable().getIntrinsicWidth() > 0);
		}
	}

	@Test
	public void instructionsPageWithNextAndBack() {
		Dialog dialog = openInstructions();
		assertEquals(menu.getString(R.string.instructions1), text(dialog));
		dialog.findViewById(R.id.calibrateNextButton).performClick();
		assertEquals(menu.getString(R.string.instructions2), text(dialog));
		dialog.findViewById(R.id.calibrateBackButton).performClick();
		assertEquals(menu.getString(R.string.instructions1), text(dialog));
		dialog.findViewById(R.id.calibrateBackButton).performClick();
		assertFalse(dialog.isShowing());

		// left on the second page, the instructions reopen on the first
		dialog = openInstructions();
		dialog.findViewById(R.id.calibrateNextButton).performClick();
		dialog.dismiss();
		dialog = openInstructions();
		dialog.findViewById(R.id.calibrateNextButton).performClick();
		assertEquals(menu.getString(R.string.instructions2), text(dialog));

		// Next on the second page closes the instructions and shows the first prompt
		dialog.findViewById(R.id.calibrateNextButton).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(menu.getString(R.string.calibrateLow), message(ShadowAlertDialog.getLatestAlertDialog()));
	}

	private Dialog openInstructions() {
		menu.findViewById(R.id.CalibrateButton).performClick();
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.instructionsText)).getText().toString();
	}

	static String message(Dialog dialog) {
		// Idling first runs posted main-thread work, so a prompt shown that way is up before
		// isShowing is checked. android.R.id.message is the AlertDialog's message view.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.isShowing());
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}
}
