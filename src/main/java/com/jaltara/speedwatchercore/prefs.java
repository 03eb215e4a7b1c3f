/*
 * Shows a full-screen settings form and keeps it in step with the "SpeedWatcherPrefs" shared
 * preferences. onCreate binds the widgets and fills the three spinners from string-array
 * resources. onResume loads each stored value, or its default, into the form. onPause checks the
 * speed fields through sanitise and commits every setting. Spinner positions are turned into
 * stored values: units position 1 means metric, screen mode is stored as the raw position, and
 * limit style is stored as position plus one. When the debug string resource is "true", the stored
 * trigger locations are listed in a text view.
 */
package com.jaltara.speedwatchercore;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;

public class prefs extends Activity {
	SharedPreferences prefs;
	
	CheckBox statusbar, disclaimer;
	Spinner units, screenmode, limitstyle;
	EditText maxtext, lim1text,lim2text,lim3text,lim4text,lim5text,lim6text,lim7text;
	TextView debug;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The file name must match wherever else these settings are read.
        prefs = getSharedPreferences("SpeedWatcherPrefs", MODE_PRIVATE);
     		
        // Window features must be requested before setContentView adds content, or the framework
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		setContentView(R.layout.prefs); 
		

		maxtext=(EditText)findViewById(R.id.maxspeed);
		lim1text=(EditText)findViewById(R.id.speedlimit1); 
		lim2text=(EditText)findViewById(R.id.speedlimit2);
		lim3text=(EditText)findViewById(R.id.speedlimit3);
		lim4text=(EditText)findViewById(R.id.speedlimit4);
		lim5text=(EditText)findViewById(R.id.speedlimit5);
		lim6text=(EditText)findViewById(R.id.speedlimit6);
		lim7text=(EditText)findViewById(R.id.speedlimit7);
		units=(Spinner)findViewById(R.id.units);
		screenmode=(Spinner)findViewById(R.id.screenmode);
		limitstyle=(Spinner)findViewById(R.id.style);
		disclaimer=(CheckBox)findViewById(R.id.prefsdisclaimer);
		statusbar=(CheckBox)findViewById(R.id.prefsstatusbar);
		debug=(TextView)findViewById(R.id.debug);
		
		// Each spinner's item order comes from its string array, and onResume and onPause read and
		// write these positions directly, so reordering an array changes what the stored values
		// mean.
		ArrayAdapter<CharSequence> units_adapter = ArrayAdapter.createFromResource(
                this, R.array.units, android.R.layout.simple_spinner_item);
        units_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        units.setAdapter(units_adapter);
        
        ArrayAdapter<CharSequence> screenmode_adapter = ArrayAdapter.createFromResource(
                this, R.array.screen_modes, android.R.layout.simple_spinner_item);
        screenmode_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        screenmode.setAdapter(screenmode_adapter);
        
        ArrayAdapter<CharSequence> limitstyle_adapter = ArrayAdapter.createFromResource(
                this, R.array.speed_limit_styles, android.R.layout.simple_spinner_item);
        limitstyle_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        limitstyle.setAdapter(limitstyle_adapter);
        
