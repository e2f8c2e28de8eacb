/*
 * Draws a trend chart of "HH:MM" times plotted as points joined by smooth curves, over seven
 * numbered columns and ten grid rows with five time labels. initParams must run before setTime,
 * because setTime places each point using the origin, margins and row and column spacing it
 * stores. onDraw draws the grid and curve and puts a time bubble above the selected point. A tap
 * selects a point and redraws, while setTime and each layout pass reset the selection to the last
 * point.
 */
package com.example.accustomtree.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.example.accustomtree.R;

import java.util.List;

/**
 * <b>功能描述：</b>自定义图表控件<br>
 * 
 */
public class MyChartView extends View {

	private Context mContext;
	/**
	 * Origin offset added to every drawn and plotted x coordinate; startY does the same for y.
	 */
	private int startX;
	/**
	 * 自定义绘图区域的起点Y坐标
	 */
	private int startY;
	/**
	 * 自定义绘图区域的宽度
	 */
	private float width;
	/**
	 * 自定义绘图区域的高度
	 */
	private float height;
	/**
	 * X轴数据量
	 */
	private int X_SIZE = 7;
	/**
	 * Y轴数据量
	 */
	private int Y_SIZE = 10;
	/**
	 * 左边的边距
	 */
	private float marginLeft;
	/**
	 * 右边的边距
	 */
	private float marginRight;
	/**
	 * 下边的边距
	 */
	private float marginBottom;
	/**
	 * 顶部的边距
	 */
	private float marginTop;
	/**
	 * X轴平均分份后，每份的间隔
	 */
	private float averageX;
	/**
	 * Y轴在平均分份后，每份的间隔
	 */
	private float averageY;
	/**
	 * 定位点
	 */
	private Point currentPoint;
	/**
	 * 第一次加载的时候需要绘制数据以进行定位
	 */
	private boolean isFirst = true;
	/**
	 * Labels for the odd rows: row i uses times[i / 2], so rows 1, 3, 5, 7 and 9 use all five.
	 */
	private String[] times = { "24:00", "18:00", "12:00", "06:00", "00:00" };
	/**
	 * Index of the selected point; -1 means none yet, which onDraw turns into the last index.
	 */
	private int currentIndex = -1;
	private List<String> timeLists;
	private Point[] ps;
	public MyChartView(Context context){
		super(context);
		this.mContext=context;
	}
	public MyChartView(Context context,AttributeSet attrs){
		super(context,attrs);
		this.mContext=context;
	}
	
