/*
 * Drives the feed screens end to end: one user joins 背单词 and posts a record through the screens,
 * then other users find that record on the discover tab, the habit's own screens, the praise list
 * and the author's home page, where they praise, comment, reply and follow. Every lookup goes
 * through row, which lays the list out and waits until some child shows the text, so click, heart
 * and rowShows all wait for the server's reply before they read anything. seed and call post forms
 * straight to MyProtocol.BaseUrl to add newer records in bulk, and loadMore and pullDown then page
 * through them. Records carry a nanoTime suffix, so a test finds its own post among records left
 * by earlier runs.
 */
package com.example.accustomtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.accustomtree.accustom.activity.AccustomDetailActivity;
import com.example.accustomtree.accustom.activity.AddHabitactivity;
import com.example.accustomtree.accustom.activity.FirstAddSettingActivity;
import com.example.accustomtree.accustom.activity.HotRecommendActivity;
import com.example.accustomtree.accustom.activity.OneAccustomListActivity;
import com.example.accustomtree.accustom.activity.PersonalHomePageActivity;
import com.example.accustomtree.accustom.activity.PraiseListActivity;
import com.example.accustomtree.accustom.activity.RecordActivity;
import com.example.accustomtree.accustom.activity.SortingActivity;
import com.example.accustomtree.bean.TalkAboutBean;
import com.example.accustomtree.net.http.MyProtocol;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class FeedJobsTest extends JobTest {
	/**
	 * The habit every post and every seeded record goes on, so they all land in the same lists.
	 */
	private static final String HABIT = "背单词";

	/**
	 * A new user joins 背单词, signs today in and writes a record, all through the habit screens;
	 * returns the record's text.
	 */
	private String post(String author) {
		MainActivity main = signIn(author);
		shadowOf(main).clickMenuItem(R.id.action_plus);
		AddHabitactivity add = next(main, AddHabitactivity.class);
		clickRow(view(add, R.id.search_list), HABIT);
		OneAccustomListActivity habit = next(add, OneAccustomListActivity.class);
		// The join bar is tapped only once it is shown, because the habit screen brings the bar up
		// after it loads.
		waitFor("the join bar", () -> view(habit, R.id.accustom_injoin).isShown());
		view(habit, R.id.accustom_injoin).performClick();
		// Confirms the first settings as they open, so the join sets no reminder and no privacy
		// choice.
		view(next(habit, FirstAddSettingActivity.class), R.id.right_text).performClick();

		// A fresh main screen is needed to list the habit just joined, which is then found by its
		// title.
		MainActivity back = habitsTab();
		clickRow(view(back, R.id.accustom_list), HABIT);
		AccustomDetailActivity detail = next(back, AccustomDetailActivity.class);
		waitFor("today's page", () -> detail.findViewById(R.id.check_img) != null);
		view(detail, R.id.check_img).performClick();
		RecordActivity record = next(detail, RecordActivity.class);
		// The nanoTime suffix makes the text unique, so row matches this record and no other.
		String text = "背了二十个单词 " + System.nanoTime();
		((EditText) view(record, R.id.record_content)).setText(text);
		view(record, R.id.right_text).performClick();
		// The record screen finishes only after it has published, so this is the point where the
		// post exists.
		waitFor("the record published", record::isFinishing);
		return text;
	}

	private static void clickRow(AdapterView<?> list, String text) {
		View row = row(list, text);
		// getPositionForView turns the child into its adapter position, so the list's item
		// listener gets the same position and id that a real tap would give.
		int i = list.getPositionForView(row);
		list.performItemClick(row, i, list.getItemIdAtPosition(i));
	}

	/** The list laid out tall enough to show every row. */
	private static AdapterView<?> laidOut(AdapterView<?> list) {
		// A ListView has children only for rows it has laid out, so it is measured and laid out
		// before each look. That way getChildCount and getChildAt reflect the adapter's current
		// data.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 30000);
		return list;
	}

	/** The row on screen that shows the text, once the server's reply has filled the list. */
	private static View row(AdapterView<?> list, String text) {
		// A one-slot array lets the lambda hand the matching view back out.
		View[] found = new View[1];
		waitFor("a row with " + text, () -> {
			// Reset on each try, so a child matched on an earlier pass and since rebound to
			// another record is not returned.
			found[0] = null;
			laidOut(list);
			for (int i = 0; i < list.getChildCount(); i++) {
				// No break: when several children match, the last one wins.
				if (texts(list.getChildAt(i)).contains(text)) {
					found[0] = list.getChildAt(i);
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Waits until the post's row shows what is expected; returns its texts. */
	private static List<String> rowShows(AdapterView<?> list, String text, String... expected) {
		// A timeout is caught only to rethrow it with what the row shows at that moment.
		try {
			waitFor(text + " showing " + String.join(",", expected), () -> {
				List<String> t = texts(row(list, text));
				for (String e : expected) {
					if (!t.contains(e)) return false;
				}
				return true;
			});
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + ", shows " + texts(row(list, text)), e);
		}
		// Read again after the wait, so the caller gets the texts that passed the check.
		return texts(row(list, text));
	}

	private static void click(AdapterView<?> list, String text, int id) {
		find(row(list, text), id).performClick();
	}

	/**
	 * Gives the resource the heart was built from: xin_03 means not praised, ic_liked means
	 * praised.
	 */
	private static int heart(AdapterView<?> list, String text) {
		ImageView heart = find(row(list, text), R.id.is_praise);
		return shadowOf(heart.getDrawable()).getCreatedFromResId();
	}

	/** The discover tab of the main screen, opened from the tab strip. */
	private static ListView discover(MainActivity main) {
		// Waits for the tab's list to exist, then taps every touchable text reading 发现, and checks
		// that the pager moved to page 1.
		waitFor("the tabs", () -> main.findViewById(R.id.foundList) != null);
		for (View v : main.getWindow().getDecorView().getTouchables()) {
			if (v instanceof TextView && "发现".equals(((TextView) v).getText().toString())) {
				v.performClick();
			}
		}
		assertEquals(1, ((ViewPager) view(main, R.id.pager)).getCurrentItem());
		ListView feed = view(main, R.id.foundList);
		waitFor("the hot tab's list", () -> feed.getAdapter() != null);
		return feed;
	}

	/**
	 * The newest tab is used because a new post has no praise and need not show up among the hot
	 * ones.
	 */
	private static ListView newest(MainActivity main) {
		ListView feed = discover(main);
		tab(main, R.id.btn_newest_text);
		return feed;
	}

	/** Switches the discover tab and waits for its list to come back. */
	private static void tab(MainActivity main, int id) {
		// Passing requires the tab to install a new adapter object. A tab that only refilled its
		// old adapter would time out here.
		ListView feed = view(main, R.id.foundList);
		Object before = feed.getAdapter();
		view(main, id).performClick();
		waitFor("the tab's list", () -> feed.getAdapter() != before);
	}

	/** n records by new users on the habit, sent to the server as the app sends them; oldest first. */
	private static List<String> seed(String habit, int n) throws Exception {
		// Each record takes four server calls, and each one feeds its id to the next: register a
		// fresh user, add the habit by title with an empty habit_id, sign today with type 0, then
		// write the content on that sign. The texts come back oldest first, so get(n - 1) is the
		// newest.
		List<String> texts = new ArrayList<String>();
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		for (int i = 0; i < n; i++) {
			String user = call("registeruser", "usercode", "1seed" + System.nanoTime(), "uname", "种子" + i).getString("id");
			String habitId = call("addhabituser", "habit_id", "", "title", habit, "user_id", user).getString("result");
			String sign = call("savehabitsign", "habit_id", habitId, "user_id", user, "createtime", day, "type", "0")
					.getString("result");
			texts.add(habit + "第" + i + "条 " + System.nanoTime());
			call("recordhabitsign2", "id", sign, "content", texts.get(i));
		}
		return texts;
	}

	/**
	 * Sends the pairs as a form body, with names left as they are and values URL-encoded in UTF-8.
	 * For example, ("x", "1", "y", "b c") becomes "x=1&y=b+c". An odd number of params throws
	 * ArrayIndexOutOfBoundsException on the last name.
	 */
	private static JSONObject call(String method, String... params) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(MyProtocol.BaseUrl + method).openConnection();
		c.setDoOutput(true);
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		c.getOutputStream().write(form.toString().getBytes("UTF-8"));
		JSONObject reply = new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
		// Fails the test unless recode is "1", and puts the whole reply in the failure message.
		assertEquals(reply.toString(), "1", reply.getString("recode"));
		return reply;
	}

	/** Taps the list's 加载更多 footer; the screen fetches after its delay, if it has one. */
	private static void loadMore(ListView list) {
		find(list, R.id.xlistview_footer_content).performClick();
		// Runs the main looper through two seconds of virtual time, so a fetch the screen posts
		// with a delay still runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** Pulls the list down past its header and lets go, as a person refreshes it. */
	private static void pullDown(ListView list) {
		// All three events share one downTime. The finger goes down near the top and moves 1490
		// pixels, which is far enough to pass the list's header before it lifts.
		long t = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 500, 1500, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 500, 1500, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private void comment(String words) {
		// The popup is the latest one the app showed, so the row's comment button must have been
		// tapped just before this.
		View box = shadowOf(app()).getLatestPopupWindow().getContentView();
		((EditText) find(box, R.id.popwindow_input)).setText(words);
		find(box, R.id.reply_submit).performClick();
	}

	@Test
	public void discoverShowsThePostAndTakesAPraiseAndACommentAndPagesOn() throws Exception {
		String text = post("跑者甲");
		MainActivity main = signIn("看客乙");
		ListView feed = newest(main);
		// The reader starts on an empty heart, because they have not praised yet.
		assertEquals(R.drawable.xin_03, heart(feed, text));
		click(feed, text, R.id.layout_dianzan);
		waitFor("the heart filled", () -> heart(feed, text) == R.drawable.ic_liked);
		// Reloading the tab shows that the filled heart and the count of 1 came from the server
		// and not only from the tapped row.
		tab(main, R.id.btn_newest_text);
		assertEquals(R.drawable.ic_liked, heart(feed, text));
		assertTrue(texts(find(row(feed, text), R.id.person_dianzan)).contains("1"));

		click(feed, text, R.id.layout_pinglun);
		comment("加油!");
		rowShows(feed, text, "看客乙:", "加油!");
		// Switching to the hot tab checks that the comment and its count of 1 are also stored on
		// the server.
		tab(main, R.id.btn_hot_text);
		List<String> again = rowShows(feed, text, "看客乙:", "加油!");
		assertTrue(again.toString(), texts(find(row(feed, text), R.id.person_pinglun)).contains("1"));

		// A second tap on the praise withdraws it, which takes the heart back to empty and the
		// count to 0.
		click(feed, text, R.id.layout_dianzan);
		waitFor("the heart emptied", () -> heart(feed, text) == R.drawable.xin_03);
		tab(main, R.id.btn_newest_text);
		assertEquals(R.drawable.xin_03, heart(feed, text));
		assertTrue(texts(find(row(feed, text), R.id.person_dianzan)).contains("0"));

		// Ten newer records push the post off the first page. The first page must end before the
		// eleventh newest record, and one load-more must reach it.
		List<String> newer = seed(HABIT, 10);
		tab(main, R.id.btn_newest_text);
		row(feed, newer.get(9));
		assertFalse(texts(laidOut(feed)).contains(text));
		loadMore(feed);
		row(feed, text);
		// Refreshing returns to the first page only, so the post drops out again.
		pullDown(feed);
		waitFor("the first page again", () -> !texts(laidOut(feed)).contains(text));
		row(feed, newer.get(9));
	}

	@Test
	public void praiseListShowsWhoPraisedAndFollowsFromThere() throws Exception {
		String text = post("跑者丙");
		ListView feed = newest(signIn("赞者丁"));
		click(feed, text, R.id.layout_dianzan);
		waitFor("the heart filled", () -> heart(feed, text) == R.drawable.ic_liked);
		// and one with no signature
		TalkAboutBean post = (TalkAboutBean) feed.getItemAtPosition(feed.getPositionForView(row(feed, text)));
		String plain = call("registeruser", "usercode", "1p" + System.nanoTime(), "uname", "赞者无签").getString("id");
		call("praiseHabit", "sing_id", post.sign_id, "user_id", plain);

		MainActivity main = signIn("看客戊");
		ListView list = newest(main);
		click(list, text, R.id.zan_container);
		// The controller is kept so that the praise list can later be paused and resumed.
		ActivityController<PraiseListActivity> praisers = nextController(main, PraiseListActivity.class);
		ListView rows = view(praisers.get(), R.id.praise_content);
		settle(); // it loads on create and again on resume
		// The praise list offers 关注 on another user's row.
		assertEquals("关注", ((TextView) find(row(rows, "赞者丁"), R.id.praise_focus)).getText().toString());
		// a row last bound to 赞者丁, bound again to the other praiser, keeps none of 赞者丁's texts
		View ding = rows.getAdapter().getView(rows.getPositionForView(row(rows, "赞者丁")), null, rows);
		View recycled = rows.getAdapter().getView(rows.getPositionForView(row(rows, "赞者无签")), ding, rows);
		assertEquals(Arrays.asList("赞者无签", "关注"), texts(recycled));
		// Following from the praise list turns the button to 取消关注; the reopened list must still
		// show that.
		find(row(rows, "赞者丁"), R.id.praise_focus).performClick();
		waitFor("the button turned", () -> texts(row(rows, "赞者丁")).contains("取消关注"));
		praisers.pause().resume();
		// before the reload's reply the list knows its adapter's count, or its next layout throws
		assertEquals(rows.getAdapter().getCount(), rows.getCount());

		click(list, text, R.id.zan_container);
		ListView again = view(next(main, PraiseListActivity.class), R.id.praise_content);
		waitFor("the follow kept", () -> texts(row(again, "赞者丁")).contains("取消关注"));
	}

	@Test
	public void homePageFollowRaisesTheFansAndBringsThePostToTheFriendsTab() {
		String text = post("跑者己");
		MainActivity main = signIn("看客庚");
		ListView feed = newest(main);
		// Tapping the author's name opens the author's home page. Following there raises the fans
		// count from 0 to 1, and the post then shows on the friends tab.
		click(feed, text, R.id.person_name);
		PersonalHomePageActivity home = next(main, PersonalHomePageActivity.class);
		TextView fans = view(home, R.id.contacts_fensi);
		TextView button = view(home, R.id.homepage_btn_guanzhu);
		waitFor("the home page", () -> texts(home.getWindow().getDecorView()).contains("跑者己"));
		assertEquals("0", fans.getText().toString());
		assertEquals("关注", button.getText().toString());

		button.performClick();
		waitFor("followed", () -> "取消关注".equals(button.getText().toString()) && "1".equals(fans.getText().toString()));
		tab(main, R.id.btn_friend_text);
		row(feed, text);

		// Unfollowing takes the fans count back to 0 and removes the post from the friends tab.
		button.performClick();
		waitFor("unfollowed", () -> "关注".equals(button.getText().toString()) && "0".equals(fans.getText().toString()));
		tab(main, R.id.btn_friend_text);
		assertFalse(texts(laidOut(feed)).contains(text));
	}

	@Test
	public void aHabitOpenedFromAPostHasThePostsTitleAndItsSquarePagesOn() throws Exception {
		String text = post("跑者辛");
		MainActivity main = signIn("看客壬");
		ListView feed = newest(main);
		// Tapping the post's habit title opens that habit's screen, which uses the post's title
		// both as its name and in its bar.
		click(feed, text, R.id.person_title);
		OneAccustomListActivity habit = next(main, OneAccustomListActivity.class);
		assertEquals(HABIT, ((TextView) view(habit, R.id.accustom_name)).getText().toString());
		assertEquals(HABIT, ((TextView) view(habit, R.id.left_text)).getText().toString());
		row(view(habit, R.id.detail_list), text);

		List<String> newer = seed(HABIT, 10);
		// The habit screen is opened again so that its list is loaded after the seeding. Its first
		// page shows the newest seeded record but not the post, and one load-more brings in both
		// the post and the oldest seeded record.
		click(feed, text, R.id.person_title);
		ListView square = view(next(main, OneAccustomListActivity.class), R.id.detail_list);
		row(square, newer.get(9));
		assertFalse(texts(laidOut(square)).contains(text));
		loadMore(square);
		row(square, text);
		row(square, newer.get(0));
	}

	@Test
	public void aHabitsHotPostsAndRankingOpenFromItsHeader() {
		String text = post("跑者癸");
		MainActivity main = signIn("看客子");
		ListView feed = newest(main);
		click(feed, text, R.id.person_title);
		OneAccustomListActivity habit = next(main, OneAccustomListActivity.class);

		// frame1 opens the habit's hot posts and frame2 opens its ranking. The author has signed
		// once today, so the ranking shows 已坚持1天.
		view(habit, R.id.frame1).performClick();
		HotRecommendActivity hot = next(habit, HotRecommendActivity.class);
		assertTrue(texts(row(view(hot, R.id.detail_list), text)).contains("跑者癸"));

		view(habit, R.id.frame2).performClick();
		SortingActivity sorting = next(habit, SortingActivity.class);
		List<String> rank = texts(row(view(sorting, R.id.detail_list), "跑者癸"));
		assertTrue(rank.toString(), rank.contains("已坚持1天"));
	}

	@Test
	public void aReplyToACommentNamesItsTargetAndAnEmptyOneIsNotSent() {
		String text = post("跑者丑");
		ListView feed = newest(signIn("评者寅"));
		click(feed, text, R.id.layout_pinglun);
		comment("第一条");
		rowShows(feed, text, "评者寅:", "第一条");

		MainActivity main = signIn("评者卯");
		ListView list = newest(main);
		// The comments sit in a list nested inside the post's row; tapping one of them starts a
		// reply to its author.
		ListView replies = find(row(list, text), R.id.accuston_reply);
		clickRow(replies, "第一条");
		PopupWindow box = shadowOf(app()).getLatestPopupWindow();
		// A reply's hint names the commenter being answered.
		assertEquals("回复 评者寅", ((EditText) find(box.getContentView(), R.id.popwindow_input)).getHint().toString());
		// An empty reply is not sent, and the box stays open.
		comment("");
		assertTrue(box.isShowing());
		comment("谢谢");
		rowShows(list, text, "评者卯", "评者寅:", "谢谢");
		tab(main, R.id.btn_newest_text);
		List<String> again = rowShows(list, text, "评者卯", "评者寅:", "谢谢");
		// Two comments now, the first one and the reply.
		assertTrue(again.toString(), texts(find(row(list, text), R.id.person_pinglun)).contains("2"));
	}

	@Test
	public void onesOwnEntriesOfferNoFollow() {
		String text = post("跑者辰");
		// Opened without a new sign-in, so the reader here is the author of the post.
		MainActivity main = open(MainActivity.class, new Intent());
		ListView feed = newest(main);
		click(feed, text, R.id.layout_dianzan);
		waitFor("the heart filled", () -> heart(feed, text) == R.drawable.ic_liked);

		click(feed, text, R.id.zan_container);
		ListView praisers = view(next(main, PraiseListActivity.class), R.id.praise_content);
		// The author's own row in the praise list has no follow button.
		assertEquals(View.GONE, find(row(praisers, "跑者辰"), R.id.praise_focus).getVisibility());

		click(feed, text, R.id.person_header_view);
		PersonalHomePageActivity home = next(main, PersonalHomePageActivity.class);
		// Waits until the author's home page shows one habit, then checks that it offers no follow
		// button either.
		waitFor("the home page", () -> "1".equals(((TextView) view(home, R.id.contacts_xiguan)).getText().toString()));
		assertEquals(View.GONE, view(home, R.id.homepage_btn_guanzhu).getVisibility());
	}
}
