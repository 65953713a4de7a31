/*
 * Robolectric tests of the about screen and of resource ids. The first checks the version text,
 * the title and that the back image finishes the activity; the second checks that literal integer
 * ids and R constants resolve to the expected entry names.
 */
package com.dorratra.yhg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AboutActivityTest extends AppTest {
	@Test
	public void showsTheVersionUnderItsTopBar() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		TextView version = (TextView) about.findViewById(R.id.about_version);
		assertTrue(version.getText().toString().contains("1.0"));
		TextView title = (TextView) about.findViewById(R.id.top_view_title);
		assertEquals("关于我们", title.getText().toString());
		about.findViewById(R.id.top_view_left_img).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void drawablesNamedByNumberAreTheOnesRGives() {
		android.content.res.Resources r = org.robolectric.RuntimeEnvironment.getApplication().getResources();
		// Literal ids fail here if the resource table is renumbered.
		assertEquals("biaoqian_chedui", r.getResourceEntryName(2130837547));
		assertEquals("shangchuanshibai", r.getResourceEntryName(2130837740));
		assertEquals("about", r.getResourceEntryName(R.layout.about));
		assertEquals("connect_failed", r.getResourceEntryName(R.string.connect_failed));
	}
}
