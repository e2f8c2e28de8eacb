/*
 * Robolectric tests of the sign-in screen. The package's launch intent must resolve to
 * LoginActivity and show its three login buttons. A first sign-in through signIn reaches
 * MainActivity with a local id and the nickname set, and the same user comes back on a later
 * start. With the sharesdk.userId property cleared, a click on a login button leaves the screen in
 * place and starts no activity.
 */
package com.example.accustomtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.example.accustomtree.accustom.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SignInTest extends JobTest {

	@Test
	public void launcherIsTheSignInScreenWithItsThreeButtons() throws Exception {
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().visible().get();
		// All three buttons must be shown once the activity is set up and visible, not merely
		// present in the layout.
		for (int id : new int[] { R.id.login_wechat, R.id.login_qq, R.id.login_sina }) {
			assertTrue(view(login, id).isShown());
		}
	}

	@Test
	public void firstSignInRegistersAndCompletesTheProfileThenTheNextStartSignsInByItself() {
		MainActivity main = signIn("小林");
		String id = app().user.local_userId;
		assertNotNull(id);
		assertEquals("小林", app().user.nickname);
		main.finish();

		// Dropping the in-memory user makes the second LoginActivity start with no user. Reaching
		// MainActivity with the same local_userId and the profile tag then shows that the account
		// was restored without going through registration again.
		app().user = null;
		LoginActivity again = open(LoginActivity.class, new Intent());
		next(again, MainActivity.class);
		assertEquals(id, app().user.local_userId);
		assertEquals("每天进步", app().user.tag);
	}

	@Test
	public void signInWithoutAnAccountStaysOnTheSignInScreen() {
		System.clearProperty("sharesdk.userId");
		LoginActivity login = open(LoginActivity.class, new Intent());
		login.findViewById(R.id.login_wechat).performClick();
		settle();
		// No next activity is recorded, and the other buttons stay visible, so the screen did not
		// move on.
		assertEquals(null, org.robolectric.Shadows.shadowOf(login).getNextStartedActivity());
		assertTrue(view(login, R.id.login_qq).getVisibility() == View.VISIBLE);
	}
}
