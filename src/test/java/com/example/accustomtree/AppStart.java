/*
 * Plays the app as a person would, in one test. It builds the launcher activity and idles the main
 * looper, then keeps replacing the current screen with whatever activity it starts. Each switch
 * restarts the quiet-time window. Only the final screen is captured.
 */
package com.example.accustomtree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.example.accustomtree.accustom.activity.FirstLoginActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: runs the app in its host, Robolectric. The application starts,
 * then the manifest's launcher; with -Dsharesdk.userId=… set it signs in through the sign-in
 * stand-in and follows each screen the app opens (completing a new account's profile), running
 * the main looper until no screen has opened for -Dstart.seconds (default 8). It saves
 * target/start.png, a picture of the last screen, and target/start.txt, its visible texts. The
 * server is the one -Daccustomtree.server points at (default http://127.0.0.1:8080).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// the README's server, on this machine, unless -Daccustomtree.server names another
		if (System.getProperty("accustomtree.server") == null) {
			// Set before the first activity is built, so code run during launch already sees it.
			System.setProperty("accustomtree.server", "http://127.0.0.1:8080");
		}
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		// The launcher comes from the manifest instead of being named here. If no activity is
		// marked as launcher the intent is null and getComponent below throws.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
		// setup runs the activity through resume, and visible attaches its window so views get
		// real sizes, which the picture at the end needs.
		Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().visible().windowFocusChanged(true).get();
		// One second of looper time lets the launcher's start-up work finish before anything is
		// clicked.
		run(screen, 1);
		// The sign-in click happens only when a user id is given and the launcher has not already
		// finished itself.
		if (System.getProperty("sharesdk.userId") != null && !screen.isFinishing()) {
			screen.findViewById(R.id.login_wechat).performClick();
		}
		long wait = 1000L * Integer.parseInt(System.getProperty("start.seconds", "8"));
		long end = System.currentTimeMillis() + wait;
		// Each pass idles the looper about 50 ms. end moves forward whenever a new screen appears,
		// so the loop stops only after wait ms with no new activity. With the default 8, a screen
		// opened at second 3 keeps the loop running until second 11.
		while (System.currentTimeMillis() < end) {
			run(screen, 0);
			// getNextStartedActivity removes the intent from the queue, so each start is followed
			// once. Only starts made by the current screen are seen.
			Intent started = shadowOf(screen).getNextStartedActivity();
			if (started != null) {
				// The previous screen is not paused or destroyed; it simply stops being watched.
				screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
						.asSubclass(Activity.class), started).setup().visible().windowFocusChanged(true).get();
				System.out.println("started " + started.getComponent().getShortClassName());
				if (screen instanceof FirstLoginActivity) {
					// a new account: complete the profile as a person would, then on to the main screen
					((EditText) screen.findViewById(R.id.firstlogin_nickname))
							.setText(System.getProperty("sharesdk.nickname", "小树"));
					((EditText) screen.findViewById(R.id.firstlogin_tag)).setText("每天进步一点");
					// Saving the profile is expected to start the next screen, which the loop then
					// picks up.
					screen.findViewById(R.id.firstlogin_save).performClick();
				}
				end = System.currentTimeMillis() + wait;
			}
		}
		// A last second lets the final screen finish loading and drawing before the capture.
		run(screen, 1);
		View root = screen.getWindow().getDecorView();
		// This uses the decor view's laid-out size, which is real only because of visible() above;
		// a zero size would make createBitmap throw.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		// The path is relative to the working directory of the test run.
		new File("target").mkdirs();
		FileOutputStream png = new FileOutputStream("target/start.png");
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		Writer txt = new OutputStreamWriter(new FileOutputStream("target/start.txt"), "UTF-8");
		// The first line is the screen's class name, then one line per visible text.
		txt.write(screen.getClass().getName() + "\n");
		for (String text : JobTest.texts(root)) {
			txt.write(text + "\n");
		}
		txt.close();
		System.out.println("saved target/start.png and target/start.txt of " + screen.getClass().getSimpleName());
	}

	/**
	 * Alternates idle() with a 50 ms sleep, so work posted from other threads, such as network
	 * replies, gets run on the main looper. With seconds 0 the do-while still makes one pass.
	 */
	private static void run(Activity screen, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + 1000L * seconds;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
	}
}
