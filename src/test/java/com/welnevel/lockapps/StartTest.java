package com.welnevel.lockapps;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.welnevel.lockapps.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void firstStartSaysEnabled() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView status = activity.findViewById(R.id.txt_status_app);
		assertEquals("App Lock is enabled.", status.getText().toString());
	}
}