        if ("true".equals(getString(R.string.debug)))
        	debug();
		
    }
	
	@Override
	public void onResume(){
		super.onResume();
				
		// Populate the form	
    	maxtext.setText(Integer.toString(prefs.getInt("MAXSPEED", 100)));
    	// The fields are numbered from 1 but the keys from 0, so lim1text is SPEEDLIMIT0; the
    	// defaults step from 20 up to 80.
    	lim1text.setText(Integer.toString(prefs.getInt("SPEEDLIMIT0", 20)));
    	lim2text.setText(Integer.toString(prefs.getInt("SPEEDLIMIT1", 30)));
    	lim3text.setText(Integer.toString(prefs.getInt("SPEEDLIMIT2", 40)));
    	lim4text.setText(Integer.toString(prefs.getInt("SPEEDLIMIT3", 50)));
    	lim5text.setText(Integer.toString(prefs.getInt("SPEEDLIMIT4", 60)));
    	lim6text.setText(Integer.toString(prefs.getInt("SPEEDLIMIT5", 70)));
    	lim7text.setText(Integer.toString(prefs.getInt("SPEEDLIMIT6", 80)));
    	// Only two unit positions are used: METRIC true selects position 1, false selects position
    	// 0.
    	units.setSelection(prefs.getBoolean("METRIC",false) ? 1:0);
    	screenmode.setSelection(prefs.getInt("POWERSAVE",2));
    	// LIMITSTYLE is stored from 1, the same numbering as the sign_type cases in speedlimit, so
    	// the default 1 selects spinner position 0.
    	limitstyle.setSelection(prefs.getInt("LIMITSTYLE",1)-1);
    	disclaimer.setChecked(prefs.getBoolean("DISCLAIMER",true));
    	statusbar.setChecked(prefs.getBoolean("STATUSBAR",true));
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Saving happens every time the activity leaves the foreground, so leaving the screen is
		// what stores the edits.
		SharedPreferences.Editor prefseditor = prefs.edit();
		
		// Sanitise and store contents of user form
		// Valid range 30 to 250 mph/kph
		prefseditor.putInt("MAXSPEED",sanitise(maxtext.getText().toString(),30,250,prefs.getInt("MAXSPEED", 100)));
		
		// Valid range 5 to 250 mph/kph
		prefseditor.putInt("SPEEDLIMIT0",sanitise(lim1text.getText().toString(),5,250,prefs.getInt("SPEEDLIMIT0", 20)));
		// The fallback passed to sanitise is the value already stored, so unparseable text such as
		// "abc" in a field holding 40 leaves 40 in place.
		prefseditor.putInt("SPEEDLIMIT1",sanitise(lim2text.getText().toString(),5,250,prefs.getInt("SPEEDLIMIT1", 30)));
		prefseditor.putInt("SPEEDLIMIT2",sanitise(lim3text.getText().toString(),5,250,prefs.getInt("SPEEDLIMIT2", 40)));
		prefseditor.putInt("SPEEDLIMIT3",sanitise(lim4text.getText().toString(),5,250,prefs.getInt("SPEEDLIMIT3", 50)));
		prefseditor.putInt("SPEEDLIMIT4",sanitise(lim5text.getText().toString(),5,250,prefs.getInt("SPEEDLIMIT4", 60)));
		prefseditor.putInt("SPEEDLIMIT5",sanitise(lim6text.getText().toString(),5,250,prefs.getInt("SPEEDLIMIT5", 70)));
		prefseditor.putInt("SPEEDLIMIT6",sanitise(lim7text.getText().toString(),5,250,prefs.getInt("SPEEDLIMIT6", 80)));
		prefseditor.putBoolean("METRIC", units.getSelectedItemPosition() == 1);
		prefseditor.putInt("POWERSAVE", screenmode.getSelectedItemPosition());
		// Adding one undoes the minus one applied in onResume.
		prefseditor.putInt("LIMITSTYLE", limitstyle.getSelectedItemPosition() + 1);
		prefseditor.putBoolean("DISCLAIMER", disclaimer.isChecked());
		prefseditor.putBoolean("STATUSBAR", statusbar.isChecked());
		
		// commit writes synchronously, so the values are on disk before onPause returns.
		prefseditor.commit();	
	}
	
	/**
	 * Returns sval as an int clamped to the inclusive range min..max, showing a toast whenever it
	 * clamps; text that cannot be parsed returns def unchanged. For the 5..250 range, "300" gives
	 * 250, "3" gives 5 and "" gives def.
	 */
	private int sanitise( String sval, int min, int max, int def ){
	// Sanitise a user input string value sval and constrain it to lie
	// between min and max
	int val;
	
		try
		{
			// parseInt rejects empty text, non-digits and numbers outside the int range, such as
			// "99999999999", and each of these takes the def path.
			val=Integer.parseInt(sval);
		}
	    catch (NumberFormatException e)
	    {
	    	Toast.makeText(getBaseContext(), "Illegal format for Maximum speed!", Toast.LENGTH_SHORT).show();
	    	return def;
	    }
		
	    // The bounds are inclusive: exactly min or max passes through without a toast.
	    if (val < min) {
	    	val = min;
	    	Toast.makeText(getBaseContext(), "Value is too small!", Toast.LENGTH_SHORT).show();
	    }else if (val > max) {
	    	val = max;
	    	Toast.makeText(getBaseContext(), "Value is too large!", Toast.LENGTH_SHORT).show();
	    }	
		
		return val;
	}
	
	/**
	 * Reads the serialized list of triggers from the app-private file "limit_locations" and
	 * appends each trigger's latitude, longitude, bearing and speed to the debug text view.
	 */
	private void debug(){
		ArrayList<Trigger> triggers = new ArrayList<Trigger>();
		
	    // If the file is missing, cannot be read or holds an unknown class, triggers stays the
	    // empty list it started as, and only a newline is appended.
	    try {
	    	FileInputStream fis = getBaseContext().openFileInput("limit_locations");
	    	ObjectInputStream ois = new ObjectInputStream(fis);
			triggers = (ArrayList<Trigger>) ois.readObject();
			ois.close();
	    	fis.close();
	    	} catch (FileNotFoundException e) {
	    		
	    	} catch (IOException e) {
	    		
	    	} catch (ClassNotFoundException e) {
	    		
	    		}
	    		
	    		debug.append("\n");
    			// Each trigger produces four lines tagged with its list index, followed by a blank
    			// line.
    			for (int n=0; n < triggers.size(); n++){
    				debug.append("["+n+"] lat="+triggers.get(n).mlat+"\n");
    				debug.append("["+n+"] lng="+triggers.get(n).mlng+"\n");
    				debug.append("["+n+"] brg="+triggers.get(n).mbrng+"\n");
    				debug.append("["+n+"] spd="+triggers.get(n).mspeed+"\n");
    				debug.append("\n");
    		}
	
	}
	
}
