/*
 * A few fields are shared across the steps. run sets screen and display before the first step,
 * because step reads the dial and draws into display, and user reads screen or opened to find the
 * activity in front. run handles the launch and the track, passing action lines to user and
 * advancing time with step after each line. user performs one action and then opens any activity
 * that action started, pausing main first; back closes that activity again. step is the only place
 * the looper advances, so every timer, toast and redraw happens inside it, and toasts keeps it
 * from printing any toast twice.
 */
package com.jaltara.speedwatchercore;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start with Robolectric as its host (not a test): launches the launcher activity as a
 * device would, presses Accept, feeds one GPS fix a second from the track file given with
 * -Dtrack=FILE (latitude,longitude,speed m/s,bearing a line, or a user's action such as
 * "tap nolimit", see README), prints the toasts and the dial after each, and saves the main screen to
 * target/main.png where the build's native-graphics profile gives Robolectric's native graphics.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Number of toasts already printed; step prints from this point on.
	 */
	private int toasts = 0;
	private main screen;
	private ActivityController<main> mainscreen;
	// The screen in front while the settings are open
	private ActivityController<Activity> opened;
	/**
	 * Wraps the bitmap that run saves as the screenshot, so each draw lands in the saved image.
	 */
	private Canvas display;

	@Test
	@SuppressWarnings("unchecked")
	public void run() throws Exception {
		// The user allows location access when asked
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher class comes from the manifest, so whichever activity the app starts with is
		// the one that runs first.
		Activity first = Robolectric.buildActivity((Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
		View accept = first.findViewById(R.id.accept);
		// Null when the disclaimer forwards straight to main without its form.
		if (accept != null) {
			System.out.println("Disclaimer shown: pressing Accept");
			accept.performClick();
		}
		// Main is built from the intent the first screen started, as on a device.
		mainscreen = Robolectric.buildActivity(main.class, shadowOf(first).getNextStartedActivity()).setup();
		screen = mainscreen.get();
		View root = screen.getWindow().getDecorView();
		// Sized from the decor view after setup has laid it out.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		display = new Canvas(bmp);
		// A first second lets the startup work finish and its toasts print.
		step(Duration.ofSeconds(1));

		LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
		// Without -Dtrack, the file track.csv in the working directory is read.
		for (String line : Files.readAllLines(Paths.get(System.getProperty("track", "track.csv")))) {
			if (line.isBlank() || line.startsWith("#")) continue;
			// Lines starting with a letter are actions, split on whitespace, for example tap
			// nolimit.
			if (Character.isLetter(line.charAt(0))) {
				user(line.trim().split("\\s+"));
				continue;
			}
			// Fields after the fourth are ignored; fewer than four throws.
			String[] f = line.split(",");
			Location loc = new Location(LocationManager.GPS_PROVIDER);
			loc.setLatitude(Double.parseDouble(f[0].trim()));
			loc.setLongitude(Double.parseDouble(f[1].trim()));
			loc.setSpeed(Float.parseFloat(f[2].trim()));
			loc.setBearing(Float.parseFloat(f[3].trim()));
			loc.setTime(System.currentTimeMillis());
			loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(lm).simulateLocation(loc);
			// One second per fix matches the once-a-second GPS rate that main asks for.
			step(Duration.ofSeconds(1));
			System.out.printf("fix %s: dial %.1f, limit %d, odometer %.0f m, warning sounds so far %d%n", line,
					screen.speedometer.getSpeed(), screen.speedometer.getSpeedLimit(), screen.speedometer.getOdo(),
					shadowOf(screen.sound).getResourcePlaybacks(R.raw.warning).size());
		}

		try {
			// Fails where target does not exist or where native graphics are missing; any failure
			// is printed and the run still ends normally.
			FileOutputStream out = new FileOutputStream("target/main.png");
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Main screen saved to target/main.png");
		} catch (Throwable e) {
			System.out.println("No screenshot here: " + e);
		}
	}

	// What the user does on the screen in front, each view or menu item named by its id: tap,
	// press (long press) or touch a view, a menu item, type a number, pick a list entry, or back
	@SuppressWarnings("unchecked")
	private void user(String[] action) throws Exception {
		Activity front = opened == null ? screen : opened.get();
		// getIdentifier gives 0 for an unknown name, and actions without a name also use 0.
		int id = action.length < 2 ? 0 : app.getResources().getIdentifier(action[1], "id", app.getPackageName());
		View v = front.findViewById(id);
		System.out.println("User: " + String.join(" ", action));
		switch (action[0]) {
		case "tap": v.performClick(); break;
		case "press": v.performLongClick(); break;
		case "touch":
			// Down then up at a quarter of the view's size, so the touch listener sees a whole
			// tap.
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, v.getWidth() / 4f, v.getHeight() / 4f, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, v.getWidth() / 4f, v.getHeight() / 4f, 0));
			break;
		case "menu": shadowOf(front).clickMenuItem(id); break;
		case "type": ((TextView) v).setText(action[2]); break;
		case "pick": ((Spinner) v).setSelection(Integer.parseInt(action[2])); break;
		case "back":
			// The open screen is paused first, so its stored form is in place when main resumes
			// and reads it.
			opened.pause();
			mainscreen.resume();
			opened.stop().destroy();
			opened = null;
			break;
		}
		// Any action that started an activity, such as the settings menu item, brings that
		// activity to the front.
		Intent started = shadowOf(front).getNextStartedActivity();
		if (started != null) {
			System.out.println("Opened " + started.getComponent().getClassName());
			// Main pauses before the new screen is set up, as it would behind it.
			mainscreen.pause();
			opened = Robolectric.buildActivity((Class<Activity>) Class.forName(started.getComponent().getClassName()), started).setup();
		}
		// Half a second lets the action's effects and toasts appear before the printout.
		step(Duration.ofMillis(500));
		System.out.printf("dial limit %d, max speed %d%n", screen.speedometer.getSpeedLimit(), screen.speedometer.maxspeed);
	}

	// Lets the app run for the given time (its timers and background tasks), drawing the screen
	// whenever the dial asks to be redrawn as a display would, then prints new toasts
	private void step(Duration d) throws InterruptedException {
		// Advances in 50 ms slices, 20 of them for one second, so each redraw request between
		// slices gets drawn.
		for (long ms = 0; ms < d.toMillis(); ms += 50) {
			// Also lets a little real time pass with each slice.
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// Draws the whole window only when the dial has asked to be redrawn.
			if (screen.speedometer.isDirty()) screen.getWindow().getDecorView().draw(display);
		}
		List<Toast> shown = shadowOf(app).getShownToasts();
		// getShownToasts keeps every toast so far, so only those past the counter are printed.
		for (; toasts < shown.size(); toasts++)
			System.out.println("Toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
	}
}
