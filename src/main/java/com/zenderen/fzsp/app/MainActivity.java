/*
 * Settings screen for the pocket lock. Three toggles show and store the KJ, ZD and CDJS values in
 * the preference file that LcService reads. On creation, each toggle is set from its stored value,
 * the value is written back from what the toggle then displays, and LcService is started when the
 * lock toggle is on. Turning the lock toggle on starts the service and asks for the LockScreen
 * admin if it is not active. KJ becomes 1 at once when admin is already active, or in
 * onActivityResult once it is granted. Two buttons remove the admin and show a help dialog, or
 * send a plain-text message through a chooser.
 */
package com.zenderen.fzsp.app;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockActivity;

public class MainActivity extends SherlockActivity {
	
	
	
    SharedPreferences mShared = null;
    public static final String SHARED_MAIN = "main";
    public static final String OFF = "Off";
    /**
     * Request code for the admin prompt. onActivityResult acts only on this code together with
     * RESULT_OK.
     */
    static final int RESULT_ENABLE = 1;
    
    DevicePolicyManager mDPM;
    ComponentName mDeviceAdminSample;
    /**
     * Same file name as LcService, so values written here reach the running service.
     */
    private String PREFS_NAME = "com.zenderen.fzsp.app";
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;





    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
  	
    	settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	editor = settings.edit();

        mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        mDeviceAdminSample = new ComponentName(this, LockScreen.class);
        
        
        final ToggleButton lockToggle = (ToggleButton)findViewById(R.id.toggleButton1);
        final ToggleButton vibrateToggle = (ToggleButton)findViewById(R.id.toggleButton2);
        final ToggleButton wakeToggle = (ToggleButton)findViewById(R.id.toggleButton3);
        

        // KJ defaults to 0 here, so on first run the lock toggle starts off. Any nonzero value
        // shows it on.
        int KJ = settings.getInt("KJ", 0);
        if (KJ == 0){
        lockToggle.setChecked(false);
        }else    {lockToggle.setChecked(true);}

        Boolean ZD = settings.getBoolean("ZD", true);
        if(ZD == true){
        vibrateToggle.setChecked(true);
        }else    {vibrateToggle.setChecked(false);}        
        // CDJS defaults to true here, so on first run the wake toggle shows on and true is stored
        // below.
        Boolean CDJS = settings.getBoolean("CDJS", true);
        if(CDJS == true){
        wakeToggle.setChecked(true);
        }else    {wakeToggle.setChecked(false);}
        
    	
        // The checked state is read back from the displayed text. After setChecked, the toggle
        // shows its on or off text, and that text decides what is stored.
        if (lockToggle.getTextOn() == lockToggle.getText()){
        	Intent intent = new Intent(MainActivity.this,LcService.class);
        	// Each time the screen opens with the lock toggle on, the service is started again. A
        	// service that is already running gets onStartCommand, not a second onCreate.
        	startService(intent);  

            editor.putInt("KJ", 1);
            editor.commit();


        }
   		
        if (lockToggle.getTextOff() == lockToggle.getText()){
            editor.putInt("KJ", 0);
            editor.commit();
        }
 
        
        if (vibrateToggle.getTextOn() == vibrateToggle.getText()){
            editor.putBoolean("ZD", true);
            editor.commit();
   		
        }
        if (vibrateToggle.getTextOff() == vibrateToggle.getText()){
            editor.putBoolean("ZD", false);
            editor.commit();

        }

        

        if (wakeToggle.getTextOn() == wakeToggle.getText()){
            editor.putBoolean("CDJS", true);
            editor.commit();
   		
        }
        if (wakeToggle.getTextOff() == wakeToggle.getText()){
            editor.putBoolean("CDJS", false);
            editor.commit();

        }



      
        
            lockToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	
                	

