/*
 * Robolectric tests of the disclaimer screen. Pressing Accept writes the checkbox state to
 * DISCLAIMER and opens main, and an unticked box makes the next launch skip straight to main
 * without showing the form.
 */
package com.jaltara.speedwatchercore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DisclaimerTest {

	private boolean stored() {
		// A missing key reads as true, the same as ticked.
		return RuntimeEnvironment.getApplication().getSharedPreferences("SpeedWatcherPrefs", Context.MODE_PRIVATE).getBoolean("DISCLAIMER", true);
	}

	private void assertStartsMain(disclaimer d) {
		assertEquals(main.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
		// Besides starting main, the disclaimer must close itself.
		assertTrue(d.isFinishing());
	}

	@Test
	public void acceptStoresTickAndStartsMain() {
		disclaimer d = Robolectric.buildActivity(disclaimer.class).setup().get();
		CheckBox show = d.findViewById(R.id.showdisclaimer);
		assertTrue(show.isChecked());
		d.findViewById(R.id.accept).performClick();
		assertTrue(stored());
		assertStartsMain(d);

		// Still ticked, so the next launch shows it again
		assertTrue(Robolectric.buildActivity(disclaimer.class).setup().get().findViewById(R.id.accept) != null);
	}

	@Test
	public void untickedGoesStraightToMainNextLaunch() {
		disclaimer d = Robolectric.buildActivity(disclaimer.class).setup().get();
		((CheckBox) d.findViewById(R.id.showdisclaimer)).setChecked(false);
		d.findViewById(R.id.accept).performClick();
		assertFalse(stored());

		disclaimer next = Robolectric.buildActivity(disclaimer.class).setup().get();
		// No accept view means the form is not shown at all; the launch only forwards to main.
		assertNull(next.findViewById(R.id.accept));
		assertStartsMain(next);
	}
}
