/*
 * Shows a title-less dialog whose title, message and button label come from the launching intent's
 * "title", "wz" and "button1" extras. Pressing the button finishes the activity.
 */
package com.zenderen.fzsp.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class DialogActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	     // Window features have to be requested before setContentView, so this call must stay
	     // above it.
	     requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog);
        Intent i = getIntent();
        
        String titleText = i.getStringExtra("title");
        String message = i.getStringExtra("wz");
        String buttonText = i.getStringExtra("button1");
        
        Button buttonCancel = (Button)findViewById(R.id.cancel);
        buttonCancel.setText(buttonText);
        
        TextView title =       (TextView) findViewById(R.id.title);
        title.setText(titleText);
        
        TextView messageView = (TextView) findViewById(R.id.textView1);
        messageView.setText(message);
      
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               finish();
            }
        });
   
} 

		
	}