	public MyChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext=context;
	}
	

	/**
	 * 初始化数据参数，例如坐标的起点
	 * 
	 * @param startX
	 * @param startY
	 */
	public void initParams(int startX, int startY, float parentWidth,
			float parentHeight) {
		this.startX = startX;
		this.startY = startY;
		// The view's own size, zero before the first layout pass; onDraw uses it for line ends and
		// label positions, while the spacing below comes from the parent size arguments.
		this.width = getWidth();
		this.height = getHeight();
		marginLeft = dip2px(mContext, 50);
		marginRight = dip2px(mContext, 15);
		marginBottom = dip2px(mContext, 10);
		marginTop = dip2px(mContext, 15);

		// With a 1000 px parent and margins of 150 and 45 px, each column is 805 / 7 = 115 px
		// wide.
		averageX = (parentWidth - marginRight - marginLeft) / X_SIZE;
		averageY = (parentHeight - marginBottom - marginTop) / Y_SIZE;
	}
	public void setTime(List<String> timeLists){
		// ps is replaced on every call and holds one point per list entry; the next draw moves the
		// marker and its time to the new last point.
		initPs(timeLists.size());
		this.timeLists=timeLists;
		isFirst = true;
		currentIndex = -1;
		float parentHeight=8*averageY;
		int[]times=parseTime(timeLists);
		int H=24*60;
		for (int i = 0; i < timeLists.size(); i++) {
			int sleep=times[i];
			// Maps minutes since midnight onto eight rows, later times higher: with averageY 100,
			// parentHeight is 800 and "06:00" (360 minutes) gives 800 - 200 + 100 = 700; 00:00
			// sits at row 9 and 24:00 at row 1.
			int y=(int) (parentHeight-sleep*parentHeight/H+averageY);
			Log.d("MyCharView/MINGDONG",y+"---"+sleep+"---"+H);
			Point p = new Point((int) (startX + marginLeft + i * averageX),
					(int) (startY + marginTop + y));
			ps[i]=p;
		}
	}
	private void initPs(int size) {
		ps = new Point[size];
	}
	/**
	 * 画趋势图
	 * 
	 * @param canvas
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint paint = new Paint();
		paint.setColor(getResources().getColor(R.color.text_gray_color));
		paint.setAntiAlias(true);
		paint.setStrokeWidth(2);
		paint.setTextSize(sp2px(mContext, 10));
		for (int i = 0; i < X_SIZE; i++) {// 周一到周日
			canvas.drawText((i + 1) + "", marginLeft + startX + i * averageX,
					startY + height - marginBottom, paint);
		}
		for (int i = 0; i < Y_SIZE; i++) {// 24:00 到0:00（次日）
			if (i != 0) {// i==0过滤掉，不需要画取线
				paint.setColor(getResources().getColor(R.color.line_gray));
				paint.setStrokeWidth(1);
				canvas.drawLine(marginLeft + startX, marginTop + startY + i
						* averageY, startX + width - marginRight, marginTop
						+ startY + i * averageY, paint);
			}
			if (i % 2 != 0) {// 只在奇数时描述时间
				paint.setColor(getResources().getColor(R.color.text_gray_color));
				paint.setStrokeWidth(2);
				// Label baselines step by a tenth of the height left after the bottom margin and
				// the text size, not by averageY.
				canvas.drawText(times[i / 2], marginLeft / 3, marginTop
						+ startY + i
						* (height - marginBottom - sp2px(mContext, 10)) / 10,
						paint);
			}
		}
		if (ps != null && ps.length > 0) {
			// Until a point is tapped after new data or a layout pass, the last point is selected.
			if(currentIndex==-1){
				currentIndex=ps.length-1;//turn to the last position
			}
			// ps and timeLists get the same length in setTime, so this bound holds for both.
			if(currentIndex<timeLists.size()){
				drawscrollline(ps, canvas, paint,timeLists.get(currentIndex));
			}
			
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Makes the next draw move the marker and its time back to the last point.
		isFirst = true;
		currentIndex = -1;
	}

	/**
	 * 画点与点之间的曲线
	 * 
	 * @param ps
	 * @param canvas
	 * @param paint
	 * @param time
	 */
	private void drawscrollline(Point[] ps, Canvas canvas, Paint paint,String time) {
		paint.setColor(getResources().getColor(R.color.theme_color));
		paint.setStyle(Paint.Style.STROKE);// 空心
		paint.setStrokeWidth(2);// 线条粗心
		Point startp = new Point();
		Point endp = new Point();
		for (int i = 0; i < ps.length-1; i++) {
			 startp = ps[i];
			 endp=ps[i+1];
			// 开始画线
			int wt = (startp.x + endp.x) / 2;
			Point p3 = new Point();
			Point p4 = new Point();
			p3.y = startp.y;
			p3.x = wt;
			p4.y = endp.y;
			p4.x = wt;

			Path path = new Path();
			path.moveTo(startp.x, startp.y);
			path.cubicTo(p3.x, p3.y, p4.x, p4.y, endp.x, endp.y);
			canvas.drawPath(path, paint);
			canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.white_1),
					startp.x -  dip2px(mContext, 3), startp.y
							- dip2px(mContext, 6), paint);
		}
		startp = ps[ps.length-1];
		// Only the first draw after a reset moves currentPoint to the last point; otherwise it
		// changes only through clickPoint.
		if (isFirst) {//初始化定位点为最后一个点
			currentPoint = startp;
			isFirst = false;
		}
		canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.white_1),
				startp.x -  dip2px(mContext, 3), startp.y
						- dip2px(mContext, 6), paint);
		drawChartTime(canvas,time,paint);
	}
	/**
	 * @param canvas
	 * @param time
	 * @param paint
	 */
	private void drawChartTime(Canvas canvas,String time,Paint paint) {
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.chart_check_time);
		// The bubble is decoded and scaled to 35 by 35 dp on each draw and placed 17 dp left of
		// and 40 dp above currentPoint, with the time in white inside it.
		bitmap = Bitmap.createScaledBitmap(bitmap,
				dip2px(mContext, 35), dip2px(mContext, 35), true);

		canvas.drawBitmap(bitmap, currentPoint.x - dip2px(mContext, 17),
				currentPoint.y - dip2px(mContext, 40),
				paint);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);// 空心
		paint.setStrokeWidth(0);
		canvas.drawText(time, currentPoint.x - dip2px(mContext, 14), currentPoint.y - dip2px(mContext, 20),
				paint);
	}
	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel for positive values: 50 dp at density 2.75 is
		// 137.5, giving 138.
		return (int) (dpValue * scale + 0.5f);
	}
	private int [] parseTime(List<String> timeLists){
		int [] times=new int [timeLists.size()];
		for (int i = 0; i < timeLists.size(); i++) {
			String data=timeLists.get(i);
			String[]timeh=data.split(":");
			// Converts "HH:MM" to minutes, e.g. "07:30" gives 450; an entry without a colon makes
			// timeh[1] throw out of setTime.
			int time=parseString(timeh[0].trim())*60+parseString(timeh[1].trim());
			times[i]=time;
		}
		return times;
	}
	
	private int parseString(String data){
		int result=0;
		try {
			// Any part that fails to parse counts as 0, so "ab:15" gives 15 minutes.
			result=Integer.parseInt(data);
		} catch (Exception e) {
		}catch(Throwable e){}
		return result;
	}
	public static int sp2px(Context context, float spValue) {
		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (spValue * fontScale + 0.5f);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			int x = (int) event.getX();
			int y = (int) event.getY();
			Point p = new Point(x, y);
			try {
				// Only a press is tested for a hit, and any exception from the hit test is
				// dropped.
				clickPoint(p);
			} catch (Exception e) {
			}
			break;
		}
		return super.onTouchEvent(event);
	}
	/**
	 * 通过XY坐标来定位点击的是哪一个
	 * 
	 * @param p
	 */
	private void clickPoint(Point p) {
		if (ps != null) {
			for (int i = 0; i < ps.length; i++) {
				Point p1 = ps[i];
				// The hit box is a 40 dp square reaching right and down from the point, not
				// centred on it: at density 2 a point at (300, 500) takes touches from x 300–380
				// and y 500–580. The loop doesn't stop, so where boxes overlap the later point
				// wins.
				if (p1.x <= p.x
						&& p.x <= p1.x + dip2px(mContext, 40)) {
					if (p1.y <= p.y
							&& p.y <= p1.y + dip2px(mContext, 40)) {
						currentPoint = ps[i];
						currentIndex=i;
						invalidate();
					}
				}
			}
		}
	}
}
