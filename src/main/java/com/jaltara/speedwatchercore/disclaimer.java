/*
 * Launch gate that shows a full-screen disclaimer while the DISCLAIMER preference is true, which
 * is also the default when it is unset, and otherwise forwards straight to main. On accept, the
 * checkbox state is stored as the new preference, so unticking it skips this screen on later
 * launches. Both paths finish this activity, so back does not return to it.
 */
package com.jaltara.speedwatchercore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;

public class disclaimer extends Activity {
	SharedPreferences prefs;
	CheckBox showdisclaimer;
	Button accept;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = getSharedPreferences("SpeedWatcherPrefs", Context.MODE_PRIVATE);
		boolean show = prefs.getBoolean("DISCLAIMER", true);
		
		if (show) {
			// The title feature must be requested before setContentView, or Android throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);		
			setContentView(R.layout.disclaimer);
			showdisclaimer = (CheckBox) findViewById(R.id.showdisclaimer);
			accept = (Button) findViewById(R.id.accept);
		    showdisclaimer.setChecked(true);
			accept.setOnClickListener(new OnClickListener() {
			    @Override
	            public void onClick(View v) {
					SharedPreferences.Editor prefseditor = prefs.edit();
					prefseditor.putBoolean("DISCLAIMER", showdisclaimer.isChecked());
					prefseditor.apply();			    	
		        	Intent i = new Intent(disclaimer.this,main.class); 
		        	startActivity(i);
		        	finish();							        
				}
				});						
		} else {
        	Intent i = new Intent(this,main.class); 
        	startActivity(i);
        	finish();										
		}
}
}
