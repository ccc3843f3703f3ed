package edu.berkeley.cs160.GroupC;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.IBinder;

/**
 * Counts steps from the accelerometer and reports the step count and the pace (steps per minute)
 * to the registered callback.
 */
public class IntensityService extends Service implements SensorEventListener {

	/** A step is a rise of the acceleration's magnitude above this, in m/s^2. */
	static final float STEP_THRESHOLD = 12f;

	public interface ICallback {
		void stepsChanged(int value);
		void paceChanged(int value);
	}

	public class StepBinder extends Binder {
		IntensityService getService() {
			return IntensityService.this;
		}
	}

	private final IBinder mBinder = new StepBinder();
	private SensorManager mSensorManager;
	private ICallback mCallback;

	private boolean mAboveThreshold = false;
	private int mSteps = 0;
	private int mPace = 0;
	private long mLastStepTime = -1; // timestamp of the last step, in ns

	@Override
	public void onCreate() {
		super.onCreate();
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	public void onDestroy() {
		mSensorManager.unregisterListener(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public void registerCallback(ICallback cb) {
		mCallback = cb;
	}

	/** The service keeps no settings; reports the current step count and pace. */
	public void reloadSettings() {
		report();
	}

	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		boolean above = Math.sqrt(x * x + y * y + z * z) > STEP_THRESHOLD;
		if (above && !mAboveThreshold) {
			mSteps++;
			if (mLastStepTime >= 0 && event.timestamp > mLastStepTime) {
				mPace = (int) (60000000000L / (event.timestamp - mLastStepTime));
			}
			mLastStepTime = event.timestamp;
			report();
		}
		mAboveThreshold = above;
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	private void report() {
		if (mCallback != null) {
			mCallback.stepsChanged(mSteps);
			mCallback.paceChanged(mPace);
		}
	}
}
