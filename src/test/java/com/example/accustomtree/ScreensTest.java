package com.example.accustomtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.example.accustomtree.accustom.activity.ReportActivity;
import com.example.accustomtree.accustom.activity.SearchActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The screens no job test opens, each started as its caller starts it. */
public class ScreensTest extends JobTest {

	@Test
	public void mainTabsAndTheRemainingScreensShow() {
		MainActivity main = signIn("小屏");
		List<String> titles = texts(view(main, R.id.tabs));
		assertEquals(Arrays.asList("习惯", "发现", "我的"), titles);
		ViewPager pager = view(main, R.id.pager);
		for (View tab : view(main, R.id.tabs).getTouchables()) {
			tab.performClick();
			settle();
			int page = titles.indexOf(((TextView) tab).getText().toString());
			assertEquals(page, pager.getCurrentItem());
			assertTrue(((FragmentPagerAdapter) pager.getAdapter()).getItem(page).getView().isShown());
		}

		ReportActivity report = open(ReportActivity.class, new Intent());
		assertShown(report);
		report.findViewById(R.id.right_text).performClick();
		assertEquals("已提交处理", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(report).getResultCode());

		assertShown(open(SearchActivity.class, new Intent()));
	}

	private static void assertShown(Activity screen) {
		assertTrue(screen.getClass().getSimpleName(), screen.getWindow().getDecorView().isShown());
	}
}
