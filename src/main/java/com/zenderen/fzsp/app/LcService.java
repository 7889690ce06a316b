/*
 * Watches the accelerometer, proximity sensor and screen broadcasts to lock the device when it is
 * held in a pocket pose with the sensor covered, and to wake it when it is lifted upright
 * afterwards. With the screen on, that pose plus a near reading broadcasts ACTION_INTENT_LOCK,
 * calls lockNow if the LockScreen admin is active, and may vibrate. With the screen off, worker
 * threads check for an upright pose twice, 500 ms apart, and then acquire a wake lock that turns
 * the screen on. The listeners, receivers and those threads share the screen, proximityNear,
 * lockTriggered and vibratePending flags and the last proximity value.
 */
package com.zenderen.fzsp.app;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;

public class LcService extends Service {
	
	private DevicePolicyManager mDPM;
	private ComponentName mDeviceAdminSample;

	public static final String ACTION_INTENT_LOCK = "com.zenderen.fzsp.app"; 
	private String PREFS_NAME = "com.zenderen.fzsp.app";
	private SharedPreferences settings;
	
	private Sensor mSensor;
	private Sensor mSensor2;
	private SensorManager mSensorManager;	
	/**
	 * Last proximity value. It is 0 until the first reading arrives, so checks of proximity < 1
	 * count as near before any reading.
	 */
	private float proximity;
	
	
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;	
	
    private Boolean motionUnlock;
    
    
    
	/**
	 * A lock needs this flag and a reading below 1. It is set by a near reading or by screen-on,
	 * and cleared by a lock or by screen-off.
	 */
	private Boolean proximityNear = false;
	private Boolean screen        = true;
	private Boolean screen_on_reg = false;
	private Boolean screen_off_reg= false;
	/**
	 * Allows one lock vibration. It is cleared when the vibration fires and re-armed by a reading
	 * above 1, so repeated locks while still in the pocket vibrate only once.
	 */
	private Boolean vibratePending= true;
	private Boolean vibrateOnLock;
	private BroadcastReceiver screen_on;
	private BroadcastReceiver screen_off;
	private Vibrator vibrator;
	
	private boolean orientation   = true;
	/**
	 * Each of these is set when its callback is registered in onCreate, and on each delivery;
	 * onDestroy unregisters only what has a flag set.
	 */
	private Boolean lsn_reg       = false;
	private Boolean lsn2_reg      = false;
	private Boolean vibrator_reg   = false;
	/**
	 * Set by a lock, or by a near reading in the screen-off pocket pose, and cleared on screen-on.
	 * The motion wake path requires it.
	 */
	private Boolean lockTriggered = false;
	
