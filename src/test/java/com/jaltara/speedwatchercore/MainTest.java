/*
 * Drives the main screen under Robolectric with location access granted. GPS fixes go in through
 * the shadow LocationManager, and the main looper is advanced so that the 250 ms redraw loop, the
 * toasts and the stored-location work all run. start builds and idles the activity, fix delivers
 * one fix and then lets a second pass, frames draws the dial once per redraw tick, and store sets
 * a limit by tapping a sign before long-pressing the dial. Tests restart main through pause, stop
 * and destroy to check what survives in SpeedWatcherPrefs and in the limit_locations file.
 */
package com.jaltara.speedwatchercore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSoundPool.Playback;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	// A stored location, and 50 m of latitude
	private static final double LAT = 51.5, LNG = -0.12, M50 = 50 / 111195.0;
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences stored = app.getSharedPreferences("SpeedWatcherPrefs", Context.MODE_PRIVATE);
	/**
	 * Off-screen 320 by 320 target that frames draws the dial into.
	 */
	private final Canvas display = new Canvas(Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888));

	@Before
	public void setUp() {
		// Granted before setup so that onResume registers for GPS updates.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The stored locations are read and written at once
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private ActivityController<main> start() {
		ActivityController<main> c = Robolectric.buildActivity(main.class).setup();
		// idle runs only what is due now, so the self-posting redraw runs once rather than looping
		// forever.
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	// One GPS fix a second
	private void fix(double lat, float speed, float bearing) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(LNG);
		loc.setSpeed(speed);
		loc.setBearing(bearing);
		loc.setTime(System.currentTimeMillis());
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// Reaches main only because onResume registered main for the GPS provider.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
		// A second of idle also lets the redraw loop tick four times.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	// Draws the dial each time the screen's timer asks for it, as the display would
	private void frames(main m, int n) {
		for (int i = 0; i < n; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			// Each 250 ms tick must have invalidated the dial; if not, the loop has stopped.
			assertTrue(m.speedometer.isDirty());
			// Drawing is what runs the dial's per-frame flashing and warning, so the sound counts
			// depend on the frames drawn here.
			m.speedometer.draw(display);
		}
	}

	// Stores the current place with the limit of the given sign
	private void store(main m, int sign) {
		m.signs[sign].performClick();
		// True only because main's long-click listener consumes the press.
		assertTrue(m.speedometer.performLongClick());
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void fixMovesDialAndOdometerInEachUnit() {
		ActivityController<main> c = start();
		main m = c.get();
		assertTrue(m.speedometer.waiting);
		fix(LAT, 0, 0);
		assertFalse(m.speedometer.waiting);
		// Two M50 steps north at 10 m/s: 10 × 2.2369363 is 22.37 mph, and the odometer gains 100
		// m.
		fix(LAT + 2 * M50, 10, 90);
		assertEquals(22.37f, m.speedometer.getSpeed(), 0.01f);
		assertEquals(90f, m.speedometer.getBearing(), 0);
		assertEquals(100f, m.speedometer.getOdo(), 0.5f);

		// Destroying goes through onPause, which saves the odometer for the next start.
		c.pause().stop().destroy();
		stored.edit().putBoolean("METRIC", true).commit();
		m = start().get();
		assertEquals(100f, m.speedometer.getOdo(), 0.5f);
		fix(LAT, 10, 0);
		// Now metric, so 10 m/s × 3.6 is 36 km/h.
		assertEquals(36f, m.speedometer.getSpeed(), 0.01f);
	}

	@Test
	public void tappingSignSetsLimitAndHighlightsItAlone() {
		main m = start().get();
		// Sign 5 has the default 20 + 10 × 5 = 70, which is the dial's starting limit.
		assertEquals(70, m.speedometer.getSpeedLimit());
		assertTrue(m.signs[5].highlighted);
		m.signs[7].performClick();
		assertEquals(0, m.speedometer.getSpeedLimit());
		m.signs[0].performClick();
		assertEquals(20, m.speedometer.getSpeedLimit());
		// After the no-limit sign and then sign 0 are tapped, only sign 0 stays highlighted.
		for (int n = 1; n < 8; n++) assertFalse(m.signs[n].highlighted);
		assertTrue(m.signs[0].highlighted);
	}

	@Test
	public void warningSoundsLouderEachFlashCycleWhileOverLimit() {
		main m = start().get();
		// 35 m/s is about 78.3 mph, over the default limit of 70.
		fix(LAT, 35, 0);
		frames(m, 7);
		// No warning yet after seven drawn frames.
		assertEquals(0, shadowOf(m.sound).getResourcePlaybacks(R.raw.warning).size());
		frames(m, 9);
		List<Playback> played = shadowOf(m.sound).getResourcePlaybacks(R.raw.warning);
		assertEquals(2, played.size());
		// Two plays after sixteen frames, the second at a higher volume than the first.
		assertTrue(played.get(1).leftVolume > played.get(0).leftVolume);

		// 10 m/s, about 22.4 mph, is under the limit, so sixteen more frames add no plays.
		fix(LAT, 10, 0);
		frames(m, 16);
		assertEquals(2, shadowOf(m.sound).getResourcePlaybacks(R.raw.warning).size());
	}

	@Test
	public void longPressStoresLocationThatNewMainLoads() {
		ActivityController<main> c = start();
		main m = c.get();
		// A fresh install loads an empty list.
		assertEquals("Loaded 0 speed limit locations", toast());
		fix(LAT, 10, 0);
		store(m, 0);
		assertEquals("Saved new speed limit location!", toast());
		assertEquals(1, m.limitmgr.getLocalLimits());

		c.pause().stop().destroy();
		m = start().get();
		assertEquals("Loaded 1 speed limit locations", toast());
		fix(LAT + 200 * M50, 10, 0);
		// The location stored at LAT counts as local there, but not 10 km north after a restart.
		assertEquals(0, m.limitmgr.getLocalLimits());
	}

	@Test
	public void passingStoredLocationInItsHeadingSetsLimit() {
		ActivityController<main> c = start();
		main m = c.get();
		fix(LAT, 10, 0);
		// Both are stored at LAT with bearing 0, with the limits 20 and 30.
		store(m, 0);
		store(m, 1);
		// Setting the limit to 0 makes any change caused by passing visible.
		m.signs[7].performClick();
		// Heading south past them leaves the limit
		fix(LAT + 4 * M50, 10, 180);
		fix(LAT + M50, 10, 180);
		fix(LAT - M50, 10, 180);
		// The last fix turns to bearing 0 at 200 m south, ready for the northbound pass.
		fix(LAT - 4 * M50, 10, 0);
		assertEquals(0, m.speedometer.getSpeedLimit());
		shadowOf(m).clickMenuItem(R.id.deleteprev);
		assertEquals("You have not passed a trigger yet to delete!", toast());
		// Heading north past them sets the limit of the one stored last
		fix(LAT - M50, 10, 0);
		fix(LAT + M50, 10, 0);
		// The 100 m northbound pass across LAT matches the stored heading; 30 is sign 1's default,
		// so setLimit highlights sign 1 by value.
		assertEquals(30, m.speedometer.getSpeedLimit());
		assertTrue(m.signs[1].highlighted);
		assertFalse(m.signs[7].highlighted);

		shadowOf(m).clickMenuItem(R.id.deleteprev);
		// The location passed is the second one stored, ID 1.
		assertEquals("Deleted trigger ID=1", toast());
		// Once the passed one is deleted as the last, there is none passed to delete
		fix(LAT - M50, 10, 0);
		fix(LAT + M50, 10, 0);
		shadowOf(m).clickMenuItem(R.id.deletelast);
		shadowOf(m).clickMenuItem(R.id.deleteprev);
		assertEquals("You have not passed a trigger yet to delete!", toast());
		c.pause().stop().destroy();
		// The restart confirms that both deletions reached limit_locations.
		start();
		assertEquals("Loaded 0 speed limit locations", toast());
	}

	@Test
	public void menuResetsOdometerDeletesLastAndOpensSettings() {
		main m = start().get();
		// The theme must give an action bar to hold the menu.
		assertNotNull(m.getActionBar());
		fix(LAT, 10, 0);
		fix(LAT + M50, 10, 0);
		shadowOf(m).clickMenuItem(R.id.resetodo);
		// After 50 m of travel, a reset goes back to exactly 0.
		assertEquals(0f, m.speedometer.getOdo(), 0);

		shadowOf(m).clickMenuItem(R.id.deletelast);
		assertEquals("There are no stored speed limit locations to delete!", toast());
		store(m, 0);
		store(m, 1);
		shadowOf(m).clickMenuItem(R.id.deletelast);
		// Of the two stored, deleting the last leaves one.
		assertEquals("Deleted last stored speed limit location! 1 triggers remaining.", toast());

		shadowOf(m).clickMenuItem(R.id.settings);
		assertEquals(prefs.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsAppliedOnReturn() {
		ActivityController<main> c = start();
		main m = c.get();
		int flags = m.getWindow().getAttributes().flags;
		// Defaults: POWERSAVE 2 keeps the screen on, and STATUSBAR true leaves fullscreen off.
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0);

		shadowOf(m).clickMenuItem(R.id.settings);
		Intent i = shadowOf(m).getNextStartedActivity();
		// Main is paused before prefs starts, as happens when one activity covers another.
		c.pause();
		ActivityController<prefs> pc = Robolectric.buildActivity(prefs.class, i).setup();
		prefs p = pc.get();
		((EditText) p.findViewById(R.id.maxspeed)).setText("200");
		((EditText) p.findViewById(R.id.speedlimit1)).setText("25");
		((Spinner) p.findViewById(R.id.units)).setSelection(1);
		((Spinner) p.findViewById(R.id.screenmode)).setSelection(1);
		((Spinner) p.findViewById(R.id.style)).setSelection(1);
		((CheckBox) p.findViewById(R.id.prefsstatusbar)).setChecked(false);
		// Pausing prefs is what writes the form to SharedPreferences, before main's onResume reads
		// it.
		pc.pause();
		c.resume();

		assertEquals(200, m.speedometer.maxspeed);
		// The form's speedlimit1 field is SPEEDLIMIT0, which sign 0 shows.
		assertEquals(25, m.signs[0].getLimit());
		// Style entry 1 is stored as LIMITSTYLE 2 and reaches every sign.
		assertEquals(2, (int) ReflectionHelpers.getField(m.signs[3], "sign_type"));
		flags = m.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		fix(LAT, 10, 0);
		// Units entry 1 is metric, so 10 m/s shows as 36.
		assertEquals(36f, m.speedometer.getSpeed(), 0.01f);

		// Written directly here and picked up by the next resume.
		stored.edit().putInt("POWERSAVE", 0).commit();
		c.pause().resume();
		assertTrue((boolean) ReflectionHelpers.getField(m.speedometer, "screenoff"));
		// Mode 0 keeps the screen on as well as setting screen-off drawing.
		assertTrue((m.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	@Test
	public void touchingDialMovesLight() {
		main m = start().get();
		// A down event at (10, 10) goes through main's touch listener to setLightSource.
		m.speedometer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals("Changing light source!", toast());
	}

	@Test
	public void unreadableStoredLocationsRefuseNewOnes() throws Exception {
		FileOutputStream out = app.openFileOutput("limit_locations", Context.MODE_PRIVATE);
		// Bytes that do not form a stored list make the load fail.
		out.write("not a list".getBytes());
		out.close();
		main m = start().get();
		assertEquals("Error loading saved locations!", toast());
		fix(LAT, 10, 0);
		store(m, 0);
		// After a failed load, a long press is refused with a message.
		assertTrue(toast().startsWith("Can't store location"));
	}
}