                   // The service is started before the admin check. KJ=1 is stored when admin is
                   // already active; otherwise onActivityResult stores it once admin is granted.
                   if (lockToggle.getTextOn() == lockToggle.getText()){
                      Intent intent = new Intent(MainActivity.this,LcService.class);
                       startService(intent);
                     	    boolean active = mDPM.isAdminActive(mDeviceAdminSample);
                     	    if (!active) {
                     	    // The admin prompt is asynchronous, so KJ is not stored here; the
                     	    // result arrives in onActivityResult.
                     	    getAdmin();
                       	    startService(intent);             		
                      	    } else {
                                editor.putInt("KJ", 1);
                                editor.commit();
                      	    }
                       
                   }
       		
                  // Turning the toggle off only stores KJ=0. The service keeps running, but its
                  // motion listener reads KJ on each event, so the lock path stops.
                  if (lockToggle.getTextOff() == lockToggle.getText()){
   
                      editor.putInt("KJ", 0);
                      editor.commit();
                      


                  }

                }
            });

            

            
            
            vibrateToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    
                    // LcService reads ZD at each lock, so the change applies to the next one.
                    if (vibrateToggle.getTextOn() == vibrateToggle.getText()){
                        editor.putBoolean("ZD", true);
                        editor.commit();
               		
                    }
                    if (vibrateToggle.getTextOff() == vibrateToggle.getText()){
                        editor.putBoolean("ZD", false);
                        editor.commit();

                    }
                        
                }
            });            
            
        	
            
            wakeToggle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // LcService reads CDJS on screen-off and in its wake thread.
                    if (wakeToggle.getTextOn() == wakeToggle.getText()){
                        editor.putBoolean("CDJS", true);
                        editor.commit();
               		
                    }
                    if (wakeToggle.getTextOff() == wakeToggle.getText()){
                        editor.putBoolean("CDJS", false);
                        editor.commit();

                    }
                    

                        
                }
            });            
                    

        Button uninstallButton = (Button)findViewById(R.id.unin);
        uninstallButton.setOnClickListener(new View.OnClickListener() {        
						
            @Override
            public void onClick(View v) {
            	// Removing the active admin comes first, because Android refuses to uninstall an
            	// app while its device admin is active.
            	stopDeviceManager();
            	Intent i = new Intent();
            	// The extra keys title, wz and button1 must match the ones DialogActivity reads.
            	i.putExtra("title", MainActivity.this.getResources().getString(R.string.help));
            	i.putExtra("wz", MainActivity.this.getResources().getString(R.string.help_t));
            	i.putExtra("button1", MainActivity.this.getResources().getString(R.string.ok));
           	    i.setClass(MainActivity.this, DialogActivity.class);
           	 
           	    
           	    startActivity(i);
            }
        });

        
        Button contactButton = (Button)findViewById(R.id.contact_me);
        contactButton.setOnClickListener(new View.OnClickListener() {        
						
            @Override
            public void onClick(View v) {
            	
      	// ACTION_SEND with type text/plain, wrapped in a chooser so the user picks the app that
      	// sends it.
      	Intent sendEmailIntent = new Intent(android.content.Intent.ACTION_SEND);
    	sendEmailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String [] {"developer@mail.example"});
    	sendEmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"PockLock");
        
        sendEmailIntent.setType("text/plain");
        MainActivity.this.startActivity(Intent.createChooser(sendEmailIntent, "CONTACT ME"));

            }
        });        
       
    }


    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled prompt leaves KJ as it was.
		if (requestCode == RESULT_ENABLE && resultCode == RESULT_OK) {
			editor.putInt("KJ", 1);
			editor.commit();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}


    
    
    /**
     * Starts the system admin prompt for LockScreen, then stores GB=1 in the shared preference
     * file through a local editor, without waiting for the answer.
     */
    public void getAdmin() {
	Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
	intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdminSample);
	startActivityForResult(intent, RESULT_ENABLE);

    String PREFS_NAME = "com.zenderen.fzsp.app";
	SharedPreferences settings;
	SharedPreferences.Editor editor;

    settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    editor = settings.edit();

                   
    editor.putInt("GB", 1);
    editor.commit();
    	    
    }    
    
    private void stopDeviceManager() {
	boolean active = mDPM.isAdminActive(mDeviceAdminSample);
	// removeActiveAdmin is called only while the admin is active, so a second press does nothing.
	if (active) {
	    mDPM.removeActiveAdmin(mDeviceAdminSample);
	}
    }
}
