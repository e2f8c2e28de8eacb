/*
 * Checks the rules below the screens: MyProtocol's calls to the habit server, BaseBean's reply
 * model, Utils.string2Int, reminder scheduling, record ordering and the smiley keys. Screen plays
 * the part of a screen's Handler on the main looper and keeps every Message that MyProtocol hands
 * on. await takes these out one at a time, in arrival order. refusal counts toasts before a call,
 * waits for a new one, then checks that nothing was handed on and no wait dialog remains shown.
 * Usercodes are built from nanoTime, so tests sharing the one server never meet an account made by
 * another test.
 */
package com.example.accustomtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.style.ImageSpan;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TimePicker;

import com.example.accustomtree.accustom.activity.RecordActivity;
import com.example.accustomtree.accustom.activity.SettingAlarmActivity;
import com.example.accustomtree.base.BaseBean;
import com.example.accustomtree.bean.FriendBean;
import com.example.accustomtree.bean.RecordBean;
import com.example.accustomtree.bean.TalkAboutBean;
import com.example.accustomtree.net.http.MyProtocol;
import com.example.accustomtree.utils.ShareDataUtils;
import com.example.accustomtree.utils.Utils;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RulesTest extends JobTest {

	/** Keeps what MyProtocol hands to a screen. */
	static class Screen extends Handler {
		/**
		 * Filled only on the main looper, which waitFor idles on the test's own thread, so no
		 * locking is needed.
		 */
		final List<Message> got = new ArrayList<Message>();

		Screen() {
			// Bound to the main looper, so messages arrive only while waitFor or settle idle it.
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			// The copy is needed because the looper recycles the original Message once
			// handleMessage returns.
			got.add(Message.obtain(msg));
		}

		Message await() {
			waitFor("a reply handed on", new Callable<Boolean>() {
				public Boolean call() {
					return !got.isEmpty();
				}
			});
			// Oldest first, and removed, so the next await waits for the next reply.
			return got.remove(0);
		}
	}

	private static HashMap<String, String> form(String... pairs) {
		HashMap<String, String> map = new HashMap<String, String>();
		// Keys and values alternate. For example, ("usercode","1r5","uname","x") gives two
		// entries, while an odd count throws on the last key.
		for (int i = 0; i < pairs.length; i += 2) {
			map.put(pairs[i], pairs[i + 1]);
		}
		return map;
	}

	/** Runs the call and returns the toast it ends in, checking the screen got nothing. */
	private static String refusal(Screen screen, Runnable call) {
		// Taken before the call, so a toast left by an earlier step isn't mistaken for this one.
		final int shown = ShadowToast.shownToastCount();
		call.run();
		waitFor("a toast", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.shownToastCount() > shown;
			}
		});
		// Lets any message that might follow the toast arrive before checking that the screen got
		// nothing.
		settle();
		assertTrue("handed on: " + screen.got, screen.got.isEmpty());
		Dialog wait = ShadowDialog.getLatestDialog();
		// null is accepted for the case where no dialog was ever created.
		assertTrue("the wait dialog stays up", wait == null || !wait.isShowing());
		return ShadowToast.getTextOfLatestToast();
	}

	private void register(Screen screen, String code, String name) {
		MyProtocol.requestFromNet(screen, 7, form("usercode", code, "uname", name, "sex", "男"),
				MyProtocol.USER_REGISTER, app(), false);
		Message m = screen.await();
		assertEquals(7, m.what);
		// A non-empty id shows the server created the account.
		assertTrue(((BaseBean) m.obj).getStr("id").length() > 0);
	}

	@Test
	public void refusalsAndFailuresAreToastedAndNeverHandedOn() {
		// A plain Activity gives MyProtocol a window for its toasts and wait dialog.
		final Activity at = Robolectric.buildActivity(Activity.class).setup().get();
		final Screen screen = new Screen();
		// The "1r" prefix and nanoTime give a code no account has yet, so the login below is
		// refused.
		final String code = "1r" + System.nanoTime();
		assertEquals("该账号尚未注册", refusal(screen, new Runnable() {
			public void run() {
				MyProtocol.requestFromNet(screen, 1, form("usercode", code), MyProtocol.USER_LOGIN, at, true);
			}
		}));
		// The TypeToken overload is refused the same way as the plain call.
		assertEquals("用户不存在", refusal(screen, new Runnable() {
			public void run() {
				MyProtocol.requestFromNet(screen, 1, form("usercode", code), MyProtocol.USER_GETFRIENDLIST,
						at, true, new TypeToken<FriendBean>() {
						});
			}
		}));
		// Registered first, so the following refusal can come only from the map having no "file"
		// entry.
		register(screen, code, "小刘");
		assertEquals("请选择图片", refusal(screen, new Runnable() {
			public void run() {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("usercode", code);
				MyProtocol.upload(screen, 1, map, at, MyProtocol.USER_SETHEAD);
			}
		}));
		// An unknown method name yields the server's 404, and its status line is what gets
		// toasted.
		assertEquals("404 Not Found", refusal(screen, new Runnable() {
			public void run() {
				MyProtocol.requestFromNet(screen, 1, form("usercode", code), "noSuchMethod", at, true);
			}
		}));
		// Some dialog was created during these calls, yet refusal found it not showing after each
		// one.
		assertTrue(ShadowDialog.getLatestDialog() != null);
	}

	@Test
	public void eachCallStyleHandsItsSuccessOnAsItsModel() throws Exception {
		Screen screen = new Screen();
		String me = "1a" + System.nanoTime(), friend = "1b" + System.nanoTime();
		register(screen, me, "小王");
		register(screen, friend, "小周");

		// Only a small temp file with a .png name is needed for the upload to store and return an
		// imgsrc.
		File png = File.createTempFile("head", ".png");
		FileOutputStream out = new FileOutputStream(png);
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		out.close();
		HashMap<String, Object> head = new HashMap<String, Object>();
		head.put("usercode", friend);
		head.put("file", png);
		MyProtocol.upload(screen, 8, head, app(), MyProtocol.USER_SETHEAD);
		Message uploaded = screen.await();
		assertEquals(8, uploaded.what);
		assertTrue(((BaseBean) uploaded.obj).getStr("imgsrc").length() > 0);

		// Awaited even though the reply is unused, so the friendship exists before the list is
		// asked for.
		MyProtocol.requestFromNet(screen, 1, form("usercode", me, "friendusercode", friend),
				MyProtocol.USER_ADDFRIEND, app(), false);
		screen.await();
		// With a TypeToken, the reply arrives as a FriendBean instead of a BaseBean.
		MyProtocol.requestFromNet(screen, 9, form("usercode", me), MyProtocol.USER_GETFRIENDLIST, app(),
				false, new TypeToken<FriendBean>() {
				});
		Message m = screen.await();
		assertEquals(9, m.what);
		FriendBean friends = (FriendBean) m.obj;
		assertEquals("1", friends.recode);
		assertEquals(1, friends.result.size());
		assertEquals("小周", friends.result.get(0).uname);
		assertEquals(friend, friends.result.get(0).usercode);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void replyModelKeepsTheShapesTheScreensRead() throws Exception {
		// Covers a number, a JSON null, an empty array, a nested array of objects, and listpraise
		// as a string that itself holds JSON.
		JSONObject reply = new JSONObject("{\"recode\":\"1\",\"count\":3,\"gone\":null,\"none\":[],"
				+ "\"result\":[{\"singid\":\"5\",\"praisecount\":null,\"keepday\":2,"
				+ "\"listcomment\":[{\"content\":\"加油\",\"username\":\"小李\"}],"
				+ "\"listpraise\":\"[{\\\"user_id\\\":\\\"3\\\",\\\"imgsrc\\\":\\\"a.png\\\"}]\"}]}");
		BaseBean bean = new BaseBean(reply);
		// Plain values become strings: the number 3 reads back as "3".
		assertEquals("3", bean.get("count"));
		// A JSON null becomes the four-letter string "null", not Java null.
		assertEquals("null", bean.get("gone"));
		// A missing key reads as the empty string through getStr.
		assertEquals("", bean.getStr("isdeath"));
		assertTrue(((List<?>) bean.get("none")).isEmpty());
		// A null JSONObject gives an empty map rather than throwing.
		assertTrue(new BaseBean(null).getDataMap().isEmpty());

		// Arrays of objects become lists of mutable HashMaps of strings, so screens can add keys
		// such as lastContent.
		List<Map<String, String>> rows = (List<Map<String, String>>) bean.get("result");
		HashMap<String, String> row = (HashMap<String, String>) rows.get(0);
		row.put("lastContent", "hi");
		assertEquals("2", row.get("keepday"));
		assertEquals("null", row.get("praisecount"));
		// A nested array inside a row is kept as JSON text for the beans to parse.
		assertEquals("加油", new JSONArray(row.get("listcomment")).getJSONObject(0).getString("content"));

		TalkAboutBean post = new TalkAboutBean();
		// toBean parses both the listcomment text and the JSON-in-a-string listpraise, and maps
		// singid to sign_id.
		post.toBean(row);
		assertEquals("5", post.sign_id);
		assertEquals("小李", post.commentList.get(0).userName);
		assertEquals("a.png", post.praiseList.get(0).imgsrc);

		// string2Int maps "null", "" and null all to Integer.MAX_VALUE, while "2" gives 2.
		assertEquals(Integer.MAX_VALUE, Utils.string2Int(post.praiseCount));
		assertEquals(Integer.MAX_VALUE, Utils.string2Int(bean.getStr("isdeath")));
		assertEquals(Integer.MAX_VALUE, Utils.string2Int(null));
		assertEquals(2, Utils.string2Int(post.keepDay));
	}

	@Test
	public void signInKeepsItsIdsWhereTheHabitScreensReadThem() {
		signIn("小吴");
		// Sign-in must store both ids in shared data, under the keys the habit screens read, with
		// the same values app().user holds.
		assertEquals(app().user.local_userId, ShareDataUtils.getShareData(app(), "local_userId", "id"));
		assertEquals(app().user.userId, ShareDataUtils.getShareData(app(), "userId", "id"));
	}

	/**
	 * Local midnight a number of days on: at(0) is today at 00:00 and at(7) is the same weekday
	 * next week.
	 */
	private static long at(int daysLater) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DAY_OF_MONTH, daysLater);
		return c.getTimeInMillis();
	}

	@Test
	public void reminderRingsNextOnEachChosenDayAndARetryAfterARefusalSetsItOnce() {
		signIn("小郑");
		SettingAlarmActivity alarm = open(SettingAlarmActivity.class,
				new Intent().putExtra("habit_id", "1").putExtra("title", "早起"));
		int[] boxes = { R.id.settings_sunday, R.id.settings_monday, R.id.settings_tuesday, R.id.settings_weensday,
				R.id.settings_thirsday, R.id.settings_friday, R.id.settings_saturday };
		// Sunday becomes 0 and Saturday 6, matching the order of the boxes array.
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		view(alarm, boxes[today]).performClick();
		// Two days after today, wrapping: for example, Friday (5) gives (5+2)%7 = 0, Sunday.
		view(alarm, boxes[(today + 2) % 7]).performClick();
		TimePicker picker = view(alarm, R.id.settings_time_picker);
		// 00:00 has already passed today, so today's next ring is at(7), and the other day rings
		// at(2).
		picker.setHour(0);
		picker.setMinute(0);
		// Saving twice is refused both times. Finding exactly two alarms afterwards shows the
		// retry didn't schedule a second pair.
		for (int i = 0; i < 2; i++) {
			final int shown = ShadowToast.shownToastCount();
			view(alarm, R.id.right_text).performClick();
			waitFor("the refusal", new Callable<Boolean>() {
				public Boolean call() {
					return ShadowToast.shownToastCount() > shown;
				}
			});
			assertEquals("你还没有加入这个习惯", ShadowToast.getTextOfLatestToast());
		}

		List<Long> times = new ArrayList<Long>();
		for (ScheduledAlarm a : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms()) {
			times.add(a.triggerAtTime);
		}
		Collections.sort(times);
		// One alarm per chosen day, sorted so the order they were set in doesn't matter.
		assertEquals(Arrays.asList(at(2), at(7)), times);
	}

	@Test
	public void recordsSortByTheirWholeCreationDate() {
		List<RecordBean> records = new ArrayList<RecordBean>();
		for (String day : new String[] { "2025-03-01 07:00", "2024-12-31 22:10", "2025-02-15 06:30" }) {
			RecordBean r = new RecordBean();
			// The creation strings span a year change. Ordering by month and day alone would put
			// the December record last.
			r.toBean(Collections.singletonMap("createtime", day));
			records.add(r);
		}
		Collections.sort(records);
		assertEquals("2024-12-31 22:10", records.get(0).createTime);
		assertEquals("2025-02-15 06:30", records.get(1).createTime);
		assertEquals("2025-03-01 07:00", records.get(2).createTime);
	}

	@Test
	public void smileyKeysInsertAsImagesAndDeleteAsOneAndTheKeyboardKeyShowsTheKeyboard() {
		RecordActivity record = open(RecordActivity.class, new Intent().putExtra("accId", "1"));
		EditText content = view(record, R.id.record_content);
		content.setText("早起");
		// The cursor sits after the two characters, so the smiley is inserted at the end.
		content.setSelection(2);
		view(record, R.id.person_face).performClick();
		// Lets the smiley pager build its grids before one is looked up.
		settle();
		// findViewById returns the first grid found under the pager, which is the one whose first
		// cell is tested.
		GridView smileys = find(record.findViewById(R.id.vPager), R.id.gridview);
		smileys.performItemClick(null, 0, 0);
		assertEquals("早起[^_^]", content.getText().toString());
		ImageSpan[] images = content.getText().getSpans(0, content.length(), ImageSpan.class);
		assertEquals(1, images.length);
		// The ImageSpan covers exactly the inserted key text, from index 2 to the end.
		assertEquals(2, content.getText().getSpanStart(images[0]));
		assertEquals(content.length(), content.getText().getSpanEnd(images[0]));

		// The grid's last cell is the delete key.
		int delete = smileys.getAdapter().getCount() - 1;
		// One delete removes the whole key text covered by the span.
		smileys.performItemClick(null, delete, delete);
		assertEquals("早起", content.getText().toString());
		// A second delete removes a single plain character.
		smileys.performItemClick(null, delete, delete);
		assertEquals("早", content.getText().toString());

		content.requestFocus();
		shadowOf(record).setCurrentFocus(content); // the shadow keeps its own focus
		view(record, R.id.person_keyboard).performClick();
		// The keyboard key raises the soft input for the focused field.
		assertTrue(shadowOf((InputMethodManager) record.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
	}
}
