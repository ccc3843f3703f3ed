/*
 * Drives Menu's calibration flow against a real IntensityService fed by a shadowed accelerometer,
 * and checks the service's step rule on its own. The @Before method adds the sensor before
 * creating the service and makes any bindService for that service return its binder, so Menu talks
 * to this same instance. Readings are pushed with reading(), and Menu's posted work runs through
 * idle() or awaitToast().
 */
package edu.berkeley.cs160.GroupC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.Toast;

@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication host = shadowOf(app);
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	private ShadowSensorManager sensors;
	private ServiceController<IntensityService> service;

	@Before
	public void phone() {
		sensors = shadowOf((SensorManager) app.getSystemService(Application.SENSOR_SERVICE));
		sensors.addSensor(accelerometer);
		// create() runs onCreate, which registers the service as listener of the default
		// accelerometer; adding the sensor first is what lets it find one.
		service = Robolectric.buildService(IntensityService.class).create();
		host.setComponentNameAndServiceForBindService(new ComponentName(app, IntensityService.class),
				service.get().onBind(null));
	}

	@Test
	public void slowStageStoresStepsThenCancelStartsOver() throws Exception {
		ActivityController<Menu> controller = Robolectric.buildActivity(Menu.class).setup();
		Menu menu = controller.get();
		AlertDialog prompt = promptAfterInstructions(menu);
		assertEquals(menu.getString(R.string.calibrateLow), MenuTest.message(prompt));
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(IntensityService.class.getName(), host.getNextStartedService().getComponent().getClassName());
		assertEquals(1, host.getBoundServiceConnections().size());

		// Each cycle is a rise to 15 m/s^2 and a fall to 9.8, 400 ms apart, so the service counts
		// 22 steps. The first step sets no pace, and each later step gives 60e9 / 400e6 = 150. The
		// toast and fields expect 132, so the stored pace is Menu's own figure, not the service's
		// last report.
		for (int i = 0; i < 22; i++) {
			reading(15f, i * 400_000_000L);
			reading(9.8f, i * 400_000_000L + 200_000_000L);
		}
		assertEquals("SLOW JOG calibration complete! You took 22 steps at 132 steps per minute", awaitToast());
		assertEquals(22, WorkoutMusicApplication.CALIBERATED_LOW_STEPS);
		assertEquals(132, WorkoutMusicApplication.CALIBERATED_LOW_PACE);
		assertTrue(host.getBoundServiceConnections().isEmpty());
		assertEquals(IntensityService.class.getName(), host.getNextStoppedService().getComponent().getClassName());
		assertEquals(menu.getString(R.string.calibrateMedium), MenuTest.message(ShadowAlertDialog.getLatestAlertDialog()));

		// rotating the phone during the medium stage ends the stage: no binding, service or ticks stay
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, host.getBoundServiceConnections().size());
		// progressThread is private, so reflection fetches the stage's tick thread to check it
		// ends after the activity is recreated.
		Field field = Menu.class.getDeclaredField("progressThread");
		field.setAccessible(true);
		Thread ticks = (Thread) field.get(menu);
		// recreate() destroys this Menu and builds a new one. The new instance still opens on the
		// medium prompt below, so the stage reached outlives the old instance.
		menu = controller.recreate().get();
		assertTrue(host.getBoundServiceConnections().isEmpty());
		assertEquals(IntensityService.class.getName(), host.getNextStoppedService().getComponent().getClassName());
		// join waits at most one second; a thread still ticking then fails the next assertion.
		ticks.join(1000);
		assertFalse(ticks.isAlive());

		// Cancel at the medium prompt: the next calibration starts at the slow prompt
		prompt = promptAfterInstructions(menu);
		assertEquals(menu.getString(R.string.calibrateMedium), MenuTest.message(prompt));
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		prompt = promptAfterInstructions(menu);
		assertEquals(menu.getString(R.string.calibrateLow), MenuTest.message(prompt));

		// leaving Menu during a stage unbinds and stops the service
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, host.getBoundServiceConnections().size());
		// finish() alone must unbind and stop the service, before the controller runs the
		// remaining lifecycle calls.
		menu.finish();
		assertTrue(host.getBoundServiceConnections().isEmpty());
		assertEquals(IntensityService.class.getName(), host.getNextStoppedService().getComponent().getClassName());
		controller.pause().stop().destroy();
	}

	/**
	 * Trace: 9.8 and 11.5 stay under 12, so no step. 15 crosses upward for step 1, with pace left
	 * at 0 since no earlier step exists; 16 and 14 stay above and add nothing. 9.8 drops below,
	 * then 15 at 1.5 s is step 2, with pace 60e9 / (1.5e9 - 1.0e9) = 120. Every step reports both
	 * values, hence paces [0, 120].
	 */
	@Test
	public void stepRule() {
		final List<Integer> steps = new ArrayList<Integer>(), paces = new ArrayList<Integer>();
		service.get().registerCallback(new IntensityService.ICallback() {
			public void stepsChanged(int value) { steps.add(value); }
			public void paceChanged(int value) { paces.add(value); }
		});
		reading(9.8f, 0);
		reading(11.5f, 100_000_000L);
		assertTrue("readings under the threshold are no step", steps.isEmpty());
		reading(15f, 1_000_000_000L);
		reading(16f, 1_100_000_000L);
		reading(14f, 1_200_000_000L);
		assertEquals("one peak is one step", List.of(1), steps);
		reading(9.8f, 1_300_000_000L);
		reading(15f, 1_500_000_000L);
		assertEquals(List.of(1, 2), steps);
		assertEquals("pace from the last two steps", List.of(0, 120), paces);

		// destroy() must unregister the listener, or readings would still reach a destroyed
		// service.
		service.destroy();
		assertFalse(sensors.hasListener(service.get()));
	}

	/**
	 * Calibrate opens the instructions; Next turns to page two, and Next again closes them and
	 * shows the current stage's prompt.
	 */
	private static AlertDialog promptAfterInstructions(Menu menu) {
		menu.findViewById(R.id.CalibrateButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.calibrateNextButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.calibrateNextButton).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Idles the main looper while Menu's progress thread runs, until a new toast shows. */
	private static String awaitToast() throws InterruptedException {
		// Compares by identity with the toast seen on entry, and sleeping lets Menu's thread post
		// its work. After 20 s the old text is returned, and the caller's assertion fails.
		Toast last = ShadowToast.getLatestToast();
		for (long end = System.currentTimeMillis() + 20000; ShadowToast.getLatestToast() == last
				&& System.currentTimeMillis() < end; Thread.sleep(20)) {
			idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * x and y are 0, so the magnitude the service tests equals z.
	 */
	private void reading(float z, long timestamp) {
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { 0, 0, z }).setTimestamp(timestamp).build());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
