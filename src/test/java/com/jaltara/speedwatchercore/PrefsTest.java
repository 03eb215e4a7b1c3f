/*
 * Robolectric tests of the settings screen. Its form is filled from SpeedWatcherPrefs or from
 * defaults, and pausing the screen writes the form back, clamping out-of-range limits and keeping
 * the stored value when the text is not a number. The fields speedlimit1 to speedlimit7 map to the
 * keys SPEEDLIMIT0 to SPEEDLIMIT6; units entry 1 is METRIC true, the screen-mode entry is
 * POWERSAVE, and the style entry is LIMITSTYLE minus one. A debug subclass swaps one string
 * resource so the screen lists the stored locations.
 */
package com.jaltara.speedwatchercore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
	private final SharedPreferences stored = RuntimeEnvironment.getApplication().getSharedPreferences("SpeedWatcherPrefs", Context.MODE_PRIVATE);

	private String text(prefs p, int id) {
		return ((TextView) p.findViewById(id)).getText().toString();
	}

	private int position(prefs p, int id) {
		return ((Spinner) p.findViewById(id)).getSelectedItemPosition();
	}

	@Test
	public void formShowsDefaultsThenStoredValues() {
		prefs p = Robolectric.buildActivity(prefs.class).setup().get();
		assertEquals("100", text(p, R.id.maxspeed));
		assertEquals("20", text(p, R.id.speedlimit1));
		// Field 7 shows SPEEDLIMIT6's default, 20 + 10 × 6 = 80.
		assertEquals("80", text(p, R.id.speedlimit7));
		assertEquals(0, position(p, R.id.units));
		assertEquals(2, position(p, R.id.screenmode));
		assertEquals(0, position(p, R.id.style));
		assertTrue(((CheckBox) p.findViewById(R.id.prefsdisclaimer)).isChecked());

		stored.edit().putInt("MAXSPEED", 180).putInt("SPEEDLIMIT6", 90).putBoolean("METRIC", true)
				.putInt("POWERSAVE", 0).putInt("LIMITSTYLE", 2).putBoolean("STATUSBAR", false).commit();
		p = Robolectric.buildActivity(prefs.class).setup().get();
		assertEquals("180", text(p, R.id.maxspeed));
		assertEquals("90", text(p, R.id.speedlimit7));
		assertEquals(1, position(p, R.id.units));
		assertEquals(0, position(p, R.id.screenmode));
		// LIMITSTYLE 2 shows as style entry 1.
		assertEquals(1, position(p, R.id.style));
		assertFalse(((CheckBox) p.findViewById(R.id.prefsstatusbar)).isChecked());
	}

	@Test
	public void leavingStoresFormClampingOrKeepingBadNumbers() {
		// A stored value that the unreadable entry below must leave in place.
		stored.edit().putInt("SPEEDLIMIT2", 45).commit();
		ActivityController<prefs> c = Robolectric.buildActivity(prefs.class).setup();
		prefs p = c.get();
		((EditText) p.findViewById(R.id.maxspeed)).setText("120");
		((EditText) p.findViewById(R.id.speedlimit1)).setText("300");
		((EditText) p.findViewById(R.id.speedlimit2)).setText("1");
		((EditText) p.findViewById(R.id.speedlimit3)).setText("abc");
		((Spinner) p.findViewById(R.id.units)).setSelection(1);
		((Spinner) p.findViewById(R.id.style)).setSelection(1);
		((CheckBox) p.findViewById(R.id.prefsdisclaimer)).setChecked(false);
		// Pausing is what stores the form.
		c.pause();

		assertEquals(120, stored.getInt("MAXSPEED", 0));
		// 300 is clamped down to 250 and 1 up to 5, each with a toast.
		assertEquals(250, stored.getInt("SPEEDLIMIT0", 0));
		assertEquals(5, stored.getInt("SPEEDLIMIT1", 0));
		// abc is not stored, so SPEEDLIMIT2 keeps 45.
		assertEquals(45, stored.getInt("SPEEDLIMIT2", 0));
		assertTrue(stored.getBoolean("METRIC", false));
		// Style entry 1 is stored as 2.
		assertEquals(2, stored.getInt("LIMITSTYLE", 0));
		assertFalse(stored.getBoolean("DISCLAIMER", true));
		assertTrue(ShadowToast.showedToast("Value is too large!"));
		assertTrue(ShadowToast.showedToast("Value is too small!"));
		assertTrue(ShadowToast.showedToast("Illegal format for Maximum speed!"));
	}

	/** A build whose debug string is "true", as a debug build's resources give it. */
	public static class debugprefs extends prefs {
		@Override
		public Resources getResources() {
			Resources r = super.getResources();
			// Wraps the real resources so that only R.string.debug changes; every other lookup
			// goes to the originals.
			return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
				@Override
				public String getString(int id) {
					return id == R.string.debug ? "true" : super.getString(id);
				}
			};
		}
	}

	@Test
	public void debugBuildListsStoredLocations() throws Exception {
		ArrayList<Trigger> triggers = new ArrayList<Trigger>();
		triggers.add(new Trigger(51.5, -0.12, 90, 30));
		// Writes one Trigger as a serialized ArrayList into limit_locations, the file the screens
		// read.
		ObjectOutputStream out = new ObjectOutputStream(RuntimeEnvironment.getApplication().openFileOutput("limit_locations", 0));
		out.writeObject(triggers);
		out.close();

		// A normal build leaves the debug view empty.
		assertEquals("", text(Robolectric.buildActivity(prefs.class).setup().get(), R.id.debug));
		String listing = text(Robolectric.buildActivity(debugprefs.class).setup().get(), R.id.debug);
		// Each field of entry 0 is listed on its own line, prefixed with its index.
		assertTrue(listing, listing.contains("[0] lat=51.5\n[0] lng=-0.12\n[0] brg=90\n[0] spd=30"));
	}
}
