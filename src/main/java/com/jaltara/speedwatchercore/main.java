/*
 * Runs the speedometer screen: onCreate finds the dial and the eight sign views, sizes them from
 * the display width and wires up taps, touches and long presses. onResume applies every stored
 * setting again, subscribes to GPS fixes once a second and starts the 250 ms redraw loop. onPause
 * stops both and saves the odometer. Each fix is converted to the chosen unit, fed to the dial,
 * added to the odometer and passed to the limit manager, and a non-zero answer from it becomes the
 * new limit. setLimit is the one path by which taps, fixes and resumes change the dial's limit and
 * the sign highlights.
 */
package com.jaltara.speedwatchercore;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;

import com.jaltara.speedwatcher.BuildConfig;

/**
 * Main screen: the dial, seven speed-limit signs from the settings plus a "no limit" sign, GPS
 * fixes and the stored speed-limit locations.
 */
public class main extends Activity implements LocationListener {
	SharedPreferences prefs;
	speedo speedometer;
	/**
	 * Indexes 0 to 6 take their limits from SPEEDLIMIT0 to SPEEDLIMIT6; index 7 is fixed at 0.
	 */
	speedlimit[] signs = new speedlimit[8];
	limitmanager limitmgr;
	LocationManager locmgr;
	/**
	 * Latest GPS fix, null until the first one arrives; it gives the start point for odometer
	 * distance and the place a long press stores.
	 */
	Location lastfix;
	/**
	 * Chooses the m/s factor in onLocationChanged and is read again on every resume.
	 */
	boolean metric;
	SoundPool sound;
	/**
	 * Main-thread handler that runs the redraw loop.
	 */
	Handler handler = new Handler();

