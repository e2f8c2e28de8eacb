/*
 * Gives the Robolectric job tests a shared harness that drives the app as a person would. One
 * HabitServer is started once per run on a port the system picks, and its address goes into the
 * accustomtree.server system property before any screen is built. Tests begin a screen with open
 * or signIn and follow whatever it starts with next or nextController. These poll the main looper
 * through waitFor until the expected Intent is queued. newAccount sets the sharesdk.* properties
 * that sign-in reads, so each signIn uses a fresh user id. The shared static dialogs are closed
 * after every test, and view, find and texts read view trees, failing on a missing view.
 */
package com.example.accustomtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.example.accustomtree.accustom.activity.FirstLoginActivity;
import com.example.accustomtree.accustom.activity.LoginActivity;
import com.example.accustomtree.activity.utils.ProgressDialogUtil;
import com.example.accustomtree.android.ATPApplication;
import com.example.accustomtree.bean.UserInfo;
import com.example.accustomtree.data.DataManager;
import com.example.accustomtree.utils.DialogUtils;

import habitserver.HabitServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the job tests: one habit server stand-in on a free loopback port for the whole run,
 * the app pointed at it through the accustomtree.server setting, and the steps a person takes
 * (sign in, follow the screens the app opens, wait for the server's replies).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
	/**
	 * Static, so every test class in the JVM shares it; it stays null until the first startServer.
	 */
	private static HabitServer server;
	/**
	 * Appended to the nanoTime in newAccount, so two ids made within the same clock tick still
	 * differ.
	 */
	private static final AtomicInteger users = new AtomicInteger();

	@BeforeClass
	public static void startServer() {
		// @BeforeClass runs once per subclass. The null check keeps a single server and a single
		// property value for the whole run.
		if (server == null) {
			// Port 0 lets the system choose a free port, and getPort reports the one it chose.
			server = HabitServer.start(0);
			System.setProperty("accustomtree.server", "http://127.0.0.1:" + server.getPort());
		}
	}

	/** The app's shared dialogs are static: a test leaves none open for the next one to close. */
	@After
	public void closeSharedDialogs() {
		ProgressDialogUtil.close();
		DialogUtils.dismissDialog();
	}

	/**
	 * The cast holds only while the manifest's application class is ATPApplication.
	 */
	protected ATPApplication app() {
		return (ATPApplication) RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds, while the requests' threads work. */
	protected static void waitFor(String what, Callable<Boolean> condition) {
		// Fifteen seconds of wall-clock time. Request threads run on real time, not on the paused
		// main looper's clock.
		long end = System.currentTimeMillis() + 15000;
		try {
			while (System.currentTimeMillis() < end) {
				// Runs the main-thread tasks that are due, so replies posted by request threads
				// reach their handlers before the condition is checked.
				shadowOf(Looper.getMainLooper()).idle();
				// A null result counts as not yet.
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
				// At 20 ms a round, a wait gets at most about 750 checks before the deadline.
				Thread.sleep(20);
			}
		} catch (Exception e) {
			// Only Exceptions are wrapped here, with the description as the message. An
			// AssertionError thrown by the condition, such as find's assertNotNull, is an Error,
			// so it passes through and ends the wait at once.
			throw new AssertionError(what, e);
		}
		fail("timed out waiting for " + what);
	}

	/** Lets pending requests finish and their replies reach the screens. */
	protected static void settle() {
		// Fifteen rounds of idling plus 20 ms, about 300 ms, with no condition. It is used where
		// there is nothing to watch for.
		for (int i = 0; i < 15; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the settling early.
				return;
			}
		}
	}

	/** Opens the screen that the given one started last, as the system would. */
	protected static <T extends Activity> T next(final Activity from, Class<T> expected) {
		return nextController(from, expected).get();
	}

	/** Like next, but keeps the screen's controller, to take it through pause, resume or recreate. */
	protected static <T extends Activity> ActivityController<T> nextController(final Activity from, final Class<T> expected) {
		waitFor(expected.getSimpleName() + " started", new Callable<Boolean>() {
			public Boolean call() {
				// Peeking leaves the Intent queued. If some other screen was started first, this
				// never matches and the wait times out. The expected screen must be the next start
				// that nothing has consumed.
				Intent peek = shadowOf(from).peekNextStartedActivity();
				return peek != null && peek.getComponent() != null
						&& peek.getComponent().getClassName().equals(expected.getName());
			}
		});
		// Consuming the Intent here means the following next call looks at the start after this
		// one.
		Intent intent = shadowOf(from).getNextStartedActivity();
		// setup takes the screen through create, start, postCreate and resume with the caller's
		// Intent, so the screen receives the caller's extras.
		return Robolectric.buildActivity(expected, intent).setup();
	}

	/** Picks the photo in the gallery that the screen's open picture dialog offers. */
	protected static void pickFromGallery(Activity screen, File photo) {
		find(pictureDialog(), R.id.gallery).performClick();
		// Assumes the gallery pick is the only start queued since the dialog opened.
		Intent pick = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Hands the photo's file Uri back as RESULT_OK for the request code of the pick Intent.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
	}

	/**
	 * Takes the photo with the camera that the screen's open picture dialog offers; the system
	 * recreates the screen while the camera is open.
	 */
	protected static void shootWhileRecreated(ActivityController<?> screen, byte[] photo) throws IOException {
		find(pictureDialog(), R.id.camera).performClick();
		// The ForResult variant keeps the request code, which the result has to carry later.
		IntentForResult shot = shadowOf(screen.get()).getNextStartedActivityForResult();
		// Writes the bytes to the path the screen put in EXTRA_OUTPUT, as a camera app would,
		// before any result arrives.
		FileOutputStream out = new FileOutputStream(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		out.write(photo);
		out.close();
		// recreate replaces the activity instance. The upload below succeeds only if the new
		// instance still knows the output path.
		screen.recreate();
		// screen.get() now returns the new instance. The result Intent is empty because the photo
		// travels only through the file.
		shadowOf(screen.get()).callOnActivityResult(shot.requestCode, Activity.RESULT_OK, new Intent());
	}

	private static View pictureDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Fails if the latest dialog was already dismissed. The decor view returned below makes
		// find search inside that dialog's window.
		assertTrue(dialog.isShowing());
		return dialog.getWindow().getDecorView();
	}

	/**
	 * The main screen come back to, its window focused as on a device: ChatFragment takes the
	 * habit list's reply only while its window has focus.
	 */
	protected static MainActivity habitsTab() {
		// pause and resume run onResume again after focus has been set, so anything done on resume
		// happens while the window already holds focus.
		return Robolectric.buildActivity(MainActivity.class, new Intent()).setup().windowFocusChanged(true).pause()
				.resume().get();
	}

	/**
	 * Builds the screen as if the system had launched it with this Intent, with no calling screen.
	 */
	protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** A new WeChat account for the sign-in stand-in; returns its user id. */
	protected static String newAccount(String nickname) {
		// For example, nanoTime 123456789 and a third call give "wx1234567893".
		String id = "wx" + System.nanoTime() + users.incrementAndGet();
		System.setProperty("sharesdk.userId", id);
		System.setProperty("sharesdk.nickname", nickname);
		System.setProperty("sharesdk.sex", "1");
		System.setProperty("sharesdk.avatar", "http://127.0.0.1/" + id + ".png");
		return id;
	}

	/** Signs a new WeChat account in and completes its profile: the app's first start. */
	protected MainActivity signIn(String nickname) {
		// Must come before the login screen is built, so the WeChat click sees the new account's
		// properties.
		newAccount(nickname);
		// signed out as SettingsActivity.exit does, so the last account doesn't sign in by itself
		DataManager.setUserInfo(app(), new UserInfo());
		LoginActivity login = open(LoginActivity.class, new Intent());
		// For an account the server has not seen, the click leads to FirstLoginActivity rather
		// than straight to the main screen.
		login.findViewById(R.id.login_wechat).performClick();
		FirstLoginActivity first = next(login, FirstLoginActivity.class);
		((EditText) first.findViewById(R.id.firstlogin_nickname)).setText(nickname);
		((EditText) first.findViewById(R.id.firstlogin_tag)).setText("每天进步");
		// Saving sends the profile, and next waits up to fifteen seconds for the main screen the
		// reply opens.
		first.findViewById(R.id.firstlogin_save).performClick();
		return next(first, MainActivity.class);
	}

	protected static void waitForToast(final String text) {
		waitFor("toast " + text, new Callable<Boolean>() {
			public Boolean call() {
				// Compares only the latest toast. A matching toast left from earlier in the same
				// test satisfies the wait at once.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	protected static void waitForText(final View root, final int id, final String text) {
		waitFor(text, new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(((TextView) find(root, id)).getText().toString());
			}
		});
	}

	/** What the server stand-in serves at the address. */
	protected static byte[] get(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// A status other than 200 fails with the address as the message.
		assertEquals(url, 200, c.getResponseCode());
		InputStream in = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		// read with a non-empty buffer returns at least one byte or -1, so the loop ends only at
		// end of stream.
		for (int n; (n = in.read(b)) > 0;) {
			out.write(b, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	protected static <T extends View> T view(Activity activity, int id) {
		// Searches the whole window, including views outside the content layout such as the title
		// bar's buttons.
		return find(activity.getWindow().getDecorView(), id);
	}

	@SuppressWarnings("unchecked")
	protected static <T extends View> T find(View root, int id) {
		View v = root.findViewById(id);
		assertNotNull("view " + id, v);
		// The unchecked cast means a wrong view type fails with ClassCastException at the caller's
		// assignment, not here.
		return (T) v;
	}

	/** The texts a person sees under the view. */
	protected static List<String> texts(View root) {
		List<String> out = new ArrayList<String>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// INVISIBLE and GONE views are skipped together with their whole subtree.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out. Depth-first order over the children makes the list follow
		// layout order.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}
}
