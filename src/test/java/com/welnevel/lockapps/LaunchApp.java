/*
 * Launches MainActivity through its launcher entry and runs every LockService start request the
 * launch produced on one LockService built here. It then prints the status text and renders a
 * 480x800 PNG. The activity's decor view is drawn first and every view held by the window manager
 * after it, all on the same bitmap, so later windows such as the lock window paint over the app.
 * Native graphics mode is set so that drawing produces real pixels.
 */
package com.welnevel.lockapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.welnevel.lockapps.activity.MainActivity;
import com.welnevel.lockapps.service.LockService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The README's start command (not part of the test run): opens the app through its launcher
 * entry, prints the status line and saves the screen, lock window on top, as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MainActivity activity = StartTest.launch(app);
		// The host runs the services the app starts.
		LockService lock = Robolectric.buildService(LockService.class).create().get();
		// Drains the started-service queue and drops intents for other services; onStartCommand
		// gets flags 0 and start id 1.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			if (LockService.class.getName().equals(intent.getComponent().getClassName())) {
				lock.onStartCommand(intent, 0, 1);
			}
		}
		// Runs work the service posted to the main looper before the status text is read and the
		// windows are drawn.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Status: " + ((TextView) activity.findViewById(R.id.txt_status_app)).getText());

		List<View> windows = new ArrayList<View>();
		windows.add(activity.getWindow().getDecorView());
		windows.addAll(((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews());
		Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		for (View window : windows) {
			// Each window is measured and laid out at exactly the bitmap's size, since nothing
			// else lays out these views in a test.
			window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			window.layout(0, 0, 480, 800);
			window.draw(canvas);
		}
		// The target directory must already exist, or FileOutputStream throws
		// FileNotFoundException.
		File file = new File("target/screen.png");
		try (OutputStream out = new FileOutputStream(file)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + file.getAbsolutePath());
	}
}
