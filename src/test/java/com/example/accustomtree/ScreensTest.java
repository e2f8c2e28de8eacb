/*
 * Opens the remaining screens and checks them through toasts, view visibility, and a Canvas whose
 * drawText records each text with its position. The main tabs must switch the ViewPager to the
 * page of the same title. ReportActivity must toast and finish with RESULT_OK. Imagedialog's long
 * press must report success only when it wrote a file into the xiguanshu folder of external
 * storage. chart, tapFirstPoint and bubble share one geometry: a 765 by 425 px MyChartView whose
 * first point lies at 50,375 and whose bubble is the last text it draws.
 */
package com.example.accustomtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.example.accustomtree.accustom.activity.ReportActivity;
import com.example.accustomtree.accustom.activity.SearchActivity;
import com.example.accustomtree.view.Imagedialog;
import com.example.accustomtree.view.MyChartView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The screens no job test opens, each started as its caller starts it. */
public class ScreensTest extends JobTest {

	@Test
	public void mainTabsAndTheRemainingScreensShow() {
		MainActivity main = signIn("小屏");
		// Tab titles come back in layout order, so a title's index is also its page number.
		List<String> titles = texts(view(main, R.id.tabs));
		assertEquals(Arrays.asList("习惯", "发现", "我的"), titles);
		ViewPager pager = view(main, R.id.pager);
		for (View tab : view(main, R.id.tabs).getTouchables()) {
			tab.performClick();
			settle();
			int page = titles.indexOf(((TextView) tab).getText().toString());
			assertEquals(page, pager.getCurrentItem());
			// The page's fragment view must be shown, not just selected in the pager.
			assertTrue(((FragmentPagerAdapter) pager.getAdapter()).getItem(page).getView().isShown());
		}

		ReportActivity report = open(ReportActivity.class, new Intent());
		assertShown(report);
		report.findViewById(R.id.right_text).performClick();
		assertEquals("已提交处理", ShadowToast.getTextOfLatestToast());
		// The result code is checked on the shadow because finishing with a result sets it there.
		assertEquals(Activity.RESULT_OK, shadowOf(report).getResultCode());

		assertShown(open(SearchActivity.class, new Intent()));
	}

	@Test
	public void theImageDialogSaysSavedOnlyWhenThePictureIsWritten() throws Exception {
		Activity at = Robolectric.buildActivity(Activity.class).setup().get();
		File folder = new File(Environment.getExternalStorageDirectory(), "xiguanshu");
		// Prefix of the success toast is followed by the saved file's path, which substring(6)
		// cuts out after the six prefix characters.
		String saved = save(new Imagedialog(at, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
		assertTrue(saved, saved.startsWith("保存图片成功") && new File(saved.substring(6)).isFile());
		// Counted after the successful save, so a failed save that still wrote a file would change
		// the count.
		int files = folder.list().length;
		// opened by address: it holds no picture of its own to write
		assertEquals("保存图片失败", save(new Imagedialog(at, "http://127.0.0.1/none.png")));
		assertEquals(files, folder.list().length);
		// storage that can't be written: a file where the folder goes
		for (File f : folder.listFiles()) {
			f.delete();
		}
		folder.delete();
		folder.createNewFile();
		assertEquals("保存图片失败", save(new Imagedialog(at, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))));
		// Removes that file, so later runs find no obstruction where the folder goes.
		folder.delete();
	}

	/** Long-presses the dialog's picture; what the toast then says. */
	private static String save(Imagedialog dialog) {
		// The toast is read at once, so the save must toast within the long-click itself.
		ShadowDialog.getLatestDialog().findViewById(R.id.img).performLongClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void theChartsBubbleShowsTheTimeOfThePointItStandsOn() {
		Activity at = Robolectric.buildActivity(Activity.class).setup().get();
		// The bubble of a freshly set chart, which stands on the last point.
		String last = bubble(chart(at, "00:00", "07:10", "23:30"));
		MyChartView chart = chart(at, "00:00", "07:10", "23:30");
		// Drawn once before the tap, as the reference chart was.
		bubble(chart);
		tapFirstPoint(chart);
		// The tap 5 px from the first point selects it, and the bubble shows that point's time at
		// 36,355.
		assertEquals("00:00 at 36,355", bubble(chart));
		// a layout pass takes it back to the last point, with that point's time
		chart.layout(0, 0, 765, 425);
		assertEquals(last, bubble(chart));
		// so do new data
		tapFirstPoint(chart);
		chart.setTime(Arrays.asList("06:00", "08:00"));
		// After new data, the bubble must match a fresh chart built with the same two times.
		assertEquals(bubble(chart(at, "06:00", "08:00")), bubble(chart));
	}

	/** A chart 765 by 425 px: columns 100 px apart from x 50, rows 40 px apart from y 15. */
	private static MyChartView chart(Activity at, String... times) {
		MyChartView chart = new MyChartView(at);
		chart.initParams(0, 0, 765, 425);
		chart.setTime(Arrays.asList(times));
		return chart;
	}

	/** The first point, 00:00, is at 50,375. */
	private static void tapFirstPoint(MyChartView chart) {
		// obtain takes downTime, eventTime, action, x, y and metaState, so the tap lands 5 px
		// right of and below the first point.
		chart.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 55, 380, 0));
	}

	/** The chart's bubble: the last text it draws, and where. */
	private static String bubble(MyChartView chart) {
		List<String> drawn = new ArrayList<String>();
		chart.draw(new Canvas(Bitmap.createBitmap(765, 425, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.add(text + " at " + (int) x + "," + (int) y);
			}
		});
		// Throws if the chart drew no text at all.
		return drawn.get(drawn.size() - 1);
	}

	private static void assertShown(Activity screen) {
		// isShown needs the window attached and every ancestor visible.
		assertTrue(screen.getClass().getSimpleName(), screen.getWindow().getDecorView().isShown());
	}
}