	// The dial flashes and sounds once per drawn frame, so it is redrawn on a timer while shown.
	private Runnable redraw = new Runnable() {
		@Override
		public void run() {
			speedometer.invalidate();
			// Reposting itself keeps the loop going every 250 ms until onPause removes it.
			handler.postDelayed(this, 250);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences("SpeedWatcherPrefs", MODE_PRIVATE);
		setContentView(R.layout.main);
		locmgr = (LocationManager) getSystemService(LOCATION_SERVICE);

		speedometer = (speedo) findViewById(R.id.speedo);
		int[] ids = { R.id.limit0, R.id.limit1, R.id.limit2, R.id.limit3, R.id.limit4, R.id.limit5, R.id.limit6, R.id.nolimit };
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Each sign is a square a quarter of the screen width, so on a 320 px wide screen a sign
		// is 80 px and the dial gets the height less 240 px.
		int signsize = dm.widthPixels / 4;
		// The dial's bitmaps are made by setSize, so it comes before anything redraws them.
		speedometer.setSize(dm.widthPixels, dm.heightPixels - 3 * signsize);
		for (int n = 0; n < signs.length; n++) {
			// The order of ids fixes which sign sits at each index; the nolimit view must stay
			// last, because index 7 is the one given limit 0.
			signs[n] = (speedlimit) findViewById(ids[n]);
			signs[n].setSize(signsize, signsize);
			signs[n].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tapped sign's own limit is applied and only that sign is highlighted,
					// even if another sign shows the same number.
					setLimit(((speedlimit) v).getLimit(), v);
				}
			});
		}
		// The last sign is "no limit"
		signs[7].setLimit(0);

		boolean pro = BuildConfig.FLAVOR.equals("pro");
		speedometer.pro = pro;
		limitmgr = new limitmanager(this, pro);
		speedometer.setLimitMgr(limitmgr);
		// Restores the distance that onPause saved, or 0 on the first run.
		speedometer.setOdo(prefs.getFloat("ODOMETER", 0));
		// Marks the dial as having no fix yet; it stays so until a fix arrives.
		speedometer.waiting = true;
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 0);

		// Plays one stream at a time; the id returned by load is what the dial is given to play.
		sound = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		speedometer.setWarningSound(sound, sound.load(this, R.raw.warning, 1));

		speedometer.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				speedometer.setLightSource(event);
				// Returning false lets the view's own touch handling continue, and that handling
				// is what still detects the long press below.
				return false;
			}
		});
		speedometer.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Stores the dial's current limit at the last fix, with its bearing in whole
				// degrees; returning true keeps the press from also counting as a click.
				limitmgr.addTrigger(speedometer.getSpeedLimit(), lastfix, (int) speedometer.getBearing());
				return true;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Settings may have changed in prefs, so all of them are applied again
		metric = prefs.getBoolean("METRIC", false);
		speedometer.maxspeed = prefs.getInt("MAXSPEED", 100);
		speedometer.setMetric(metric);
		// POWERSAVE 0 puts the dial and signs in screen-off mode, 1 lets the screen time out, and
		// the default 2 keeps it on.
		int screenmode = prefs.getInt("POWERSAVE", 2);
		int limitstyle = prefs.getInt("LIMITSTYLE", 1);
		speedometer.setScreenOff(screenmode == 0);
		for (int n = 0; n < signs.length; n++) {
			// The defaults give 20, 30 and so on up to 80, so the sixth sign's default is 70; the
			// no-limit sign keeps its 0.
			if (n < 7) signs[n].setLimit(prefs.getInt("SPEEDLIMIT" + n, 20 + 10 * n));
			signs[n].setStyle(limitstyle);
			signs[n].setScreenOff(screenmode == 0);
		}
		// Highlights the signs by value again, because the stored limits may now differ from what
		// the signs showed before.
		setLimit(speedometer.getSpeedLimit(), null);

		// Mode 1 leaves the screen to the system's timeout; the others keep it on, as the warning
		// still sounds with the screen off.
		if (screenmode == 1) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (prefs.getBoolean("STATUSBAR", true)) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Asked for in onCreate; the screen resumes once the user has answered
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			locmgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
		// Paired with removeCallbacks in onPause, so each resume has one loop running.
		handler.post(redraw);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stopping updates here keeps fixes from reaching a paused screen.
		locmgr.removeUpdates(this);
		handler.removeCallbacks(redraw);
		// commit writes at once, so the odometer is stored before the call returns.
		prefs.edit().putFloat("ODOMETER", speedometer.getOdo()).commit();
	}

	/**
	 * Sets the dial's limit and highlights the tapped sign, or with none tapped the signs showing
	 * that limit.
	 */
	private void setLimit(int lim, View tapped) {
		// Only a changed limit is passed to the dial.
		if (lim != speedometer.getSpeedLimit()) speedometer.setSpeedLimit(lim);
		for (speedlimit s : signs) {
			// With no tapped view, every sign showing lim is highlighted, and none is if no sign
			// matches; with a tapped view, only that view is highlighted.
			s.SetHighlight(tapped == null ? s.getLimit() == lim : s == tapped);
			s.invalidate();
		}
	}

	@Override
	public void onLocationChanged(Location loc) {
		speedometer.start();
		// m/s to km/h or mph
		speedometer.setSpeed(loc.getSpeed() * (metric ? 3.6f : 2.2369363f));
		speedometer.setBrng(loc.getBearing());
		// distanceTo is in metres, so the odometer counts metres; the first fix after creation
		// adds nothing because there is no earlier fix.
		if (lastfix != null) speedometer.setOdo(speedometer.getOdo() + lastfix.distanceTo(loc));
		lastfix = loc;
		int lim = limitmgr.locationUpdate(loc);
		// A result of 0 leaves the current limit as it is.
		if (lim != 0) setLimit(lim, null);
	}

	/**
	 * Only fixes matter here, so provider changes are ignored.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
	@Override
	public void onProviderEnabled(String provider) {}
	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.settings:
			startActivity(new Intent(this, prefs.class));
			return true;
		case R.id.resetodo:
			speedometer.resetOdo();
			return true;
		case R.id.deletelast:
			limitmgr.deleteLast();
			return true;
		case R.id.deleteprev:
			limitmgr.deletePrev();
			return true;
		}
		// Items not listed here go to the default handling.
		return super.onOptionsItemSelected(item);
	}
}
