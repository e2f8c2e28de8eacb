/*
 * Creates and sets up habits through the app's screens: from the search box or the search list,
 * with reminders and privacy chosen on the first settings screen or from the detail screen's 工具
 * popup, and it checks the search box's filtering. createFromSearch returns the intent that the
 * search screen started, and open turns that intent into the settings screen;
 * settingsAfterCreating and reminderOnCreating build on it. habitRows builds every row of the
 * habits tab from its adapter and joins each row's texts into "title [time] progress". The
 * reminder tests read the alarms scheduled on the AlarmManager shadow, then pass their saved
 * intents to Alarm.onReceive and check the notification or the vibration that follows.
 */
package com.example.accustomtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.example.accustomtree.accustom.activity.AccustomDetailActivity;
import com.example.accustomtree.accustom.activity.AddHabitactivity;
import com.example.accustomtree.accustom.activity.FirstAddSettingActivity;
import com.example.accustomtree.accustom.activity.HabitSettingActivity;
import com.example.accustomtree.accustom.activity.OneAccustomListActivity;
import com.example.accustomtree.accustom.activity.SettingAlarmActivity;
import com.example.accustomtree.accustom.activity.SettingPrivateActivity;
import com.example.accustomtree.accustom.activity.SettingTimeActivity;
import com.example.accustomtree.accustom.activity.SettingsSecureAccustomActivity;
import com.example.accustomtree.service.Alarm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HabitJobsTest extends JobTest {
	/**
	 * Shared by all tests, so two titles made in the same run always differ.
	 */
	private static final AtomicInteger titles = new AtomicInteger();

	@Test
	public void theHabitsTabListsTheHabitsTheUserJoined() {
		MainActivity main = signIn("小河");
		String a = newTitle("冷水澡"), b = newTitle("练字");
		settingsAfterCreating(main, a);
		settingsAfterCreating(main, b);

		List<String> rows = habitRows(habitsTab(), 2);
		// A habit with no reminder shows only its title and 0/21.
		assertTrue(rows.toString(), rows.contains(a + " 0/21") && rows.contains(b + " 0/21"));

		signIn("小山");
		MainActivity other = habitsTab();
		// settle lets the second user's reply arrive, so a count of 0 means they have no habits
		// yet.
		settle();
		assertEquals(0, habitList(other).getAdapter().getCount());
	}

	@Test
	public void leavingAScreenBeforeItsReplyArrivesDropsTheReply() {
		signIn("小溪");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
		// the habits and the feed answer after the screen has gone
		main.pause().stop().destroy();
		settle();

		ActivityController<AddHabitactivity> add = Robolectric.buildActivity(AddHabitactivity.class, new Intent())
				.setup();
		((EditText) view(add.get(), R.id.msearch_et)).setText(newTitle("泡脚"));
		waitFor("create offered", () -> view(add.get(), R.id.search_head).isShown());
		view(add.get(), R.id.search_head).performClick();
		// the habit is added after the search has gone
		add.pause().stop().destroy();
		settle();
	}

	@Test
	public void aHabitCreatedFromTheSearchGetsAReminderAndAPrivacySetting() {
		MainActivity main = signIn("小溪");
		String title = newTitle("拉伸");
		Intent settings = createFromSearch(main, title);

		FirstAddSettingActivity first = open(FirstAddSettingActivity.class, settings);
		first.findViewById(R.id.layout1).performClick();
		SettingAlarmActivity alarm = next(first, SettingAlarmActivity.class);
		// Sets a 7:30 reminder; the habits row then shows 7:30 between the title and the progress.
		confirmAt(alarm, 7, 30);
		assertEquals("设置成功", ShadowToast.getTextOfLatestToast());

		// The same intent opens the first settings screen again, for the privacy choice.
		first = open(FirstAddSettingActivity.class, settings);
		first.findViewById(R.id.layout2).performClick();
		SettingsSecureAccustomActivity secure = next(first, SettingsSecureAccustomActivity.class);
		settle();
		view(secure, R.id.settings_secure_friend).performClick();
		view(secure, R.id.right_text).performClick();
		waitFor("privacy saved", () -> secure.isFinishing());

		List<String> rows = habitRows(habitsTab(), 1);
		assertEquals(title + " 7:30 0/21", rows.get(0));
		// Opened with only habit_id, the privacy screen must load the saved friends-only choice
		// from the server.
		SettingsSecureAccustomActivity again = open(SettingsSecureAccustomActivity.class,
				new Intent().putExtra("habit_id", settings.getStringExtra("habit_id")));
		waitFor("privacy shown", () -> ((CheckBox) view(again, R.id.settings_secure_friend)).isChecked());
	}

	@Test
	public void joiningAHabitFromTheSearchListMarksItJoined() {
		MainActivity main = signIn("小松");
		assertTrue(shadowOf(main).clickMenuItem(R.id.action_plus));
		AddHabitactivity add = next(main, AddHabitactivity.class);
		OneAccustomListActivity one = openFromSearchList(add, "冥想");
		waitFor("join bar", () -> view(one, R.id.accustom_injoin).isShown());
		// The joined count before joining, such as "12人在坚持", which another user later expects to
		// see one higher.
		String before = ((TextView) view(one, R.id.accustom_standed)).getText().toString();

		view(one, R.id.accustom_injoin).performClick();
		FirstAddSettingActivity first = next(one, FirstAddSettingActivity.class);
		assertEquals("冥想", first.getIntent().getStringExtra("title"));

		MainActivity back = habitsTab();
		assertEquals("冥想 0/21", habitRows(back, 1).get(0));
		view(back, R.id.habit_aa).performClick();
		OneAccustomListActivity again = openFromSearchList(next(back, AddHabitactivity.class), "冥想");
		// settle lets the habit load first, since the join bar is not shown before that either; so
		// a hidden bar here means the user already joined.
		settle();
		assertFalse(view(again, R.id.accustom_injoin).isShown());

		MainActivity other = signIn("小柏");
		view(other, R.id.habit_aa).performClick();
		OneAccustomListActivity seen = openFromSearchList(next(other, AddHabitactivity.class), "冥想");
		waitFor("count", () -> view(seen, R.id.accustom_injoin).isShown());
		assertEquals(count(before) + 1, count(((TextView) view(seen, R.id.accustom_standed)).getText().toString()));
	}

	@Test
	public void aReminderSetFromTheDetailAndChangedFiresWithTheHabitsNameOnlyAsLastSet() {
		MainActivity main = signIn("小云");
		String title = newTitle("跳绳");
		settingsAfterCreating(main, title);
		AccustomDetailActivity detail = detail(habitsTab());

		View menu = tools(detail);
		// A habit with no reminder offers 设置提醒 as the first tool.
		assertEquals("设置提醒", ((TextView) find(menu, R.id.pop_text1)).getText().toString());
		find(menu, R.id.pop_text1).performClick();
		SettingAlarmActivity alarm = next(detail, SettingAlarmActivity.class);
		kind(alarm, R.id.camera);
		confirmAt(alarm, 21, 0);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		// Saved with the day choices left as the screen opened, the camera kind schedules seven
		// alarms.
		assertEquals(7, alarms.getScheduledAlarms().size());

		find(tools(detail), R.id.pop_text1).performClick();
		alarm = next(detail, SettingAlarmActivity.class);
		kind(alarm, R.id.gallery);
		// Saving again with Monday tapped leaves a single Monday alarm, so the earlier seven are
		// cancelled.
		view(alarm, R.id.settings_monday).performClick();
		confirmAt(alarm, 21, 0);
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm monday = alarms.getNextScheduledAlarm();
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(monday.triggerAtTime);
		assertEquals(Calendar.MONDAY, at.get(Calendar.DAY_OF_WEEK));
		Intent fired = shadowOf(monday.operation).getSavedIntent();
		assertEquals(title, fired.getStringExtra("accustomName"));
		// The gallery kind posts one notification carrying the habit's title and does not vibrate.
		new Alarm().onReceive(app(), fired);
		List<Notification> posted = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals(title, posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertFalse(shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
	}

	@Test
	public void chosenDaysAndTheAlarmKindDecideWhenAndHowEachHabitsReminderRings() {
		MainActivity main = signIn("小雨");
		String title = newTitle("俯卧撑"), next = newTitle("练琴");
		reminderOnCreating(main, title, R.id.camera, 6, 5, R.id.settings_monday, R.id.settings_weensday);
		// the next habit's id follows this one's
		reminderOnCreating(main, next, R.id.gallery, 20, 10, R.id.settings_monday, R.id.settings_thirsday);

		List<ShadowAlarmManager.ScheduledAlarm> set = shadowOf(
				(AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		Map<String, Set<String>> rings = new HashMap<String, Set<String>>();
		ShadowAlarmManager.ScheduledAlarm first = null;
		for (ShadowAlarmManager.ScheduledAlarm a : set) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(a.triggerAtTime);
			assertTrue(c.getTimeInMillis() > System.currentTimeMillis());
			Intent fired = shadowOf(a.operation).getSavedIntent();
			String name = fired.getStringExtra("accustomName");
			rings.computeIfAbsent(name, k -> new HashSet<String>()).add(c.get(Calendar.DAY_OF_WEEK) + " "
					+ c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE) + " " + fired.getIntExtra("alarmType", -1));
			// Keeps an alarm of the first habit for the ring check below.
			first = title.equals(name) ? a : first;
		}
		// Four alarms means the second habit's reminders did not replace the first habit's.
		assertEquals(4, set.size());
		assertEquals(new HashSet<String>(Arrays.asList(Calendar.MONDAY + " 6:5 0", Calendar.WEDNESDAY + " 6:5 0")),
				rings.get(title));
		assertEquals(new HashSet<String>(Arrays.asList(Calendar.MONDAY + " 20:10 1", Calendar.THURSDAY + " 20:10 1")),
				rings.get(next));

		// The camera kind vibrates and posts no notification.
		new Alarm().onReceive(app(), shadowOf(first.operation).getSavedIntent());
		assertTrue(shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		assertEquals(0, shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
				.size());
		MainActivity back = habitsTab();
		List<String> rows = habitRows(back, 2);
		// The row shows the time unpadded, as 6:5.
		assertTrue(rows.toString(), rows.contains(title + " 6:5 0/21") && rows.contains(next + " 20:10 0/21"));
	}

	@Test
	public void aReminderCanBeDeletedFromTheDetail() {
		MainActivity main = signIn("小风");
		String title = newTitle("深蹲");
		FirstAddSettingActivity first = open(FirstAddSettingActivity.class, createFromSearch(main, title));
		first.findViewById(R.id.layout1).performClick();
		confirmAt(next(first, SettingAlarmActivity.class), 8, 0);

		AccustomDetailActivity detail = detail(habitsTab());
		settle();
		View menu = tools(detail);
		// Once a reminder exists, the first tool reads 修改提醒 and the third one deletes it. Deleting
		// clears every scheduled alarm and removes the time from the habit's row.
		assertEquals("修改提醒", ((TextView) find(menu, R.id.pop_text1)).getText().toString());
		find(menu, R.id.pop_text3).performClick();
		waitFor("deleted", () -> "闹钟删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());

		assertEquals(title + " 0/21", habitRows(habitsTab(), 1).get(0));
	}

	@Test
	public void privacySetFromTheDetailIsShownWhenOpenedAgain() {
		MainActivity main = signIn("小月");
		String title = newTitle("慢跑");
		settingsAfterCreating(main, title);
		AccustomDetailActivity detail = detail(habitsTab());

		find(tools(detail), R.id.pop_text2).performClick();
		SettingsSecureAccustomActivity secure = next(detail, SettingsSecureAccustomActivity.class);
		settle();
		// Saves the habit as not public; opened again, the screen shows only that box checked.
		view(secure, R.id.settings_secure_not).performClick();
		view(secure, R.id.right_text).performClick();
		waitFor("saved", () -> secure.isFinishing());
		assertEquals("设置成功", ShadowToast.getTextOfLatestToast());

		find(tools(detail), R.id.pop_text2).performClick();
		SettingsSecureAccustomActivity again = next(detail, SettingsSecureAccustomActivity.class);
		waitFor("privacy shown", () -> ((CheckBox) view(again, R.id.settings_secure_not)).isChecked());
		assertFalse(((CheckBox) view(again, R.id.settings_secure_all)).isChecked());
	}

	@Test
	public void theSettingIconLeadsToTheTimeAndPrivacyChoices() {
		AddHabitactivity add = open(AddHabitactivity.class, new Intent());
		view(add, R.id.icon).performClick();
		HabitSettingActivity settings = next(add, HabitSettingActivity.class);
		// The setting icon finishes the add screen as it opens the settings screen.
		assertTrue(add.isFinishing());

		view(settings, R.id.setting_time_rl).performClick();
		SettingTimeActivity time = next(settings, SettingTimeActivity.class);
		view(time, R.id.setting_confirm_tv).performClick();
		// Each confirm starts a fresh settings screen, which is why the helper takes it from the
		// screen that was just closed.
		settings = next(time, HabitSettingActivity.class);
		assertEquals("已设置", ((TextView) view(settings, R.id.setting_time_state_tv)).getText().toString());

		view(settings, R.id.setting_private_rl).performClick();
		SettingPrivateActivity privacy = next(settings, SettingPrivateActivity.class);
		// The third privacy choice shows as 完全不公开.
		view(privacy, R.id.setting_private_rb3).performClick();
		view(privacy, R.id.setting_confirm_tv).performClick();
		settings = next(privacy, HabitSettingActivity.class);
		assertEquals("完全不公开", ((TextView) view(settings, R.id.setting_private_state_tv)).getText().toString());
	}

	@Test
	public void searchListsMatchesAndClearingItBringsBackTheDefaultList() {
		signIn("小石");
		ActivityController<AddHabitactivity> screen = Robolectric.buildActivity(AddHabitactivity.class, new Intent())
				.setup();
		AddHabitactivity add = screen.get();
		ListView list = view(add, R.id.search_list);
		waitFor("default list", () -> list.getAdapter().getCount() > 0);
		int all = list.getAdapter().getCount();
		EditText search = view(add, R.id.msearch_et);

		search.setText("步");
		// A query with matches filters the default list and hides the offer to create the habit.
		waitFor("matches", () -> list.getAdapter().getCount() < all);
		assertTrue(titlesIn(list).contains("跑步"));
		assertFalse(view(add, R.id.search_head).isShown());

		search.setText("没有这种习惯");
		// A query with no match offers to create that habit under its own name.
		waitFor("no match", () -> view(add, R.id.search_head).isShown());
		assertEquals("\"没有这种习惯\"习惯尚未创建", ((TextView) view(add, R.id.no_add)).getText().toString());
		// covered by a dialog-style screen and back: one receiver still takes the text
		screen.pause().resume();
		// The filter counts receivers for SEARCH_CHANGED; it must be exactly one, so resuming did
		// not register a second receiver.
		assertEquals(1, shadowOf(app()).getRegisteredReceivers().stream()
				.filter(r -> r.getIntentFilter().hasAction(AddHabitactivity.SEARCH_CHANGED)).count());
		search.setText("步");
		// the offer goes as soon as the text changes, not when the matches come
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertFalse(view(add, R.id.search_head).isShown());
		waitFor("matches again", () -> list.getAdapter().getCount() > 0);
		assertFalse(view(add, R.id.search_head).isShown());

		// Clearing the query brings back the full default list and hides the offer.
		search.setText("");
		settle();
		assertFalse(view(add, R.id.search_head).isShown());
		assertEquals(all, list.getAdapter().getCount());
	}

	private static String newTitle(String base) {
		// base, then the counter, then the last four digits of nanoTime: counter 2 and a nanoTime
		// ending in 1234 give "练字21234", so a search never matches a habit left on the server by
		// another run.
		return base + titles.incrementAndGet() + (System.nanoTime() % 10000);
	}

	/** Creates the habit from the search as a person does; returns the intent that opens its settings. */
	private Intent createFromSearch(MainActivity main, String title) {
		// habit_aa opens the search screen; typing a title with no match brings up the create
		// offer.
		view(main, R.id.habit_aa).performClick();
		AddHabitactivity add = next(main, AddHabitactivity.class);
		((EditText) view(add, R.id.msearch_et)).setText(title);
		waitFor("create offered", () -> view(add, R.id.search_head).isShown());
		view(add, R.id.search_head).performClick();
		// peekNextStartedActivity leaves the intent in place, so the wait does not consume it
		// before getNextStartedActivity reads it.
		waitFor("settings opened", () -> shadowOf(add).peekNextStartedActivity() != null);
		Intent settings = shadowOf(add).getNextStartedActivity();
		assertEquals(FirstAddSettingActivity.class.getName(), settings.getComponent().getClassName());
		return settings;
	}

	private void settingsAfterCreating(MainActivity main, String title) {
		FirstAddSettingActivity first = open(FirstAddSettingActivity.class, createFromSearch(main, title));
		// Confirms the first settings without choosing anything, so the habit has no reminder.
		view(first, R.id.right_text).performClick();
		assertTrue(first.isFinishing());
	}

	private static ListView habitList(MainActivity main) {
		return view(main, R.id.accustom_list);
	}

	/** The rows of the habits tab as "title [reminder time] progress", once at least n came. */
	private static List<String> habitRows(MainActivity main, final int n) {
		final ListView list = habitList(main);
		waitFor(n + " habits", () -> list.getAdapter().getCount() >= n);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with no view to recycle builds each position's row afresh, off screen rows
			// included, and its texts are joined with spaces.
			rows.add(String.join(" ", texts(list.getAdapter().getView(i, null, list))));
		}
		return rows;
	}

	private static AccustomDetailActivity detail(MainActivity main) {
		ListView list = habitList(main);
		habitRows(main, 1);
		// Opens the first row with position 0 and id 0, so with several habits the first one
		// listed is opened.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		return next(main, AccustomDetailActivity.class);
	}

	/** Taps 工具 and returns the popup's content. */
	private View tools(AccustomDetailActivity detail) {
		view(detail, R.id.right_text).performClick();
		return shadowOf(app()).getLatestPopupWindow().getContentView();
	}

	/** Creates the habit and sets its reminder of that kind (camera 闹钟, gallery 通知栏) on those days. */
	private void reminderOnCreating(MainActivity main, String title, int kind, int hour, int minute, int... days) {
		FirstAddSettingActivity first = open(FirstAddSettingActivity.class, createFromSearch(main, title));
		first.findViewById(R.id.layout1).performClick();
		SettingAlarmActivity alarm = next(first, SettingAlarmActivity.class);
		kind(alarm, kind);
		for (int day : days) {
			view(alarm, day).performClick();
		}
		confirmAt(alarm, hour, minute);
	}

	private static void kind(SettingAlarmActivity alarm, int choice) {
		view(alarm, R.id.setting_alarm_type).performClick();
		// The kind is picked in the latest dialog, which the setting_alarm_type tap opens.
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), choice).performClick();
	}

	private static void confirmAt(SettingAlarmActivity alarm, int hour, int minute) {
		TimePicker picker = view(alarm, R.id.settings_time_picker);
		picker.setCurrentHour(hour);
		picker.setCurrentMinute(minute);
		view(alarm, R.id.right_text).performClick();
		// The alarm screen finishes only after saving, so the alarms are scheduled once this wait
		// returns.
		waitFor("reminder saved", () -> alarm.isFinishing());
	}

	private static OneAccustomListActivity openFromSearchList(AddHabitactivity add, String title) {
		ListView list = view(add, R.id.search_list);
		waitFor("default list", () -> list.getAdapter().getCount() > 0);
		// The title must be in the default list, because its index in that list is also used as
		// the click's position and id.
		int at = titlesIn(list).indexOf(title);
		list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
		return next(add, OneAccustomListActivity.class);
	}

	@SuppressWarnings("unchecked")
	private static List<String> titlesIn(ListView list) {
		ListAdapter a = list.getAdapter();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++) {
			// Items of the search list are maps, and each map carries the habit's title under
			// "title".
			out.add(((Map<String, String>) a.getItem(i)).get("title"));
		}
		return out;
	}

	private static int count(String standed) {
		// Strips the 人在坚持 suffix and parses what is left, so "12人在坚持" gives 12.
		return Integer.parseInt(standed.replace("人在坚持", ""));
	}
}
