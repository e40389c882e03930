/*
 * Prints, one per line in brackets, the text of each visible Button directly under the home
 * layout. It reuses MainActivityTest.start(), so the activity is set up and the loopers drained
 * first; buttons nested deeper or set to GONE are skipped.
 */
package com.sysavik.zhensanguowushuang7;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start, not a test: Robolectric plays Android and starts MainActivity as Android
 * does, then this prints each button that the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void homeScreen() {
		MainActivity activity = MainActivityTest.start().get();
		// The first child of the content frame is the root of the activity's own layout.
		ViewGroup home = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < home.getChildCount(); i++) {
			View view = home.getChildAt(i);
			if (view instanceof Button && view.getVisibility() == View.VISIBLE) {
				System.out.println("[" + ((Button) view).getText() + "]");
			}
		}
	}
}
