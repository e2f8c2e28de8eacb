/*
 * Walks the settings jobs as a signed-in user: profile and avatar edits, help messages, the
 * message switches, the about, guide and agreement pages, the version check, clearing the cache
 * and logging out. Each test begins with signIn and reaches SettingsActivity through the main
 * screen's options menu. It follows that screen's rows with open(from, item, screen), which clicks
 * a row and waits for the screen it starts. Where data goes to the server, the test signs in again
 * or fetches from the server, to check what comes back. dialog reads the latest shown dialog, and
 * notice feeds a chat message to EMChatManager and reads the notification the app posts. png
 * builds a real PNG with ImageIO for the avatar round trips.
 */
package com.example.accustomtree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import com.example.accustomtree.accustom.activity.Aboutus;
import com.example.accustomtree.accustom.activity.EditorActivity;
import com.example.accustomtree.accustom.activity.LoginActivity;
import com.example.accustomtree.accustom.activity.SettingsActivity;
import com.example.accustomtree.data.DataManager;
import com.example.accustomtree.net.http.MyProtocol;
import com.example.accustomtree.utils.FileUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsJobsTest extends JobTest {

	@Test
	public void editedProfileAndAvatarComeBackFromTheServer() throws Exception {
		MainActivity main = signIn("小周");
		// Leaves the main screen on this tab, which holds the button that opens the editor.
		tab(main, "我的");
		view(main, R.id.contacts_bianji).performClick();
		EditorActivity editor = next(main, EditorActivity.class);

		editor.findViewById(R.id.editor_name_layout).performClick();
		((EditText) find(dialog(), R.id.alert_edt)).setText("大周");
		// The right button saves, and the label changes only once the server has answered.
		find(dialog(), R.id.btn_right).performClick();
		waitForText(editor.getWindow().getDecorView(), R.id.editor_username, "大周");

		editor.findViewById(R.id.editor_sex_layout).performClick();
		// The sex dialog reuses R.id.gallery for one of its choices, and that choice sets the
		// value checked next.
		find(dialog(), R.id.gallery).performClick();
		waitForText(editor.getWindow().getDecorView(), R.id.editor_usersex, "女");

		editor.findViewById(R.id.editor_birth_layout).performClick();
		((DatePicker) find(dialog(), R.id.alert_time_picker)).updateDate(1990, 4, 6);
		find(dialog(), R.id.btn_right).performClick();
		waitForText(editor.getWindow().getDecorView(), R.id.editor_userbirth, "1990-5-6");

		editor.findViewById(R.id.editor_tag_layout).performClick();
		((EditText) find(dialog(), R.id.alert_edt)).setText("慢慢来");
		find(dialog(), R.id.btn_right).performClick();
		waitForText(editor.getWindow().getDecorView(), R.id.editor_usertag, "慢慢来");

		byte[] png = png();
		File picked = File.createTempFile("pick", ".png");
		new FileOutputStream(picked).write(png);
		// The header view opens the picture dialog that pickFromGallery clicks through.
		editor.findViewById(R.id.editor_headerview).performClick();
		pickFromGallery(editor, picked);
		waitFor("avatar uploaded", new Callable<Boolean>() {
			public Boolean call() {
				// The stored avatar address begins with MyProtocol.BaseUrl only after the upload's
				// reply has come back.
				return app().user.headimgurl.startsWith(MyProtocol.BaseUrl);
			}
		});
		String avatar = app().user.headimgurl;

		// With no user in memory, the login screen signs in from the stored account and goes
		// straight to the main screen, so every value below is read back from the server.
		app().user = null;
		MainActivity again = next(open(LoginActivity.class, new Intent()), MainActivity.class);
		assertEquals("女", app().user.sex);
		assertEquals("1990-5-6", app().user.birthday);
		assertEquals(avatar, app().user.headimgurl);
		// The server must return byte for byte what was picked.
		assertTrue(Arrays.equals(png, get(avatar)));
		View mine = tab(again, "我的");
		assertEquals("大周", ((TextView) find(mine, R.id.contacts_username)).getText().toString());
		assertEquals("慢慢来", ((TextView) find(mine, R.id.contacts_usertag)).getText().toString());
	}

	@Test
	public void aCameraAvatarIsUploadedThoughTheScreenWasRecreatedMeanwhile() throws Exception {
		signIn("小拍");
		// Built without an Intent, as the camera case needs only the signed-in user.
		ActivityController<EditorActivity> editor = Robolectric.buildActivity(EditorActivity.class).setup();
		editor.get().findViewById(R.id.editor_headerview).performClick();
		byte[] png = png();
		shootWhileRecreated(editor, png);
		waitFor("avatar uploaded", () -> app().user.headimgurl.startsWith(MyProtocol.BaseUrl));
		// Byte for byte, so the photo written before the recreate is the one that was uploaded.
		assertArrayEquals(png, get(app().user.headimgurl));
	}

	@Test
	public void emptySignatureIsRefusedAndEmptyNicknameIsDropped() {
		EditorActivity editor = open(settings(signIn("小空")), R.id.click_one, EditorActivity.class);
		editor.findViewById(R.id.editor_tag_layout).performClick();
		// An empty signature is refused with a toast at once, with no request.
		find(dialog(), R.id.btn_right).performClick();
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());

		editor.findViewById(R.id.editor_name_layout).performClick();
		// An empty nickname is not refused but dropped: after settling, both the label and the
		// user's nickname keep the signed-in name.
		find(dialog(), R.id.btn_right).performClick();
		settle();
		assertEquals("小空", ((TextView) view(editor, R.id.editor_username)).getText().toString());
		assertEquals("小空", app().user.nickname);
	}

	@Test
	public void helpMessageIsSent() {
		Contactus help = open(settings(signIn("小问")), R.id.click_three, Contactus.class);
		((EditText) view(help, R.id.help)).setText("怎么删除习惯？");
		((EditText) view(help, R.id.mail)).setText("xiaowen@example.com");
		help.findViewById(R.id.right_text).performClick();
		// The success toast comes only after the server's reply, so it is waited for.
		waitForToast("提交成功");
	}

	@Test
	public void emptyHelpMessageIsNotSent() {
		Contactus help = open(settings(signIn("小默")), R.id.click_three, Contactus.class);
		// The empty form is refused synchronously, so the toast is read at once.
		help.findViewById(R.id.right_text).performClick();
		assertEquals("输入内容不能为空哦", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void messageSwitchesKeepTheirStateAndDecideTheNewMessageNotice() {
		SettingsActivity settings = settings(signIn("小静"));
		// With no switches touched, a new message's notice has both sound and vibration.
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, notice("在吗"));
		Messagesetting first = open(settings, R.id.click_four, Messagesetting.class);
		assertEquals(R.drawable.kai, image(first, R.id.Soundimg));
		first.findViewById(R.id.Soundrel).performClick();
		// Turns both switches off, so the next notice has no defaults.
		first.findViewById(R.id.Vibrationrel).performClick();
		first.finish();
		assertEquals(0, notice("睡了吗"));

		Messagesetting again = open(settings, R.id.click_four, Messagesetting.class);
		// A freshly opened screen shows the stored state of both switches.
		assertEquals(R.drawable.guan, image(again, R.id.Soundimg));
		assertEquals(R.drawable.guan, image(again, R.id.Vibrationimg));
		again.findViewById(R.id.Soundrel).performClick();
		again.finish();

		// Re-running onCreate must read the stored switches again, leaving sound on and vibration
		// off.
		app().onCreate(); // the app started again
		assertEquals(Notification.DEFAULT_SOUND, notice("早"));
		Messagesetting third = open(settings, R.id.click_four, Messagesetting.class);
		assertEquals(R.drawable.kai, image(third, R.id.Soundimg));
		assertEquals(R.drawable.guan, image(third, R.id.Vibrationimg));
	}

	@Test
	public void aboutListsTheServersEntries() {
		final Aboutus about = open(settings(signIn("小关")), R.id.click_eight, Aboutus.class);
		waitFor("about entries", new Callable<Boolean>() {
			public Boolean call() {
				// The adapter is set only when the server's reply arrives, so its presence shows
				// the list has loaded.
				return ((ListView) view(about, R.id.list)).getAdapter() != null;
			}
		});
		ListView list = view(about, R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(texts(list).contains("客服邮箱:help@habittree.example"));
	}

	@Test
	public void guideAndAgreementAreTheServersPages() throws Exception {
		SettingsActivity settings = settings(signIn("小新"));
		// Both pages are served under /habitTree/: click_two loads xszd and click_seven loads
		// useagreement.
		String server = System.getProperty("accustomtree.server") + "/habitTree/";
		for (int id : new int[] { R.id.click_two, R.id.click_seven }) {
			AdvertisingActivity page = open(settings, id, AdvertisingActivity.class);
			String url = shadowOf((WebView) view(page, R.id.about_web)).getLastLoadedUrl();
			assertEquals(server + (id == R.id.click_two ? "xszd" : "useagreement"), url);
			// Fetched from the server, so the address must point at a real page, not just be
			// loaded.
			assertTrue(new String(get(url), "UTF-8").contains("<html"));
		}
	}

	@Test
	public void versionCheckSaysUpToDate() {
		SettingsActivity settings = settings(signIn("小版"));
		assertEquals("当前版本：1.0", ((TextView) view(settings, R.id.click_six)).getText().toString());
		settings.findViewById(R.id.click_six).performClick();
		// The up-to-date toast follows the server's answer, so it is waited for.
		waitForToast("您已经是最新版本！");
	}

	@Test
	public void clearCacheEmptiesTheImageFolderAndItsSubfolders() throws Exception {
		MainActivity main = signIn("小清");
		// 2048 bytes here plus 1024 in the subfolder make 3072 bytes, shown as "3.00KB" at 1024
		// bytes to the KB, so the size counts subfolders.
		new FileOutputStream(new File(FileUtils.getImageFolder(), "old.jpg")).write(new byte[2048]);
		File thumbs = new File(FileUtils.getImageFolder(), "thumbs");
		thumbs.mkdir();
		new FileOutputStream(new File(thumbs, "small.jpg")).write(new byte[1024]);
		SettingsActivity settings = settings(main);
		TextView size = view(settings, R.id.click_five);
		assertEquals("3.00KB", size.getText().toString());
		size.performClick();
		// Advances the main looper's clock by a second, so tasks the clear posted with a delay
		// run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("0B", size.getText().toString());
		assertEquals("缓存已清空", ShadowToast.getTextOfLatestToast());
		// The subfolder itself is kept and only emptied.
		assertArrayEquals(new File[] { thumbs }, FileUtils.getImageFolder().listFiles());
		assertEquals(0, thumbs.listFiles().length);
		settings.finish();
		// A new settings screen finds nothing to clear and toasts so.
		settings(main).findViewById(R.id.click_five).performClick();
		assertEquals("没有缓存", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logOutForgetsTheUserAndTheAccountAndClosesTheMainScreen() {
		MainActivity main = signIn("小退");
		SettingsActivity settings = settings(main);
		// Sign-in leaves the WeChat platform authorized, which logging out must undo.
		assertTrue(ShareSDK.getPlatform(Wechat.NAME).isValid());
		settings.findViewById(R.id.click_exit).performClick();
		LoginActivity login = next(settings, LoginActivity.class);
		assertTrue(settings.isFinishing());
		// Logging out also finishes the main screen that opened settings.
		assertTrue(main.isFinishing());
		assertNull(app().user);
		assertNull(DataManager.getUserInfo(login).userId);
		assertFalse(ShareSDK.getPlatform(Wechat.NAME).isValid());
		settle();
		// After settling, the login screen must not move on by itself, since no user is stored any
		// more.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	private SettingsActivity settings(MainActivity main) {
		// Settings is reached through the options menu item, not a view in the layout.
		shadowOf(main).clickMenuItem(R.id.action_settings);
		return next(main, SettingsActivity.class);
	}

	private static <T extends Activity> T open(Activity from, int item, Class<T> screen) {
		from.findViewById(item).performClick();
		return next(from, screen);
	}

	/** Clicks the main screen's tab with this title; returns the page it shows. */
	static View tab(MainActivity main, String title) {
		for (View v : main.getWindow().getDecorView().getTouchables()) {
			// Tabs are matched by their visible title among the window's touchable TextViews.
			if (v instanceof TextView && title.equals(((TextView) v).getText().toString())) {
				v.performClick();
				settle();
				// The shown page is the pager's current item; its fragment's view is returned for
				// reading.
				android.support.v4.view.ViewPager pager = view(main, R.id.pager);
				return ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem())
						.getView();
			}
		}
		throw new AssertionError("no tab " + title);
	}

	/** The sound and vibration (Notification defaults) of the notice that a friend's new chat message gets. */
	private int notice(String text) {
		EMMessage in = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
		in.addBody(new TextMessageBody(text));
		// The sender id is fixed, as only the notice's text and defaults are checked.
		in.setFrom("1friend");
		EMChatManager.getInstance().receive(in);
		List<Notification> posted = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		// Reads the first notification posted. Checking its text ties it to this message rather
		// than an earlier one.
		assertEquals(text, shadowOf(posted.get(0)).getContentText().toString());
		// The defaults bitmask: DEFAULT_SOUND, DEFAULT_VIBRATE, both, or 0.
		return posted.get(0).defaults;
	}

	private static View dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return d.getWindow().getDecorView();
	}

	private static int image(Activity a, int id) {
		// The resource id the drawable was loaded from, compared against R.drawable.kai and
		// R.drawable.guan.
		return shadowOf(((ImageView) view(a, id)).getDrawable()).getCreatedFromResId();
	}

	private static byte[] png() throws Exception {
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		// One pixel differs from the rest, so the image isn't uniform when compared byte for byte
		// after upload.
		image.setRGB(3, 3, 0x4CAF50);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
