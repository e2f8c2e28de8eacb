/*
 * End-to-end tests of a habit's daily cycle against the running server. Each test signs in, joins
 * a habit through the add-habit screens and signs today on the habit's page. It then publishes a
 * record with or without a photo and checks what the habit page, the growth screens and the me tab
 * show. Every test uses its own user name, so tests share no account state. Helpers find rows and
 * pages by their visible texts and wait for the asynchronous loads before reading views.
 */
package com.example.accustomtree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.accustomtree.accustom.activity.AccustomDetailActivity;
import com.example.accustomtree.accustom.activity.AddHabitactivity;
import com.example.accustomtree.accustom.activity.FirstAddSettingActivity;
import com.example.accustomtree.accustom.activity.GrowActivity;
import com.example.accustomtree.accustom.activity.GrowThreeActivity;
import com.example.accustomtree.accustom.activity.HistoryDetailActivity;
import com.example.accustomtree.accustom.activity.HistoryListAvtivity;
import com.example.accustomtree.accustom.activity.OneAccustomListActivity;
import com.example.accustomtree.accustom.activity.RecordActivity;
import com.example.accustomtree.accustom.activity.ShareActivity;
import com.example.accustomtree.bean.TalkAboutBean;
import com.example.accustomtree.net.http.MyProtocol;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DailyJobsTest extends JobTest {

	/** A 1×1 PNG, the photo picked for a record. */
	private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 13, 'I', 'H',
			'D', 'R', 0, 0, 0, 1, 0, 0, 0, 1, 8, 2, 0, 0, 0, (byte) 0x90, 'w', 'S', (byte) 0xde, 0, 0, 0, 12, 'I',
			'D', 'A', 'T', 8, (byte) 0xd7, 99, (byte) 0xf8, (byte) 0xcf, (byte) 0xc0, 0, 0, 3, 1, 1, 0, 0x18,
			(byte) 0xdd, (byte) 0x8d, (byte) 0xb0, 0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte) 0xae, 'B', 0x60,
			(byte) 0x82 };

	@Test
	public void signingTodayOpensTheRecordAndTheRecordWithItsPhotoShowsOnTheHabitsPage() throws Exception {
		// Read from the inside out: signIn gives the main screen, joinHabit joins 跑步, and
		// openHabit returns that habit's page as a controller, so the test can pause and resume it
		// later.
		ActivityController<AccustomDetailActivity> detail = openHabit(joinHabit(signIn("小日"), "跑步"), "跑步");
		// Signing today opens the record screen straight away.
		RecordActivity record = signToday(detail.get());
		write(record, "晨跑五公里", photo());
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());

		// Pausing and resuming runs the page's lifecycle again; the checks below rely on it to see
		// the new post.
		detail.pause().resume();
		View row = postRow(detail.get(), "晨跑五公里");
		assertTrue(texts(row).contains("1天"));
		assertEquals(View.VISIBLE, find(row, R.id.img_content).getVisibility());
		// Fetches the stored photo from the server by the post's imgURL and demands exactly the
		// bytes that were picked.
		assertArrayEquals(PNG, get(MyProtocol.BaseUrl + post(detail.get(), "晨跑五公里").imgURL));
		// Once the day has a record, the header's record button is hidden.
		assertEquals(View.GONE, find(today(detail.get()), R.id.detial_header_jilu).getVisibility());
		assertEquals("已坚持1天", text(detail.get(), R.id.detail_header_jianchi));
	}

	@Test
	public void aCameraPhotoIsPublishedThoughTheRecordScreenWasRecreatedMeanwhile() throws Exception {
		ActivityController<AccustomDetailActivity> detail = openHabit(joinHabit(signIn("小照"), "早起"), "早起");
		today(detail.get()).findViewById(R.id.check_img).performClick();
		// nextController hands back the record screen as a controller, so the recreation below can
		// drive its lifecycle.
		ActivityController<RecordActivity> record = nextController(detail.get(), RecordActivity.class);
		((EditText) view(record.get(), R.id.record_content)).setText("日出");
		view(record.get(), R.id.record_camera).performClick();
		// The camera result arrives after the record screen was recreated, so record.get() from
		// here on is the new instance, which must still publish the text and photo.
		shootWhileRecreated(record, PNG);
		view(record.get(), R.id.right_text).performClick();
		// isFinishing turns true when the record screen closes itself after publishing.
		waitFor("the record published", () -> record.get().isFinishing());

		detail.pause().resume();
		postRow(detail.get(), "日出");
		assertArrayEquals(PNG, get(MyProtocol.BaseUrl + post(detail.get(), "日出").imgURL));
	}

	@Test
	public void onlyASignedDayWithoutARecordHasTheRecordButtonAndAnEmptyTextSendsNothing() {
		ActivityController<AccustomDetailActivity> detail = openHabit(joinHabit(signIn("小夜"), "阅读"), "阅读");
		// Before signing, today's page has no record button.
		assertEquals(View.GONE, find(today(detail.get()), R.id.detial_header_jilu).getVisibility());
		// Signing and then closing the record screen without writing leaves a signed day with no
		// record.
		signToday(detail.get()).finish();
		detail.pause().resume();
		// The button shows only after the reloaded days arrive, hence the wait.
		waitFor("the signed day's button", () -> find(today(detail.get()), R.id.detial_header_jilu).getVisibility() == View.VISIBLE);
		View button = find(today(detail.get()), R.id.detial_header_jilu);

		button.performClick();
		RecordActivity record = next(detail.get(), RecordActivity.class);
		// Publishing empty text must not close the screen; settle lets pending work run before
		// that is checked.
		view(record, R.id.right_text).performClick();
		settle();
		assertFalse(record.isFinishing());
		write(record, "读了三十页", null);

		detail.pause().resume();
		View row = postRow(detail.get(), "读了三十页");
		// Without a photo, the row's image view is hidden.
		assertEquals(View.GONE, find(row, R.id.img_content).getVisibility());
		assertEquals(View.GONE, find(today(detail.get()), R.id.detial_header_jilu).getVisibility());
	}

	@Test
	public void cancellingTodaysSignInRemovesItsRecordAndPhoto() throws Exception {
		ActivityController<AccustomDetailActivity> detail = openHabit(joinHabit(signIn("小消"), "喝水"), "喝水");
		write(signToday(detail.get()), "八杯水", photo());
		detail.pause().resume();
		View row = postRow(detail.get(), "八杯水");
		// The URL is kept before cancelling, so the deleted file can be checked afterwards.
		String photo = MyProtocol.BaseUrl + post(detail.get(), "八杯水").imgURL;
		// A photo that loads before cancelling makes the null check at the end meaningful.
		assertNotNull(opened(row).getDrawable());

		today(detail.get()).findViewById(R.id.check_img).performClick();
		// On a day that is already signed, tapping the sign view asks for confirmation instead of
		// opening the record screen.
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(texts(dialog).contains("取消签到会删除当天的照片和记录，确认取消？"));
		find(dialog, R.id.btn_right).performClick();
		waitFor("cancelled", () -> "取消成功".equals(ShadowToast.getTextOfLatestToast()));
		// Cancelling is checked in two steps: first the toast, then the reloaded day count.
		waitFor("the day unsigned", () -> "已坚持0天".equals(text(detail.get(), R.id.detail_header_jianchi)));

		assertNull(post(detail.get(), "八杯水"));
		// The sign view must go back to the dao_03 drawable it shows for an unsigned day.
		assertEquals(R.drawable.dao_03, drawableOf((ImageView) today(detail.get()).findViewById(R.id.check_img)));
		assertEquals(View.GONE, find(today(detail.get()), R.id.detial_header_jilu).getVisibility());
		// A 404 shows the server deleted the photo file together with the record.
		assertEquals(404, status(photo));
		// the row shown before: its photo no longer loads, so the dialog shows none, not the last one
		assertNull(opened(row).getDrawable());
	}

	/** Taps the row's photo; the picture of the dialog it opens once the load ends. */
	private static ImageView opened(View row) {
		// Remembering the latest dialog lets the wait see a new one, since getLatestDialog keeps
		// returning the old one until another opens.
		Dialog before = ShadowDialog.getLatestDialog();
		find(row, R.id.img_content).performClick();
		waitFor("the photo's dialog", () -> ShadowDialog.getLatestDialog() != before);
		return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.img);
	}

	@Test
	public void growthShowsTheSignedDayItsTreeAndTheRankingFromTheHabitsPage() {
		ActivityController<AccustomDetailActivity> detail = openHabit(joinHabit(signIn("小长"), "早睡"), "早睡");
		write(signToday(detail.get()), "十点就睡", null);
		detail.pause().resume();
		View row = postRow(detail.get(), "十点就睡");

		view(detail.get(), R.id.detail_header_jianchi).performClick();
		GrowThreeActivity grow = next(detail.get(), GrowThreeActivity.class);
		// One signed day on a freshly joined habit sets all three totals to 1.
		waitFor("the totals", () -> "1".equals(text(grow, R.id.total_sign)));
		assertEquals("1", text(grow, R.id.total_jianchi));
		assertEquals("1", text(grow, R.id.total_add));
		Calendar now = Calendar.getInstance();
		// Calendar.MONTH counts from 0, hence the + 1: MONTH 2 must show as 3月.
		assertEquals(now.get(Calendar.YEAR) + "年" + (now.get(Calendar.MONTH) + 1) + "月", text(grow, R.id.current_month));
		AdapterView<?> calendar = view(grow, R.id.gv_calendar);
		// Every cell is rebuilt from the adapter. A cell counts as signed when its background is
		// the theme color, which must hold exactly for the cell whose texts include today's day
		// number. The match is on whole strings, so "1" does not match "11".
		for (int i = 0; i < calendar.getAdapter().getCount(); i++) {
			View cell = calendar.getAdapter().getView(i, null, calendar);
			boolean signed = ((ColorDrawable) find(cell, R.id.item_back).getBackground()).getColor()
					== grow.getResources().getColor(R.color.theme_color);
			assertEquals(texts(cell).toString(), texts(cell).contains("" + now.get(Calendar.DAY_OF_MONTH)), signed);
		}

		ViewPager tabs = view(grow, R.id.pager);
		// Page 1 of the pager shows the tree, whose texts load after the switch.
		tabs.setCurrentItem(1);
		waitFor("the tree", () -> text(grow, R.id.grow_title).length() > 0);
		assertEquals("早睡早起身体好", text(grow, R.id.grow_title));
		assertEquals(R.drawable.s1_03, drawableOf((ImageView) view(grow, R.id.grow_tree)));
		String timer = text(grow, R.id.grow_timer);
		// The habit was joined moments ago, so the grown time must be under ten minutes with one
		// signed day.
		assertTrue(timer, timer.matches("已生长0天 00:0\\d:\\d\\d，已签到1天"));
		// idleFor moves the looper clock 2 seconds forward and runs what falls due, so a ticking
		// timer must show a new text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNotEquals(timer, text(grow, R.id.grow_timer));

		// Page 2 shows the ranking, where this user must appear with one day kept.
		tabs.setCurrentItem(2);
		AdapterView<?> ranking = view(grow, R.id.detail_list);
		waitFor("the ranking", () -> position(ranking, "小长") >= 0);
		assertTrue(texts(ranking.getAdapter().getView(position(ranking, "小长"), null, ranking)).contains("已坚持1天"));

		// The author's tree icon on the post row opens that author's GrowActivity.
		find(row, R.id.person_shu).performClick();
		GrowActivity tree = next(detail.get(), GrowActivity.class);
		waitFor("the author's tree", () -> text(tree, R.id.grow_title).length() > 0);
		assertEquals("早睡早起身体好", text(tree, R.id.grow_title));
		assertEquals(R.drawable.s1_03, drawableOf((ImageView) view(tree, R.id.grow_tree)));
		assertTrue(text(tree, R.id.grow_timer).endsWith("已签到1天"));
	}

	@Test
	public void theMeTabCountsTheHabitsAndItsHistoryShowsTheSignedRecords() {
		MainActivity main = joinHabit(signIn("小我"), "写日记");
		ActivityController<AccustomDetailActivity> detail = openHabit(main, "写日记");
		write(signToday(detail.get()), "今天很充实", null);
		// A second habit is joined without any record, so the habit count becomes 2.
		joinHabit(main, "冥想");

		MainActivity me = habitsTab();
		((ViewPager) view(me, R.id.pager)).setCurrentItem(2);
		// The count loads asynchronously after switching to page 2 of the pager.
		waitFor("the counts", () -> "2".equals(text(me, R.id.contacts_xiguan)));
		// The other two counts stay 0 for a fresh account.
		assertEquals("0", text(me, R.id.contacts_guanzhu));
		assertEquals("0", text(me, R.id.contacts_fensi));
		assertEquals("小我", text(me, R.id.contacts_username));
		AdapterView<?> habits = view(me, R.id.contacts_accustom_list);
		waitFor("the habit's records", () -> position(habits, "写日记") >= 0);
		// Both ends of the range are today, the only day with a record, formatted yyyy.MM.dd.
		String day = new SimpleDateFormat("yyyy.MM.dd").format(new Date());
		List<String> habit = texts(habits.getAdapter().getView(position(habits, "写日记"), null, habits));
		assertTrue(habit.toString(), habit.contains(day + "-" + day + " 共坚持了1天") && habit.contains("今天很充实"));
		// the habit with no records, on the row the other one had
		View recycled = habits.getAdapter().getView(position(habits, "写日记"), null, habits);
		// Passing the filled row as convertView checks that the adapter clears the old record text
		// when it reuses a row.
		List<String> none = texts(habits.getAdapter().getView(position(habits, "冥想"), recycled, habits));
		assertFalse(none.toString(), none.contains("今天很充实"));

		clickRow(habits, "写日记");
		// Tapping the habit opens its history grid.
		HistoryListAvtivity history = next(me, HistoryListAvtivity.class);
		AdapterView<?> grid = view(history, R.id.history_girdview);
		waitFor("the history", () -> position(grid, "今天很充实") >= 0);
		// The grid's first cell must show the one kept day.
		assertTrue(texts(grid.getAdapter().getView(0, null, grid)).contains("已坚持1天"));

		clickRow(grid, "今天很充实");
		HistoryDetailActivity one = next(history, HistoryDetailActivity.class);
		assertTrue(texts(postRow(one, "今天很充实")).contains("写日记"));
		view(one, R.id.right_text).performClick();
		// next checks that the share button started ShareActivity.
		next(one, ShareActivity.class);
	}

	/** The app's own way to a joined habit: the add-habit screen's list, the habit's page, 加入. */
	private static MainActivity joinHabit(MainActivity main, String title) {
		// The plus menu item opens the add-habit screen.
		shadowOf(main).clickMenuItem(R.id.action_plus);
		AddHabitactivity add = next(main, AddHabitactivity.class);
		clickRow((AdapterView<?>) view(add, R.id.search_list), title);
		OneAccustomListActivity habit = next(add, OneAccustomListActivity.class);
		// isShown requires the join bar and all its parents to be visible, which happens only
		// after the habit's page has loaded.
		waitFor("the join bar", () -> view(habit, R.id.accustom_injoin).isShown());
		view(habit, R.id.accustom_injoin).performClick();
		FirstAddSettingActivity settings = next(habit, FirstAddSettingActivity.class);
		// Saving the settings without changing anything joins the habit with its defaults.
		view(settings, R.id.right_text).performClick();
		return habitsTab();
	}

	/** The habit's row on the habits tab opens its page. */
	private static ActivityController<AccustomDetailActivity> openHabit(MainActivity main, String title) {
		clickRow((AdapterView<?>) view(main, R.id.accustom_list), title);
		// peek leaves the start intent queued, so getNextStartedActivity below can still take it.
		waitFor("the habit's page started", () -> shadowOf(main).peekNextStartedActivity() != null);
		return shown(AccustomDetailActivity.class, shadowOf(main).getNextStartedActivity());
	}

	/** A screen opened and in front, its window focused as on a device. */
	private static <T extends Activity> ActivityController<T> shown(Class<T> screen, Intent intent) {
		// Unlike AppStart, no visible() is called here; setup plus window focus is enough for
		// clicks and texts.
		return Robolectric.buildActivity(screen, intent).setup().windowFocusChanged(true);
	}

	/** Taps the sign view of today's page in the header; returns the record screen it opens. */
	private static RecordActivity signToday(AccustomDetailActivity detail) {
		today(detail).findViewById(R.id.check_img).performClick();
		return next(detail, RecordActivity.class);
	}

	/** Writes the text, picks the photo (if any) from the gallery, and publishes. */
	private static void write(RecordActivity record, String text, File photo) {
		((EditText) view(record, R.id.record_content)).setText(text);
		// With a null photo the camera button is never tapped.
		if (photo != null) {
			view(record, R.id.record_camera).performClick();
			pickFromGallery(record, photo);
		}
		view(record, R.id.right_text).performClick();
		waitFor("the record published", () -> record.isFinishing());
	}

	private File photo() throws IOException {
		// Each call rewrites the same file in the app's files directory with PNG.
		File photo = new File(app().getFilesDir(), "record.png");
		FileOutputStream out = new FileOutputStream(photo);
		out.write(PNG);
		out.close();
		return photo;
	}

	/** Today's page of the header's pager, once the habit's days have arrived. */
	private static View today(AccustomDetailActivity detail) {
		ViewPager pager = view(detail, R.id.header_viewpager);
		// Pages exist only after the habit's days load; today's page is the one showing the text
		// 今天.
		waitFor("today's page", () -> page(pager, "今天") != null);
		return page(pager, "今天");
	}

	private static View page(ViewPager pager, String date) {
		// Only pages the ViewPager currently holds as children are searched, so today's page must
		// lie near the current item.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View p = pager.getChildAt(i);
			if (texts(p).contains(date)) {
				return p;
			}
		}
		return null;
	}

	/** The post list's row showing the text, once it came. */
	private static View postRow(Activity screen, String text) {
		AdapterView<?> list = view(screen, R.id.detail_list);
		waitFor("a post " + text, () -> position(list, text) >= 0);
		// A fresh view is built for the row instead of reading the one on screen, and clicks on it
		// reach that view's own listeners.
		return list.getAdapter().getView(position(list, text), null, list);
	}

	private static TalkAboutBean post(Activity screen, String text) {
		AdapterView<?> list = view(screen, R.id.detail_list);
		int i = position(list, text);
		// A missing row gives null, so callers can assert a post is gone.
		return i < 0 ? null : (TalkAboutBean) list.getAdapter().getItem(i);
	}

	private static void clickRow(AdapterView<?> list, String text) {
		waitFor("a row " + text, () -> position(list, text) >= 0);
		int i = position(list, text);
		// performItemClick passes the row view, position and id to the list's item-click listener
		// as a real tap would.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
	}

	private static int position(AdapterView<?> list, String text) {
		Adapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			// Rows whose item is null are skipped; every other row is built anew and searched for
			// an exact text.
			if (a.getItem(i) != null && texts(a.getView(i, null, list)).contains(text)) {
				return i;
			}
		}
		return -1;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) view(screen, id)).getText().toString();
	}

	private static int drawableOf(ImageView image) {
		// Robolectric records which resource the drawable was loaded from, so the test compares
		// resource ids instead of pixels.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	private static int status(String url) throws IOException {
		// Only the status code is read; nothing of the response body is used.
		return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
	}
}
