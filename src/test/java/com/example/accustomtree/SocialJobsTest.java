/*
 * End-to-end Robolectric scenarios for following, fan and follow lists, chat, the message centre,
 * notices and sharing, each built from several users. Users are signed in and out through the UI
 * one after another, so a follow or post made by one user is what the next one signed in sees. The
 * private helpers at the bottom chain screens with next or nextController and poll with waitFor on
 * Callable conditions such as rows and shows. Names and post texts come from unique, so runs do
 * not collide. Some tests destroy a screen while a request is still pending and then settle,
 * passing only if nothing throws.
 */
package com.example.accustomtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.example.accustomtree.accustom.activity.AccustomDetailActivity;
import com.example.accustomtree.accustom.activity.AddFriendsActivity;
import com.example.accustomtree.accustom.activity.AddHabitactivity;
import com.example.accustomtree.accustom.activity.FirstAddSettingActivity;
import com.example.accustomtree.accustom.activity.FriendListActivity;
import com.example.accustomtree.accustom.activity.HistoryDetailActivity;
import com.example.accustomtree.accustom.activity.HomepageActivity;
import com.example.accustomtree.accustom.activity.HomepageActivitys;
import com.example.accustomtree.accustom.activity.HuanXinChatActivity;
import com.example.accustomtree.accustom.activity.LoginActivity;
import com.example.accustomtree.accustom.activity.MessageCenterActivity;
import com.example.accustomtree.accustom.activity.OneAccustomListActivity;
import com.example.accustomtree.accustom.activity.PersonalHomePageActivity;
import com.example.accustomtree.accustom.activity.RecordActivity;
import com.example.accustomtree.accustom.activity.SettingsActivity;
import com.example.accustomtree.accustom.activity.ShareActivity;
import com.example.accustomtree.bean.FriendBean;
import com.example.accustomtree.fragment.Homepage_Guanzhu;
import com.example.accustomtree.fragment.Homepage_Guanzhus;
import com.example.accustomtree.fragment.Homepage_fans;
import com.example.accustomtree.utils.SmileUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SocialJobsTest extends JobTest {

	@Test
	public void addFriendFindsAUserByNameAndTheFriendListOpensTheChat() {
		// The friend must exist as a registered user before the searcher signs in, so it is signed
		// in once and signed out straight away.
		String friend = unique("乙");
		signOut(signIn(friend));
		MainActivity main = signIn(unique("甲"));
		shadowOf(main).clickMenuItem(R.id.action_message);
		MessageCenterActivity centre = next(main, MessageCenterActivity.class);
		rightText(centre).performClick();
		// The controller is kept so the friend list can be paused while AddFriendsActivity is on
		// top and resumed afterwards, following the normal lifecycle.
		final ActivityController<FriendListActivity> friends = nextController(centre, FriendListActivity.class);
		final ListView list = view(friends.get(), R.id.friend_list);
		// A freshly signed-in user follows no one, so once the adapter is set it must be empty.
		waitFor("the friend list", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null;
			}
		});
		assertEquals(0, list.getAdapter().getCount());

		rightText(friends.get()).performClick();
		friends.pause();
		AddFriendsActivity add = next(friends.get(), AddFriendsActivity.class);
		final ListView found = view(add, R.id.friend_list);
		// Before any search the screen shows recommendations with the add_head header visible. At
		// least one row exists because other users were registered earlier.
		waitFor("recommended users", rows(found, 1));
		assertTrue(view(add, R.id.add_head).isShown());
		((EditText) view(add, R.id.search_edittext)).setText(friend);
		// Typing the name replaces the recommendations with exactly one matching row and hides the
		// header.
		waitFor("search result", new Callable<Boolean>() {
			public Boolean call() {
				return !view(add, R.id.add_head).isShown() && found.getAdapter().getCount() == 1 && row(found, friend) != null;
			}
		});
		TextView focus = find(row(found, friend), R.id.praise_focus);
		assertEquals("关注", focus.getText().toString());
		focus.performClick();
		waitForToast("关注成功");
		// The row is looked up again after the follow, so the check reads the row as it is
		// currently bound.
		assertEquals("已关注", ((TextView) find(row(found, friend), R.id.praise_focus)).getText().toString());
		add.finish();

		// Resuming the paused list is what must bring the newly followed user into it.
		friends.resume();
		waitFor("the friend listed", rows(list, 1));
		friends.pause().resume();
		// before the reload's reply the list knows its adapter's count, or its next layout throws
		assertEquals(list.getAdapter().getCount(), list.getCount());
		waitFor("the friend listed again", rows(list, 1));
		View row = row(list, friend);
		// getPositionForView supplies the row's real adapter position to the click listener.
		list.performItemClick(row, list.getPositionForView(row), 0);
		HuanXinChatActivity chat = next(friends.get(), HuanXinChatActivity.class);
		// The chat's left action-bar text is the partner's name.
		assertEquals(friend, leftText(chat).getText().toString());
	}

	@Test
	public void myFansAndFollowsListTheOtherUserAndChangeFromTheirRows() {
		String me = unique("丙");
		MainActivity main = signIn(me);
		// The sharesdk.userId property left after signIn is the account that signInAgain uses to
		// return as this same user.
		String account = System.getProperty("sharesdk.userId");
		signOut(main);
		final String fan = unique("丁");
		MainActivity fanMain = signIn(fan);
		follow(fanMain, me);
		signOut(fanMain);

		// The first user signs in again, so their lists reflect the follow the fan has just made.
		main = signInAgain(account, me);
		final View mine = tab(main, "我的");
		// The fan count reads "1" once the fan's follow is counted.
		waitForText(mine, R.id.contacts_fensi, "1");
		find(mine, R.id.fans).performClick();
		HomepageActivity fans = next(main, HomepageActivity.class);
		final ListView fanList = list(fans, Homepage_fans.class);
		waitFor("the fan listed", rows(fanList, 1));
		// A fan who has not been followed back shows the follow text on the row's button.
		TextView back = find(row(fanList, fan), R.id.praise_focus);
		assertEquals("关注", back.getText().toString());
		back.performClick();
		waitForToast("成功");
		waitFor("followed back", new Callable<Boolean>() {
			public Boolean call() {
				View row = row(fanList, fan);
				// After following back, the row's texts include the unfollow label instead.
				return row != null && texts(row).contains("取消关注");
			}
		});
		fans.finish();

		find(mine, R.id.guanzhu).performClick();
		HomepageActivity follows = next(main, HomepageActivity.class);
		final ListView followList = list(follows, Homepage_Guanzhu.class);
		waitFor("the followed user listed", rows(followList, 1));
		assertEquals(1, followList.getAdapter().getCount());
		// The adapter instance is kept so the wait can tell a reloaded adapter from the old one.
		// Unfollowing from this list must replace it with a new, empty adapter.
		final Object shown = followList.getAdapter();
		find(row(followList, fan), R.id.praise_focus).performClick();
		waitFor("the list reloaded empty", new Callable<Boolean>() {
			public Boolean call() {
				return followList.getAdapter() != shown && followList.getAdapter().getCount() == 0;
			}
		});

		// followed back again, the fans left before it is done
		find(mine, R.id.fans).performClick();
		// The controller lets the screen be torn down while the follow request is pending. settle
		// then delivers the reply to a destroyed activity, and the test passes if that does not
		// throw.
		ActivityController<HomepageActivity> left = nextController(main, HomepageActivity.class);
		ListView leftList = list(left.get(), Homepage_fans.class);
		waitFor("the fan listed again", rows(leftList, 1));
		find(row(leftList, fan), R.id.praise_focus).performClick();
		left.pause().stop().destroy();
		settle();
	}

	@Test
	public void someoneElsesFollowsAndFansShowFromTheirHomePageWithoutButtons() {
		// The chain is: other follows followed, and me follows other, so other has exactly one
		// follow and one fan.
		final String followed = unique("戊");
		signOut(signIn(followed));
		final String other = unique("己");
		MainActivity otherMain = signIn(other);
		follow(otherMain, followed);
		signOut(otherMain);
		final String me = unique("庚");
		MainActivity main = signIn(me);
		follow(main, other);

		AddFriendsActivity add = search(main, other);
		ListView found = view(add, R.id.friend_list);
		// Position 0 is passed because search leaves exactly one row.
		found.performItemClick(row(found, other), 0, 0);
		PersonalHomePageActivity home = next(add, PersonalHomePageActivity.class);
		// Other's fan count on their home page reaches "1" once me's follow is counted.
		waitForText(home.getWindow().getDecorView(), R.id.contacts_fensi, "1");
		view(home, R.id.homepage_guanzhu).performClick();
		ActivityController<HomepageActivitys> follows = nextController(home, HomepageActivitys.class);
		final ListView followList = list(follows.get(), Homepage_Guanzhus.class);
		waitFor("their followed user", rows(followList, 1));
		// On someone else's lists the follow button of each row is hidden.
		assertEquals(View.GONE, find(row(followList, followed), R.id.praise_focus).getVisibility());
		// HomepageActivitys holds both the follow page and the fan page in the same pager, so the
		// fan list is found on this screen too.
		final ListView theirFans = list(follows.get(), Homepage_fans.class);
		waitFor("their fan", shows(theirFans, me));
		// come back to: both lists load again, and till then count only the rows they hold
		follows.pause().resume();
		assertEquals(followList.getAdapter().getCount(), followList.getCount());
		assertEquals(theirFans.getAdapter().getCount(), theirFans.getCount());
		waitFor("their followed user again", shows(followList, followed));
		waitFor("their fan again", shows(theirFans, me));

		view(home, R.id.homepage_fans).performClick();
		HomepageActivitys fans = next(home, HomepageActivitys.class);
		final ListView fanList = list(fans, Homepage_fans.class);
		waitFor("their fan", rows(fanList, 1));
		assertEquals(View.GONE, find(row(fanList, me), R.id.praise_focus).getVisibility());
		fanList.performItemClick(row(fanList, me), 0, 0);
		// The tapped user is passed as the serializable "friend" extra. Its uname is read from the
		// recorded intent without launching the screen.
		assertEquals(me, ((FriendBean.FriendInfo) shadowOf(fans).getNextStartedActivity().getSerializableExtra("friend")).uname);
	}

	@Test
	public void chatSendsATextTheLettersListThePartnerAndAnArrivingMessageShowsAndNotifies() {
		final String friend = unique("辛");
		MainActivity friendMain = signIn(friend);
		// userId, not local_userId, is the chat identity: the sent message is found in the
		// conversation keyed by it, and the incoming message is sent from it.
		String friendCode = app().user.userId;
		signOut(friendMain);
		MainActivity main = signIn(unique("壬"));
		AddFriendsActivity add = search(main, friend);
		ListView found = view(add, R.id.friend_list);
		found.performItemClick(row(found, friend), 0, 0);
		PersonalHomePageActivity home = next(add, PersonalHomePageActivity.class);
		rightText(home).performClick();
		HuanXinChatActivity chat = next(home, HuanXinChatActivity.class);
		assertEquals(friend, leftText(chat).getText().toString());

		EditText input = view(chat, R.id.chat_input);
		input.setText("你好");
		view(chat, R.id.btn_send).performClick();
		ListView messages = view(chat, R.id.chat_list);
		waitFor("the message shown", rows(messages, 1));
		assertTrue(row(messages, "你好") != null);
		// A successful send empties the input.
		assertEquals("", input.getText().toString());
		// The conversation's last message in EMChatManager shows the text went through the chat
		// SDK and not only into the list.
		EMMessage sent = EMChatManager.getInstance().getConversation(friendCode).getLastMessage();
		assertEquals("你好", ((TextMessageBody) sent.getBody()).getMessage());
		chat.finish();
		settle();

		shadowOf(main).clickMenuItem(R.id.action_message);
		MessageCenterActivity centre = next(main, MessageCenterActivity.class);
		// The private-letter page uses letter_list rather than the default notification_list id.
		final ListView letters = list(centre, PrivateLetterFragment.class, R.id.letter_list);
		waitFor("the partner listed", rows(letters, 1));
		View partner = row(letters, friend);
		// The partner row also shows the last message text.
		assertTrue(texts(partner).contains("你好"));
		letters.performItemClick(partner, letters.getPositionForView(partner), 0);
		chat = next(centre, HuanXinChatActivity.class);
		final ListView again = view(chat, R.id.chat_list);
		assertTrue(row(again, "你好") != null);

		// A received text from the partner, addressed to this user, is handed to EMChatManager
		// while their chat is open, to act as an arriving message.
		EMMessage in = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
		in.addBody(new TextMessageBody("在吗"));
		in.setFrom(friendCode);
		in.setReceipt(app().user.userId);
		EMChatManager.getInstance().receive(in);
		waitFor("the arriving message shown", new Callable<Boolean>() {
			public Boolean call() {
				return row(again, "在吗") != null;
			}
		});
		NotificationManager notices = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(notices).getAllNotifications();
		// Even with the chat open, exactly one notification is posted, and it carries the message
		// text.
		assertEquals(1, posted.size());
		assertEquals("在吗", shadowOf(posted.get(0)).getContentText().toString());
	}

	@Test
	public void messageCentreListsThePraiseAndCommentOnMyPostAndOpensThePost() throws Exception {
		String me = unique("癸");
		MainActivity main = signIn(me);
		String account = System.getProperty("sharesdk.userId");
		// A one-byte file is enough as a photo, because the only check is whether the notice row
		// shows an image.
		File photo = new File(app().getFilesDir(), "photo.png");
		Files.write(photo.toPath(), new byte[] { 1 });
		// Me joins two habits and posts in each, the first with the photo. Me's own praise of the
		// text post must add no notice, as the later count of 3 shows.
		main = join(main, "早睡");
		String pictured = post(main, "早睡", photo);
		main = join(main, HABIT);
		final String text = post(main, HABIT, null);
		praise(main, text);
		signOut(main);
		String reader = unique("子");
		main = signIn(reader);
		praise(main, pictured);
		ListView feed = praise(main, text);
		find(row(feed, text), R.id.layout_pinglun).performClick();
		// The comment box is a PopupWindow, reached through the latest popup recorded on the
		// application shadow.
		View box = shadowOf(app()).getLatestPopupWindow().getContentView();
		((EditText) find(box, R.id.popwindow_input)).setText("加油");
		find(box, R.id.reply_submit).performClick();
		waitFor("the comment shown", shows(feed, "加油"));
		signOut(main);

		main = signInAgain(account, me);
		shadowOf(main).clickMenuItem(R.id.action_message);
		MessageCenterActivity centre = next(main, MessageCenterActivity.class);
		final ListView notices = list(centre, NotificationFragment.class);
		waitFor("the notices", rows(notices, 1));
		// The three notices are: the reader's praise of the photo post, plus the praise and the
		// comment on the text post.
		assertEquals(3, notices.getAdapter().getCount());
		// the newest notice, on a post with no photo, shows none on the row of the oldest
		View pictureRow = notices.getAdapter().getView(2, null, notices);
		assertNotNull(((ImageView) find(pictureRow, R.id.notification_img)).getDrawable());
		// Passing pictureRow as the convertView checks that a recycled row drops the image it
		// showed before.
		assertNull(((ImageView) find(notices.getAdapter().getView(0, pictureRow, notices), R.id.notification_img))
				.getDrawable());
		assertTrue(texts(row(notices, reader + "评论了你的心情")).contains("加油"));
		View praised = row(notices, reader + "赞了你的心情");
		// A praise notice has no content text, so its content view is gone.
		assertEquals(View.GONE, find(praised, R.id.notification_content).getVisibility());
		notices.performItemClick(praised, notices.getPositionForView(praised), 0);
		HistoryDetailActivity detail = next(centre, HistoryDetailActivity.class);
		ListView post = view(detail, R.id.detail_list);
		assertTrue(row(post, text) != null);

		// a notice tapped, the centre left before its post comes
		ActivityController<MessageCenterActivity> left = Robolectric.buildActivity(MessageCenterActivity.class,
				new Intent()).setup();
		ListView leftNotices = list(left.get(), NotificationFragment.class);
		waitFor("the notices again", rows(leftNotices, 3));
		// Position and id 1 are passed directly. The tap starts loading the post, and the screen
		// is destroyed before the reply, so settle delivers that reply after destroy.
		leftNotices.performItemClick(row(leftNotices, reader + "赞了你的心情"), 1, 1);
		left.pause().stop().destroy();
		settle();
	}

	@Test
	public void shareFromTheNewHabitSettingsReportsSuccessForWechatAndQq() {
		FirstAddSettingActivity settings = joinSettings(signIn(unique("丑")), HABIT);
		view(settings, R.id.yaoqing_friend).performClick();
		ShareActivity share = next(settings, ShareActivity.class);
		view(share, R.id.share_wechat).performClick();
		waitForToast("SUCCESS");
		// Clearing the first toast makes the second wait see the QQ result and not the leftover
		// Wechat one.
		ShadowToast.reset();
		view(share, R.id.share_tencent).performClick();
		waitForToast("SUCCESS");
	}

	@Test
	public void shareWithoutTheWechatAppReportsTheFailure() {
		FirstAddSettingActivity settings = joinSettings(signIn(unique("卯")), HABIT);
		view(settings, R.id.yaoqing_friend).performClick();
		ShareActivity share = next(settings, ShareActivity.class);
		// The property is set only once ShareActivity is open, and it is cleared in finally so
		// later tests get the default again.
		System.setProperty("sharesdk.clientValid", "false");
		try {
			view(share, R.id.share_wechat).performClick();
			waitForToast("ERROR");
		} finally {
			System.clearProperty("sharesdk.clientValid");
		}
	}

	@Test
	public void addFriendSearchWithNoMatchShowsNoUserAndClearingItBringsBackTheRecommendations() {
		signOut(signIn(unique("辰")));
		String me = unique("巳");
		MainActivity main = signIn(me);
		shadowOf(main).clickMenuItem(R.id.action_plus_friends);
		AddFriendsActivity add = next(main, AddFriendsActivity.class);
		final ListView found = view(add, R.id.friend_list);
		waitFor("recommended users", rows(found, 1));
		EditText search = view(add, R.id.search_edittext);
		// A fresh unique name matches no registered user.
		search.setText(unique("无此人"));
		waitFor("no result", new Callable<Boolean>() {
			public Boolean call() {
				return found.getAdapter().getCount() == 0;
			}
		});
		// settle lets the empty view and the header update after the count reaches zero.
		settle();
		assertTrue(view(add, R.id.empty1).isShown());
		assertFalse(view(add, R.id.add_head).isShown());

		search.setText("");
		waitFor("recommended users again", rows(found, 1));
		assertTrue(view(add, R.id.add_head).isShown());
		// The recommendations never include the signed-in user.
		assertNull(row(found, me));
	}

	@Test
	public void chatSendsNoBlankTextTakesSmileysWholeAndLeavesOtherPartnersMessagesToTheNotification() {
		String friend = unique("午");
		signOut(signIn(friend));
		MainActivity main = signIn(unique("未"));
		AddFriendsActivity add = search(main, friend);
		ListView found = view(add, R.id.friend_list);
		found.performItemClick(row(found, friend), 0, 0);
		PersonalHomePageActivity home = next(add, PersonalHomePageActivity.class);
		rightText(home).performClick();
		HuanXinChatActivity chat = next(home, HuanXinChatActivity.class);
		final ListView messages = view(chat, R.id.chat_list);
		EditText input = view(chat, R.id.chat_input);

		// Whitespace-only text is not sent, so the list stays empty.
		input.setText("   ");
		view(chat, R.id.btn_send).performClick();
		settle();
		assertEquals(0, messages.getAdapter().getCount());

		view(chat, R.id.chat_face).performClick();
		assertTrue(view(chat, R.id.ll_face_container).isShown());
		settle();
		input.setText("好");
		// The cursor is placed after the single character, so the smiley is inserted there.
		input.setSelection(1);
		GridView faces = find(((ViewPager) view(chat, R.id.vPager)).getChildAt(0), R.id.gridview);
		// A null view is enough. Position 0 is the first face and inserts SmileUtils.ee_1 at the
		// cursor.
		faces.performItemClick(null, 0, 0);
		assertEquals("好" + SmileUtils.ee_1, input.getText().toString());
		// Position 20 on this page removes the whole smiley token before the cursor, not one
		// character of it, leaving "好".
		faces.performItemClick(null, 20, 20);
		assertEquals("好", input.getText().toString());

		EMMessage other = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
		other.addBody(new TextMessageBody("别处来的"));
		// The sender is not the open chat's partner, so the message must stay out of this list and
		// appear only in a notification.
		other.setFrom("1someone-else");
		EMChatManager.getInstance().receive(other);
		settle();
		assertEquals(0, messages.getAdapter().getCount());
		NotificationManager notices = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("别处来的", shadowOf(shadowOf(notices).getAllNotifications().get(0)).getContentText().toString());
	}

	// ------------------------------------------------------------------ helpers

	private static final String HABIT = "跑步";

	/** Opens the habit from 添加习惯's list and joins it; returns the settings screen that follows. */
	private static FirstAddSettingActivity joinSettings(MainActivity main, String habit) {
		// The habit list is opened from the main menu, and the habit's row is clicked once it has
		// loaded.
		shadowOf(main).clickMenuItem(R.id.action_plus);
		AddHabitactivity add = next(main, AddHabitactivity.class);
		clickRow((ListView) view(add, R.id.search_list), habit);
		final OneAccustomListActivity page = next(add, OneAccustomListActivity.class);
		// The join bar is shown only after the habit page has loaded, so it is polled for.
		waitFor("the join bar", new Callable<Boolean>() {
			public Boolean call() {
				return view(page, R.id.accustom_injoin).isShown();
			}
		});
		view(page, R.id.accustom_injoin).performClick();
		return next(page, FirstAddSettingActivity.class);
	}

	/** Joins the habit and comes back to the main screen. */
	private static MainActivity join(MainActivity main, String habit) {
		// The settings screen's right action confirms the join. The old main screen is finished
		// before habitsTab provides the one the caller continues with.
		rightText(joinSettings(main, habit)).performClick();
		main.finish();
		return habitsTab();
	}

	/** Signs today in for the joined habit and writes a record, with the photo if any; returns its text. */
	private static String post(MainActivity main, String habit, File photo) {
		clickRow((ListView) view(main, R.id.accustom_list), habit);
		final AccustomDetailActivity detail = next(main, AccustomDetailActivity.class);
		final ViewPager days = view(detail, R.id.header_viewpager);
		// The day pages are built asynchronously, so the wait repeats until one of them carries
		// today's label.
		waitFor("today's page", new Callable<Boolean>() {
			public Boolean call() {
				return today(days) != null;
			}
		});
		find(today(days), R.id.check_img).performClick();
		final RecordActivity record = next(detail, RecordActivity.class);
		String text = unique("晨跑");
		((EditText) view(record, R.id.record_content)).setText(text);
		if (photo != null) {
			view(record, R.id.record_camera).performClick();
			pickFromGallery(record, photo);
		}
		rightText(record).performClick();
		// The record is published once RecordActivity is finishing.
		waitFor("the record published", new Callable<Boolean>() {
			public Boolean call() {
				return record.isFinishing();
			}
		});
		// Closing the detail screen puts the main screen on top again for the caller's next step.
		detail.finish();
		return text;
	}

	/** Praises the post with this text in the discover tab's newest list; returns that list. */
	private static ListView praise(MainActivity main, String text) {
		// Switching to the discover tab and choosing the newest list. The feed is then polled
		// until the post appears.
		tab(main, "发现");
		view(main, R.id.btn_newest_text).performClick();
		ListView feed = view(main, R.id.foundList);
		waitFor("the post in the feed", shows(feed, text));
		// Clicking layout_dianzan on that row is the praise.
		find(row(feed, text), R.id.layout_dianzan).performClick();
		return feed;
	}

	/**
	 * Only the pages the pager has created as children are searched. The result is null until
	 * today's page exists.
	 */
	private static View today(ViewPager days) {
		for (int i = 0; i < days.getChildCount(); i++) {
			if (texts(days.getChildAt(i)).contains("今天")) {
				return days.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * The wait for the row comes first, so the row exists when it is clicked.
	 */
	private static void clickRow(final ListView list, final String text) {
		waitFor("a row " + text, shows(list, text));
		View row = row(list, text);
		int i = list.getPositionForView(row);
		// The real position and item id are both passed, so a listener that reads either one picks
		// the right item.
		list.performItemClick(row, i, list.getItemIdAtPosition(i));
	}

	/**
	 * The condition is checked again on each poll. row fills the list itself, so no layout pass is
	 * needed first.
	 */
	private static Callable<Boolean> shows(final ListView list, final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return row(list, text) != null;
			}
		};
	}

	/**
	 * Shared by every unique call across the tests in this class and never reset.
	 */
	private static int counter;

	/**
	 * The name is followed by five digits of the microsecond clock and a two-digit counter. For
	 * example, "甲" with microseconds ending 04217 and counter 3 gives "甲0421703". The counter
	 * cycles every 100 calls, and the clock part wraps every tenth of a second.
	 */
	private static String unique(String name) {
		return String.format("%s%05d%02d", name, System.nanoTime() / 1000 % 100000, ++counter % 100);
	}

	/** Logs out through the settings screen, back to the sign-in screen. */
	private static LoginActivity signOut(MainActivity main) {
		// The exit click on the settings screen leads to LoginActivity, which next returns.
		shadowOf(main).clickMenuItem(R.id.action_settings);
		SettingsActivity settings = next(main, SettingsActivity.class);
		settings.findViewById(R.id.click_exit).performClick();
		return next(settings, LoginActivity.class);
	}

	/**
	 * Both texts are looked up in the action bar's custom view. Many screens use right_text as
	 * their confirm or open action.
	 */
	private static TextView rightText(Activity a) {
		return find(a.getActionBar().getCustomView(), R.id.right_text);
	}

	private static TextView leftText(Activity a) {
		return find(a.getActionBar().getCustomView(), R.id.left_text);
	}

	/**
	 * A null adapter counts as not ready. The check passes at the given count or any higher one.
	 */
	private static Callable<Boolean> rows(final ListView list, final int atLeast) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() >= atLeast;
			}
		};
	}

	/** The list's row showing the text, or null. */
	private static View row(ListView list, String text) {
		// populateItems makes the shadow create the rows, so getChildAt can see them. Only those
		// child views are searched, so a row not among them returns null.
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** Opens 添加好友 from the main menu and searches the name; its single row is shown. */
	private static AddFriendsActivity search(MainActivity main, final String name) {
		shadowOf(main).clickMenuItem(R.id.action_plus_friends);
		AddFriendsActivity add = next(main, AddFriendsActivity.class);
		final ListView found = view(add, R.id.friend_list);
		// settle lets the recommendation load finish before typing, so its reply cannot replace
		// the search result.
		settle();
		((EditText) view(add, R.id.search_edittext)).setText(name);
		waitFor("search result " + name, new Callable<Boolean>() {
			public Boolean call() {
				// The result must be exactly one row, and that row must show the name.
				return found.getAdapter().getCount() == 1 && row(found, name) != null;
			}
		});
		return add;
	}

	/** Follows the user with this name through 添加好友. */
	private static void follow(MainActivity main, String name) {
		AddFriendsActivity add = search(main, name);
		ListView found = view(add, R.id.friend_list);
		find(row(found, name), R.id.praise_focus).performClick();
		waitForToast("关注成功");
		add.finish();
	}

	/** Signs the registered account in again from the sign-in screen. */
	private static MainActivity signInAgain(String account, String nickname) {
		// Both properties are set before the click, so that login comes back as this account and
		// nickname.
		System.setProperty("sharesdk.userId", account);
		System.setProperty("sharesdk.nickname", nickname);
		LoginActivity login = open(LoginActivity.class, new Intent());
		login.findViewById(R.id.login_wechat).performClick();
		return next(login, MainActivity.class);
	}

	/** Clicks the main screen's tab with this title; returns the page it shows. */
	private static View tab(MainActivity main, String title) {
		// Tabs are found by title among the strip's touchable TextViews. settle lets the pager
		// switch before the current fragment's view is read, and no match throws an
		// AssertionError.
		for (View v : view(main, R.id.tabs).getTouchables()) {
			if (v instanceof TextView && title.equals(((TextView) v).getText().toString())) {
				v.performClick();
				settle();
				ViewPager pager = view(main, R.id.pager);
				return ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
			}
		}
		throw new AssertionError("no tab " + title);
	}

	/** The list of the screen's page shown by that fragment class. */
	private static ListView list(FragmentActivity screen, Class<? extends Fragment> page) {
		// Defaults to notification_list, the id used by the fan, follow and notice pages.
		return list(screen, page, R.id.notification_list);
	}

	private static ListView list(FragmentActivity screen, Class<? extends Fragment> page, int id) {
		ViewPager pager = view(screen, R.id.pager);
		FragmentPagerAdapter pages = (FragmentPagerAdapter) pager.getAdapter();
		for (int i = 0; i < pages.getCount(); i++) {
			// The class must match exactly, so a subclass page is not taken. The first match's
			// view is searched for the id, and no match throws an AssertionError.
			if (pages.getItem(i).getClass() == page) {
				return find(pages.getItem(i).getView(), id);
			}
		}
		throw new AssertionError("no page " + page.getSimpleName());
	}
}
