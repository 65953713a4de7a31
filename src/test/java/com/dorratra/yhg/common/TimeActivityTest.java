/*
 * Drives TimeActivity under Robolectric, starting it with a date string in the time extra. Each
 * test moves the wheels either by setCurrentItem or by tapping a shown row, then reads the date
 * text. It then presses OK and checks the result intent of the finished activity. Month indexes
 * and the returned month are zero-based, while a day wheel index is the day minus one.
 */
package com.dorratra.yhg.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dorratra.yhg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import kankan.wheel.widget.WheelView;

@RunWith(RobolectricTestRunner.class)
public class TimeActivityTest {

	private static TimeActivity start(String time) {
		Intent intent = new Intent().putExtra("time", time);
		return Robolectric.buildActivity(TimeActivity.class, intent).setup().get();
	}

	/** Taps the item of the wheel showing text, as a user would. */
	private static void tap(Activity activity, int wheelId, String text) {
		WheelView wheel = wheel(activity, wheelId);
		for (int i = 0; i < wheel.getChildCount(); i++) {
			View item = wheel.getChildAt(i);
			TextView show = (TextView) item.findViewById(R.id.wheel_layout_show);
			// Rows beyond either end of the list are invisible but still hold item 0's text, so
			// the visibility check keeps a tap off a row that stands for no item.
			if (item.getVisibility() == View.VISIBLE && text.contentEquals(show.getText())) {
				item.performClick();
				return;
			}
		}
		// Only the five rows around the current item exist, so an item further away cannot be
		// tapped and the test fails here.
		throw new AssertionError(text + " not shown on the wheel");
	}

	private static Intent pressOk(Activity activity) {
		activity.findViewById(R.id.time_ok).performClick();
		ShadowActivity shadow = shadowOf(activity);
		// OK must finish the activity with RESULT_OK before its extras mean anything.
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		return shadow.getResultIntent();
	}

	private static WheelView wheel(Activity activity, int id) {
		return (WheelView) activity.findViewById(id);
	}

	private static String shown(Activity activity) {
		return ((TextView) activity.findViewById(R.id.time_show)).getText().toString();
	}

	@Test
	public void picksAnotherMonthAndReturnsTheDate() {
		TimeActivity activity = start("2025-02-10");
		WheelView day = wheel(activity, R.id.time_day);
		// For 2025-02-10 the year wheel is at index 25, the month at 1 (February) and the day at 9
		// (the 10th).
		assertEquals(25, wheel(activity, R.id.time_year).getCurrentItem());
		assertEquals(1, wheel(activity, R.id.time_month).getCurrentItem());
		assertEquals(9, day.getCurrentItem());
		assertEquals("2025-02-10", shown(activity));

		// turning the day wheel to its end stops at the month's last day
		day.setCurrentItem(40);
		// Index 40 is clamped to the last item, which shows that the day wheel holds 28 days for
		// February 2025.
		assertEquals("2025-02-28", shown(activity));
		// March is two rows below February, within the shown rows, so it can be tapped; day 28
		// exists in March and stays.
		tap(activity, R.id.time_month, "3月");
		assertEquals("2025-03-28", shown(activity));
		day.setCurrentItem(40);
		assertEquals("2025-03-31", shown(activity));

		// Month 2 in the result means March.
		Intent result = pressOk(activity);
		assertEquals(2025, result.getIntExtra("year", 0));
		assertEquals(2, result.getIntExtra("month", -1));
		assertEquals(31, result.getIntExtra("day", 0));
	}

	@Test
	public void dayCutByAShortMonthComesBackInALongOne() {
		TimeActivity activity = start("2025-03-31");
		// April has 30 days, so the 31st is cut to 30 on screen.
		tap(activity, R.id.time_month, "4月");
		assertEquals("2025-04-30", shown(activity));
		tap(activity, R.id.time_month, "3月");

		// Back in March the day returns to 31, so the activity keeps the picked day rather than
		// the cut one it showed.
		Intent result = pressOk(activity);
		assertEquals(2, result.getIntExtra("month", -1));
		assertEquals(31, result.getIntExtra("day", 0));
	}
}
