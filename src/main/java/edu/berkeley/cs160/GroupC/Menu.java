/*
 * Main menu screen that routes to the song-adding screen, to playback when the player library has
 * songs, and through a three-stage step-rate calibration. Calibration runs as a chain: a two-page
 * instruction dialog leads to calibrate(), which shows the prompt for the stage named by the
 * static calibrationState. Accepting that prompt starts and binds IntensityService and starts a
 * ProgressThread that posts a tick about every 100 ms to handler. The service's callback keeps
 * caliStepTotal current, and when a stage's ticks run out the handler records the step count and
 * steps per minute in WorkoutMusicApplication's static fields and releases the service. It also
 * dismisses the progress dialog, whose dismiss listener advances calibrationState and calls
 * calibrate() again. The app object's serviceIsRunning and serviceIsBound flags track the service
 * across stages, finish() and onDestroy().
 */
package edu.berkeley.cs160.GroupC;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class Menu extends WorkoutMusicActivity{

	/**
	 * Page of the instruction dialog: 0 is the first page, 1 the second. It is static, so it is
	 * shared by every Menu instance, and calibrateInstructions() sets it back to 0 each time the
	 * dialog opens.
	 */
	private static int calibrateInstructionState = 0;
	/**
	 * Calibration stage read by calibrate(): 0 slow, 1 medium, 2 sprint, 3 completion message. It
	 * is static, so it outlives a recreated activity. Only the completion stage and a stage's
	 * Cancel button set it back to 0.
	 */
	private static int calibrationState = 0;
	
    private ImageButton startRunningButton;
    private ImageButton editPlaylistButton;
    private ImageButton calibrateButton;
    
    private ProgressThread progressThread;
    /**
     * The progress dialog of the stage now running; handler updates and dismisses whichever dialog
     * this holds, so it must be set before the stage's thread starts.
     */
    private ProgressDialog currentCalibrationDialog = null;
    /**
     * Set to this activity by calibrate() so the anonymous dialog listeners and the handler can
     * build dialogs and toasts with it.
     */
    private Context calibrationContext;
    
    /**
     * Filled in only by onServiceConnected, so it stays null until the first bind completes.
     */
    private IntensityService mService;
    private WorkoutMusicApplication app;
    
    /**
     * Links the bound service to this activity; binding goes through bindIntensityService(), and
     * results arrive here asynchronously rather than when bindService returns.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
    	// Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the instance of the service to call public methods
            mService = ((IntensityService.StepBinder) service).getService();

            // Register our callback with the service
            mService.registerCallback(mCallback);
            // Registering mCallback is what lets step counts reach caliStepTotal while a stage
            // runs.
            mService.reloadSettings();
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className) {
            // This is the only place mService is cleared; unbindService does not call this, so
            // after a normal unbind mService keeps its last value.
            mService = null;
        }
    };
    
    int caliPaceCounter = 0; // number of paces taken so far
    int caliPaceTotal = 0; // total sum of paces per minutes
    /**
     * Latest step count reported by the service. Nothing in this class resets it between stages;
     * whatever value it holds when a stage ends becomes that stage's result.
     */
    int caliStepTotal = 0;

    /**
     * Receives readings from IntensityService once registered in onServiceConnected. Steps
     * overwrite the total, while each pace reading is counted and summed.
     */
    private IntensityService.ICallback mCallback = new IntensityService.ICallback() {
        public void stepsChanged(int value) {
            caliStepTotal = value;
        }
        public void paceChanged(int value) {
        	// The pace counter and sum are cleared after every stage by handler, so they cover one
        	// stage at a time.
        	caliPaceCounter++;
            caliPaceTotal += value;
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        init();
    }
    
    /**
     * Wires the three menu buttons; called from onCreate after setContentView, since findViewById
     * needs the inflated layout.
     */
    public void init()
    {
    	// The application object holds the service flags and intent shared with the rest of the
    	// app.
    	app = (WorkoutMusicApplication) this.getApplication();
    
        editPlaylistButton = (ImageButton) findViewById(R.id.EditPlaylistButton);
        calibrateButton = (ImageButton) findViewById(R.id.CalibrateButton);
        startRunningButton = (ImageButton) findViewById(R.id.StartButton);
        
        editPlaylistButton.setOnClickListener(new View.OnClickListener() {
		    		
			@Override
			public void onClick(View v) {
				// activity to add a song to the current playlist 
				Intent i = new Intent(Menu.this, AddSongActivity.class);
		    	startActivity(i);
		    }
        });
        
        calibrateButton.setOnClickListener(new View.OnClickListener() {
		    		
			@Override
			public void onClick(View v) {
				// show popup to calibrate the app
				calibrateInstructions();
			}
        });
        
        startRunningButton.setOnClickListener(new View.OnClickListener() {
		    		
			@Override
			public void onClick(View v) {
				Log.v("SUS", "Clicked on startRunning.");
				// The gate checks the player's library, while the log line reports the size of the
				// app's current playlist.
				if(!WorkoutMusicApplication.myPlayer.mpLibrary.isEmpty()){
					Log.v("SUS", "Playlist has " + app.getCurrentPlaylist().size() + " songs.");
					Intent i = new Intent(Menu.this, PlaySongs.class);
					startActivity(i);
				}
				else{
					// An empty library keeps the user on the menu with a message instead of
					// opening playback.
					Toast.makeText(Menu.this, "No songs in playlist! Add some songs first :)" , Toast.LENGTH_SHORT).show();
				}
			}
        });
        
    }
    
    /**
     * Back button of the instruction dialog. On page 0 it closes the dialog; on page 1 it restores
     * the first page's text and steps back to 0.
     */
    private class CalibrateBackListener implements View.OnClickListener
    {
    	Dialog dialog;
    	
    	public CalibrateBackListener(Dialog d)
    	{
			dialog = d;
		}

		@Override
		public void onClick(View v) 
		{
			switch(calibrateInstructionState)
			{
				// Back on the first page closes the dialog without starting calibration.
				case 0:
					dialog.dismiss();
					break;
				// Going back puts the first instruction text into the same TextView that the Next
				// button changes.
				case 1:
					((TextView)dialog.findViewById(R.id.instructionsText)).setText(R.string.instructions1);
					calibrateInstructionState--;
					break;
				default:
					break;
			}
		}
    	
    }
    
    /**
     * Next button of the instruction dialog. Pressing Next twice from page 0 traces 0 → shows
     * instructions2 and sets 1 → dismisses the dialog and calls calibrate() for the current stage.
     */
    private class CalibrateNextListener implements View.OnClickListener
    {
    	Dialog dialog;
    	
    	public CalibrateNextListener(Dialog d)
    	{
			dialog = d;
		}

		@Override
		public void onClick(View v) 
		{
			switch(calibrateInstructionState)
			{
				case 0:
					((TextView)dialog.findViewById(R.id.instructionsText)).setText(R.string.instructions2);
					calibrateInstructionState++;
					break;
				// The instruction page stays 1 after this; calibrateInstructions() resets it the
				// next time the dialog opens.
				case 1:
					dialog.dismiss();
					calibrate();
					break;
				default:
					break;
			}
		}
    	
    }
    
    /**
     * Builds and shows the two-page instruction dialog. Both button listeners share the static
     * page state, so it is reset to 0 before the dialog appears.
     */
    public void calibrateInstructions()
    {
    	Dialog dialog = new Dialog(this);
        dialog.setTitle("App Calibration");
        dialog.setContentView(R.layout.calibrate);
        calibrateInstructionState = 0;
        
        Button backButton = (Button) dialog.findViewById(R.id.calibrateBackButton);
        Button nextButton = (Button) dialog.findViewById(R.id.calibrateNextButton);
        
        backButton.setOnClickListener(new CalibrateBackListener(dialog));
        
        nextButton.setOnClickListener(new CalibrateNextListener(dialog));
        
        dialog.show();
    }
    
    /**
     * Shows the prompt for the current calibrationState. Stages 0, 1 and 2 are the same apart from
     * their message and ProgressThread type: Start opens a non-cancelable progress dialog, makes
     * sure the service is started and bound, and starts the tick thread. Cancel returns to stage
     * 0. Stage 3 resets the state and congratulates, which ends the chain. Any other value shows
     * nothing.
     */
    public void calibrate()
    {   
    	// The dialog listeners below run after this method returns, so they reach the activity
    	// through this field.
    	calibrationContext = this;
    	    	
    	switch(calibrationState)
    	{
    		case 0:
        		{
        			AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.calibrateLow);
                    builder.setCancelable(true);
                    // Everything for the stage happens in this click handler, so nothing runs
                    // until the user confirms they are ready.
                    builder.setPositiveButton(R.string.calibrateStart, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        	ProgressDialog progressDialog = new ProgressDialog(calibrationContext);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            progressDialog.setMessage("Calibrating SLOW JOG... Think slow thoughts...");
                            // Not cancelable, so the only way this dialog closes is handler's
                            // dismiss once the stage's ticks run out.
                            progressDialog.setCancelable(false);
                            progressDialog.setProgress(0);
                            // handler reads this field, so the new dialog must be stored before
                            // the thread below starts.
                            currentCalibrationDialog = progressDialog;
                            // Closing the progress dialog is what advances the chain: stage 0 → 1
                            // → 2 → 3, each time calling calibrate() for the next prompt.
                            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                            {
                            	public void onDismiss(DialogInterface d) 
                            	{
									calibrationState++;
                            		calibrate();
								}
                            	
                            });
                            progressDialog.show();
                            
                            // The flags are checked here and set after the call;
                            // startIntensityService() checks and sets serviceIsRunning itself as
                            // well, so a second start is not issued.
                            if (!app.serviceIsRunning) {
                            	Log.v("BACK", "onResume: service is not running. start it");
                    			startIntensityService();
                    			app.serviceIsRunning = true;
                            }
                            if (!app.serviceIsBound) {
                            	Log.v("BACK", "onResume: service is not bound. bind it");
                    			bindIntensityService();
                    			app.serviceIsBound = true;
                    		}
                            
                            // Type 0 travels with every tick as arg2 and tells handler which
                            // calibrated fields to fill when this stage ends.
                            progressThread = new ProgressThread(handler, 0);
                            progressThread.start();
                        }
                    });
                    // Cancel abandons the whole sequence, so the next calibrate() begins at the
                    // slow stage again.
                    builder.setNegativeButton(R.string.calibrateCancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        	calibrationState = 0; //go to beginning
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
        		}
        		break;
    		// Medium stage: same flow as stage 0, except the service is started and bound before
    		// the dialog is shown, and results go to the MEDIUM fields.
    		case 1:
    			{
    				AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.calibrateMedium);
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.calibrateStart, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        	ProgressDialog progressDialog = new ProgressDialog(calibrationContext);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            progressDialog.setMessage("Calibrating JOG... Move at a brisk pace.");
                            progressDialog.setCancelable(false);
                            progressDialog.setProgress(0);
                            currentCalibrationDialog = progressDialog;
                            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                            {
                            	public void onDismiss(DialogInterface d) 
                            	{
									calibrationState++;
                            		calibrate();
								}
                            	
                            });
                            
                            if (!app.serviceIsRunning) {
                            	Log.v("BACK", "onResume: service is not running. start it");
                    			startIntensityService();
                    			app.serviceIsRunning = true;
                            }
                            if (!app.serviceIsBound) {
                            	Log.v("BACK", "onResume: service is not bound. bind it");
                    			bindIntensityService();
                    			app.serviceIsBound = true;
                    		}
                            
                            Log.v("CAL", "Showing dialog...");
                            progressDialog.show();
                            Log.v("CAL", "Starting progress thread...");
                            // Type 1 makes handler store this stage's result in the MEDIUM fields.
                            progressThread = new ProgressThread(handler, 1);
                            progressThread.start();
                            Log.v("CAL", "Done.");
                        }
                    });
                    builder.setNegativeButton(R.string.calibrateCancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        	calibrationState = 0; //go to beginning
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
    			}
    			break;
    		// Sprint stage: same flow, ending in the HIGH fields; its dismissal moves the state to
    		// 3 for the completion message.
    		case 2:
    			{
    				AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.calibrateHigh);
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.calibrateStart, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        	ProgressDialog progressDialog = new ProgressDialog(calibrationContext);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            progressDialog.setMessage("Calibrating SPRINT... RUN LIKE THE WIND!");
                            progressDialog.setCancelable(false);
                            progressDialog.setProgress(0);
                            currentCalibrationDialog = progressDialog;
                            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                            {
                            	public void onDismiss(DialogInterface d) 
                            	{
									calibrationState++;
                            		calibrate();
								}
                            	
                            });
                            
                            if (!app.serviceIsRunning) {
                            	Log.v("BACK", "onResume: service is not running. start it");
                    			startIntensityService();
                    			app.serviceIsRunning = true;
                            }
                            if (!app.serviceIsBound) {
                            	Log.v("BACK", "onResume: service is not bound. bind it");
                    			bindIntensityService();
                    			app.serviceIsBound = true;
                    		}
                            
                            progressDialog.show();
                            progressThread = new ProgressThread(handler, 2);
                            progressThread.start();
                        }
                    });
                    builder.setNegativeButton(R.string.calibrateCancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        	calibrationState = 0; //go to beginning
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
    			}
    			break;
    		// Completion stage: reached only through the sprint dialog's dismiss listener, and it
    		// starts nothing.
    		case 3:
    			{
    				// Reset first so that the next calibration begins at the slow stage.
    				calibrationState = 0; //go to beginning
    				AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Calibration Complete");
                    builder.setMessage("Congratulations! You can now use your app to your heart's content!");
                    builder.setCancelable(true);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        	dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
    			}
    			break;
    		default:
    			break;
    	}
    }
    
    /**
     * Tick source for one calibration stage. It runs on its own thread, sends a count to the
     * UI-thread Handler about every 100 ms, and keeps going until setState(STATE_DONE) is called.
     */
    private class ProgressThread extends Thread {

        // Class constants defining state of the thread
        final static int STATE_DONE = 0;
        final static int STATE_RUNNING = 1;

        Handler mHandler;
        /**
         * Read by the handler on the UI thread and written by setState, which is how the handler
         * stops the loop.
         */
        int mState;
        int total;
        /**
         * Stage number copied into every message so the handler knows which stage the ticks belong
         * to.
         */
        int type;

        // Constructor with an argument that specifies Handler on main thread
        // to which messages will be sent by this thread.
        ProgressThread(Handler h, int t) {
            mHandler = h;
            type = t;
        }

        // Counts total up from zero, sending each value to the Handler on the
        // main UI thread, which updates the progress bar.
        public void run() {
            // Set inside run(), so it only counts as running once the thread has actually started.
            mState = STATE_RUNNING;
            total = 0;
            while (mState == STATE_RUNNING) {
                // The method Thread.sleep throws an InterruptedException if Thread.interrupt()
                // were to be issued while thread is sleeping; the exception must be caught.
                try {
                    // Control speed of update (but precision of delay not guaranteed)
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt only cuts the sleep short; the loop keeps going, so stopping
                    // must go through setState.
                    Log.e("ERROR", "Thread Interrupted");
                }

                // Send message (with current value of  total as data) to Handler on UI thread
                // so that it can update the progress bar.

                Message msg = mHandler.obtainMessage();
                // Tick count 0, 1, 2, …; handler treats a count above 100 as the end of the stage.
                msg.arg1 = total;
                msg.arg2 = type;
                mHandler.sendMessage(msg);

                total++;
            }
        }

        // Set current state of thread (use state=ProgressThread.STATE_DONE to stop thread)
        public void setState(int state) {
            mState = state;
        }
    }

    // Handler that receives messages from the thread and update the progress
    final Handler handler = new Handler() {
        // Runs on the UI thread for every tick: it moves the progress bar and, on the first tick
        // past 100, stops the thread, closes the dialog and stores the stage's result according to
        // arg2.
        public void handleMessage(Message msg) {
            int total = msg.arg1;

            currentCalibrationDialog.setProgress(total);
            // The stage ends on the tick carrying 101, which is about 101 × 100 ms ≈ 10 s,
            // although sleep timing is not exact.
            // The thread may send one more tick after the stage ended; only the first one ends it.
            if (total > 100 && progressThread.mState == ProgressThread.STATE_RUNNING){
                progressThread.setState(ProgressThread.STATE_DONE);
                currentCalibrationDialog.dismiss();
                // arg2 is the stage type given to ProgressThread; any other value only stops the
                // thread and closes the dialog.
                switch(msg.arg2)
                {
	                case 0:
	                	WorkoutMusicApplication.CALIBERATED_LOW_STEPS = caliStepTotal;
	                	// A stage lasts about 10 s, so multiplying by 6 gives steps per minute.
	                	// For example, 25 steps → 150 steps per minute.
	                	WorkoutMusicApplication.CALIBERATED_LOW_PACE = caliStepTotal*6; // steps per 10 sec -> steps per min
	                	Toast.makeText(calibrationContext, "SLOW JOG calibration complete! You took " + caliStepTotal + " steps at " +
	                			WorkoutMusicApplication.CALIBERATED_LOW_PACE + " steps per minute", Toast.LENGTH_LONG).show();
	                	// Pace sums are cleared so the next stage starts counting from zero;
	                	// caliStepTotal is not touched here.
	                	caliPaceCounter = 0;
	                	caliPaceTotal = 0;
		                // The service is released after each stage, and the next stage's Start
		                // button starts and binds it again. Unbinding comes before stopping, and
		                // the flags are cleared so that finish() and onDestroy() do not release it
		                // twice.
		                if (app.serviceIsBound) {
			    			Log.v("BACK", "onPause: service is bound. unbind it");
			    			unbindIntensityService();
			    			app.serviceIsBound = false;
			    		}
			    		if (app.serviceIsRunning) {
			    			Log.v("BACK", "onPause: service is running. stop it");
			    			stopIntensityService();
			    			app.serviceIsRunning = false;
			    		}
	                	break;
	                case 1:
	                	// Same as stage 0, for the medium stage's fields.
	                	WorkoutMusicApplication.CALIBERATED_MEDIUM_STEPS = caliStepTotal;
	                	WorkoutMusicApplication.CALIBERATED_MEDIUM_PACE = caliStepTotal*6;
	                	Toast.makeText(calibrationContext, "REGULAR JOG calibration complete!  You took " + caliStepTotal + " steps at " +
	                			WorkoutMusicApplication.CALIBERATED_MEDIUM_PACE + " steps per minute", Toast.LENGTH_LONG).show();
	                	caliPaceCounter = 0;
	                	caliPaceTotal = 0;
		                if (app.serviceIsBound) {
			    			Log.v("BACK", "onPause: service is bound. unbind it");
			    			unbindIntensityService();
			    			app.serviceIsBound = false;
			    		}
			    		if (app.serviceIsRunning) {
			    			Log.v("BACK", "onPause: service is running. stop it");
			    			stopIntensityService();
			    			app.serviceIsRunning = false;
			    		}
	                	break;
	                case 2:
	                	// Same again for the sprint stage; this is the last stage that records a
	                	// result.
	                	WorkoutMusicApplication.CALIBERATED_HIGH_STEPS = caliStepTotal;
	                	WorkoutMusicApplication.CALIBERATED_HIGH_PACE = caliStepTotal*6;
	                	Toast.makeText(calibrationContext, "SPRINT calibration complete!   You took " + caliStepTotal + " steps at " +
	                			WorkoutMusicApplication.CALIBERATED_HIGH_PACE + " per minute", Toast.LENGTH_LONG).show();
	                	caliPaceCounter = 0;
	                	caliPaceTotal = 0;
		                if (app.serviceIsBound) {
			    			Log.v("BACK", "onPause: service is bound. unbind it");
			    			unbindIntensityService();
			    			app.serviceIsBound = false;
			    		}
			    		if (app.serviceIsRunning) {
			    			Log.v("BACK", "onPause: service is running. stop it");
			    			stopIntensityService();
			    			app.serviceIsRunning = false;
			    		}
	                	break;
	                default:
	                	break;
                }
            }
        }
    };

    /**
     * Start service, if not currently running.
     */
    private void startIntensityService() {
    	// Sets the flag itself, so callers that also set it end up with the same value.
    	if ( !app.serviceIsRunning )
        {
            app.serviceIsRunning = true;
            startService(new Intent(this, IntensityService.class));
        }
    }

    /**
     * Bind service.
     */
    private void bindIntensityService() {
    	// The intent is stored on the application object, so it is shared with other users of that
    	// object.
    	if (app.mIntent == null)
		{
    		app.mIntent = new Intent(this, IntensityService.class);
		}
		// mIntent is created once and reused for later binds.
		bindService(app.mIntent, mConnection,
                         Context.BIND_AUTO_CREATE);
    }

    /**
    * Unbind service.
    */
    private void unbindIntensityService() {
    	Log.v("BACK", "unbindStepService: start; unbinding service" );
    	// Uses the same mConnection that was bound, as unbindService requires.
    	unbindService(mConnection);
        Log.v("BACK", "unbindStepService: end");
    }
    
    /**
    * Stop service.
    */
    private void stopIntensityService() {
    	// Stops only once a connection has delivered mService. Since unbinding does not clear
    	// mService, a stop right after an unbind still goes ahead.
    	if ( mService != null ) {
    		stopService(new Intent(this, IntensityService.class));
    	}
    }
    
    /**
     * Releases the service before the activity closes, in the same order as at the end of a stage:
     * unbind, then stop, clearing each flag.
     */
    @Override
    public void finish() {
    	if (app.serviceIsBound) {
			Log.v("BACK", "onPause: service is bound. unbind it");
			unbindIntensityService();
			app.serviceIsBound = false;
		}
		if (app.serviceIsRunning) {
			Log.v("BACK", "onPause: service is running. stop it");
			stopIntensityService();
			app.serviceIsRunning = false;
		}
    	
    	super.finish();
    }

    @Override
    protected void onDestroy() {
    	// Destroyed during a stage without finish(), as on rotation: stop the ticks and release
    	// the service as finish() does.
    	if (progressThread != null) {
    		progressThread.setState(ProgressThread.STATE_DONE);
    	}
    	// The flags guard the release, so a service already released by a finished stage or by
    	// finish() is not unbound or stopped a second time.
    	if (app.serviceIsBound) {
			unbindIntensityService();
			app.serviceIsBound = false;
		}
		if (app.serviceIsRunning) {
			stopIntensityService();
			app.serviceIsRunning = false;
		}
    	super.onDestroy();
    }
}