	// Tracks the proximity reading; an uncovered sensor re-arms the lock vibration.
	SensorEventListener proximityListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			lsn_reg    = true;
			proximity  = event.values[0];
			// A reading of exactly 1 passes neither test: 0 marks near, 5 re-arms vibration, and 1
			// changes nothing.
			if (proximity < 1) {
				proximityNear = true;
				}
			if (proximity > 1) {
				vibratePending = true;
				}
		
		}
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
	
	
	

		// Locks the device when it is tilted into a pocket position with the proximity sensor covered,
		// and wakes it again when it is held upright with the sensor clear.
		SensorEventListener motionListener = new SensorEventListener() {
		    
		    private float x,y,z;
		    
			public void onAccuracyChanged(Sensor sensor, int accuracy) {}

			public void onSensorChanged(SensorEvent event) {			
				lsn2_reg = true;
			    x = event.values[0];
			    y = event.values[1];
			    z = event.values[2];
		    	// KJ is read on every event with a default of 0, so the lock path stays off until
		    	// KJ is stored as 1.
		    	int kj = settings.getInt("KJ", 0);
				
				if (screen){
					// Example: x=0, y=-9, z=1 (device upside down) passes, while x=0, y=9, z=1
					// (upright) fails on y<0.
					if((x<8) && (y<0) && (z<4 && z>-4) && kj==1) {
						// Because | binds tighter than &&, this reads ((x<-8)|orientation) && ... &&
						// orientation, so it can only pass in portrait.
						if ((x<-8) | orientation && y<0 && z<4 && z>-4 && kj==1 && orientation){
							mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
							mSensorManager.registerListener(proximityListener, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
					
					
					if (proximity < 1 
							&& proximityNear == true 
							&& screen ){	    		
                         lockTriggered = true;
                       proximityNear = false;

                		Intent intent = new Intent(ACTION_INTENT_LOCK); 
                		sendBroadcast(intent); 
             
    		    	    mDeviceAdminSample = new ComponentName(LcService.this, LockScreen.class);
    		    	    mDPM = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
    		    	    boolean active = mDPM.isAdminActive(mDeviceAdminSample);

    		    	    
    		    	    if (active) {
   		    	      
     		    	        mDPM.lockNow();
     		    	        
         		    	    vibrateOnLock = settings.getBoolean("ZD", true);
 		                    if (vibrateOnLock == true 
 		                    	    && vibratePending == true){
	 		               vibratePending= false;
	    		    	   // Pattern {0, 500} with repeat -1 means no delay, vibrate for 500 ms,
	    		    	   // and no repeat.
	    		    	   vibrator.vibrate(new long[]{0,500},-1);

 		                    }

    		    	    }    	
					    }
						// Returning here keeps the proximity listener registered for as long as
						// the pocket pose lasts.
						return;
						}
					}
					// Reached when the pose test or the portrait test fails, so proximity readings
					// stop outside the pocket pose.
					if(screen){
							mSensorManager.unregisterListener(proximityListener);	
						}
				}else{
					// With the trailing z>-4, these terms reduce to x<8, y<0 and -4<z<4. That is
					// the same pose as the screen-on branch, but without the KJ and portrait
					// checks.
					if((x<8) && (y<0) && (z<4) 
							&& ((z>-4) | (x<-8))
							&& y<0 && z<4 && z>-4){
						mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
						mSensorManager.registerListener(proximityListener, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
						if(proximity < 1 ){
							lockTriggered =true;
						}
					
					}
					
					// A new thread starts on each screen-off accelerometer event, so the 500 ms
					// sleep below does not hold up sensor delivery.
					new Thread(){
						@Override
						public void run(){
							motionUnlock = settings.getBoolean("CDJS", false);
							// Upright pose: x=0, y=9, z=3 passes, while a phone lying flat (z near
							// 9.8) fails z<9.
							if (z<9 && z > 0 && x > -2 && x <2 && y>3 && motionUnlock ){
								mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

							mSensorManager.registerListener(proximityListener, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
							// Waking needs a clear reading above 2 and an earlier lockTriggered,
							// so only a device that went through the pocket path is woken.
							if (!screen && proximity > 2 && motionUnlock && lockTriggered){
								try {
									Thread.sleep(500);
									motionUnlock = settings.getBoolean("CDJS", false);
							       // x and z are the listener's fields, and later events keep
							       // updating them during the sleep. This rechecks the pose half a
							       // second later with a tighter |x|<1.
							       if (z<9 && z > 0 && x > -1 && x <1 && y>3 ){
							    	   
     								powerManager = (PowerManager)LcService.this.getSystemService(POWER_SERVICE);
   								    // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time.
   								    // A lock the field still holds is released before it is
   								    // replaced, so screen_off and onDestroy release the only one held.
   								    synchronized (LcService.this) {
   								    if (wakeLock.isHeld()) wakeLock.release();
   								    wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK |                  			
     								    PowerManager.ACQUIRE_CAUSES_WAKEUP,"");
     								wakeLock.acquire();
   								    }
     								
     								
									}
								} catch (InterruptedException e) {}
							}
							}
						}
						
					}.start();
				}
			}
				
			};
	
	  @Override
	    public void onCreate() {
		  
  	    // MainActivity uses the same file name, so both see the same KJ,
  	    // ZD and CDJS values.
  	    settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// KJ defaults to 1 here, while motionListener uses a default of 0.
		int kj = settings.getInt("KJ", 1);
	    motionUnlock = settings.getBoolean("CDJS", false);
		if (kj ==1 | motionUnlock){ 
	    powerManager = (PowerManager)LcService.this.getSystemService(POWER_SERVICE);
		// The wake lock is created but not acquired, so the receivers and the wake thread can call
		// isHeld on it.
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK 
		        		            | PowerManager.ACQUIRE_CAUSES_WAKEUP,
		        		               "");
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Screen-on clears lockTriggered and sets proximityNear, so the next pocket pose with a
		// near reading can lock at once.
		screen_on  = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                screen_on_reg = true;
            	screen = true;
            	lockTriggered = false;
            	proximityNear = true;
           }

        };
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        this.registerReceiver(screen_on, intentFilter);
        screen_on_reg = true;
	    
        
        // With CDJS off, screen-off stops proximity readings and releases the wake lock. With CDJS
        // on, the proximity listener stays registered for the wake path.
        screen_off = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                screen_off_reg = true;
                vibrator.cancel();
            	screen = false;
            	proximityNear = false;
            	motionUnlock = settings.getBoolean("CDJS", false);
               if (!motionUnlock){
            	mSensorManager.unregisterListener(proximityListener);	
               if (wakeLock.isHeld()) wakeLock.release();
            
               }
            }
	        };
           
	        IntentFilter intentFilter2 = new IntentFilter(Intent.ACTION_SCREEN_OFF);
	        this.registerReceiver(screen_off, intentFilter2);	        
	        screen_off_reg = true;
		// screen starts true and the receivers cannot have fired yet, so the sensors and vibrator
		// are set up here on creation.
		if (screen) {
			mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			mSensorManager.registerListener(proximityListener, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
			lsn_reg = true;
			mSensor2 = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			mSensorManager.registerListener(motionListener, mSensor2, SensorManager.SENSOR_DELAY_NORMAL);
			lsn2_reg = true;

		  vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		  vibrator_reg = true;

        }	
		
		
        } else if (kj == 0 && !motionUnlock){
        	stopSelf();
        	
        }
		
        super.onCreate();
    }

 
	  @Override 
    public void onDestroy() {
		if (lsn_reg) mSensorManager.unregisterListener(proximityListener);	
		if (lsn2_reg) mSensorManager.unregisterListener(motionListener);	
        if (screen_on_reg)  this.unregisterReceiver(screen_on);
        if (screen_off_reg) this.unregisterReceiver(screen_off);
        if (vibrator_reg)   vibrator.cancel();
        // wakeLock exists only when onCreate ran the setup branch, hence the null check.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        
		Intent intent = new Intent(ACTION_INTENT_LOCK); 
		sendBroadcast(intent); 
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent){
    	
        // Binding returns null, so the service is used only through startService.
        return null;
    }
    
    @Override
    public void onConfigurationChanged(Configuration config) {
    super.onConfigurationChanged(config);
    
    	// Orientation values other than portrait and landscape leave the flag unchanged.
    	if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
    		orientation = false;
    	}
    	if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
    		orientation = true;
		}
    }
}
