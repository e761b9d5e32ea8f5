/*
 * Draws three line charts, for today, yesterday and the day before, each in its own tab of a
 * TabHost. onCreateView builds the tabs and then does one of three things: it leaves a load that
 * is still running to fill them, starts a background load, or reposts success to rebuild the
 * charts from the renderer and dataset held. The background DisplayDetailHandler computes the
 * three date strings and calls initChatView, which styles the shared renderer and asks
 * ConSQL.GetExtValueArray to fill dataset. DisplayChartHandler then turns dataset entries 0, 1 and
 * 2 into GraphicalViews and adds them to the tabs in reverse order. proDialog doubles as the flag
 * for a load in progress and is cleared only when the result is handled.
 */
package com.landevel.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.landevel.utility.AppUtility;
import com.landevel.utility.ConSQL;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class FragmentCurveChart extends Fragment {
	private TabHost tabHost;
	private LinearLayout lay_01;
	private LinearLayout lay_02;
	private LinearLayout lay_03;
	XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer(); // -----创建
																		// 数据
																		// 渲染
																		// 对象
	ArrayList<XYMultipleSeriesDataset> dataset = new ArrayList<XYMultipleSeriesDataset>(); // --------------------保存
																							// 多个
																							// 数据
																							// 序列
	Context context;
	private ProgressDialog proDialog = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = ShowExtDetail.context;
		View view = LayoutInflater.from(context).inflate(R.layout.lay_curvechart, null);
		this.tabHost = (TabHost) view.findViewById(R.id.tabhost_chart);

		this.lay_01 = (LinearLayout) view.findViewById(R.id.lay_01);

		this.lay_02 = (LinearLayout) view.findViewById(R.id.lay_02);
		this.lay_03 = (LinearLayout) view.findViewById(R.id.lay_03);
		this.tabHost.setup(); // 初始化TabHost
		// --------------------将三个TabSpec添加到TabHost中----------------------------
		this.tabHost.addTab(this.tabHost.newTabSpec("tab1").setIndicator("前天")
				.setContent(R.id.lay_01)); // 添加选项卡1
		this.tabHost.addTab(this.tabHost.newTabSpec("tab2").setIndicator("昨天")
				.setContent(R.id.lay_02)); // 添加选项卡2
		this.tabHost.addTab(this.tabHost.newTabSpec("tab3").setIndicator("今天")
				.setContent(R.id.lay_03)); // 添加选项卡3

		TabWidget tabWidget = tabHost.getTabWidget();
		// Each tab indicator is expected to contain an android.R.id.title TextView, whose text
		// size is enlarged here.
		for (int z = 0; z < tabWidget.getChildCount() ; z++) {
			TextView txTab = (TextView) tabWidget.getChildAt(z).findViewById(
					android.R.id.title); // 获取控件id android.R.id.title
			txTab.setTextSize(18);
			
		}
		// Tab index 2 is the 今天 tab, so today's chart is shown first.
		tabHost.setCurrentTab(2);
		if (proDialog != null) {
			// A load is still running (its dialog is set until its result is handled): that result
			// fills this view's tabs.
		} else if (renderer == null || dataset.isEmpty()) {
			proDialog = ProgressDialog.show(context, null, "正在加载图表...", true, true);
			proDialog.setCanceledOnTouchOutside(false);
			new Thread(new DisplayDetailHandler()).start();
		}else{
			 
			// Reposting a success result makes the handler build new chart views from the cached
			// dataset for this new layout.
			Message msg = new Message();
        	AppUtility.Result result = new AppUtility.Result();
        	result.resultCode = 1;
        	msg.obj = result;
        	DisplayChartHandler.sendMessage(msg);
		}

		return view;

	}

	/**
	 * This runs on the worker thread and adds seven series renderers to the shared renderer on
	 * every call. achartengine pairs series renderers with dataset series by index, so the order
	 * of r to r7 fixes each series' colour. The method returns whatever result GetExtValueArray
	 * gives, and the handler draws only when its code is 1.
	 */
	public AppUtility.Result initChatView(XYMultipleSeriesRenderer renderer,
			String[] date, ArrayList<XYMultipleSeriesDataset> dataset) {
		renderer.setAxisTitleTextSize(20); // 设置小四个坐标轴的名称的大小
		renderer.setChartTitleTextSize(22); // 设置图表的名称字号
		renderer.setLabelsTextSize(20); // 设置数字字号
		renderer.setLegendTextSize(20); // 设置注释字号
		renderer.setPointSize(3f); // 设置线的交点的大小
		renderer.setMargins(new int[] { 30, 50, 30, 10 });// 设置边边距
		/* ------------创建一个XYSeriesRenderer 的实例，并设置种种属 性------------------------ */
		XYSeriesRenderer r = new XYSeriesRenderer();

		r.setFillPoints(true);
		r.setColor(Color.YELLOW); // ------------------------设置字体颜色'黄色
		r.setPointStyle(PointStyle.CIRCLE);
		r.setDisplayChartValues(false); // 设置是否 显示提示数字信息
		r.setLineWidth(2);
		renderer.addSeriesRenderer(r); // -----------------将刚才创建 的XYSeriesRenderer
										// 对象添加进来
		XYSeriesRenderer r2 = new XYSeriesRenderer();
		r2.setColor(Color.GREEN); // --------------------------------设置字体颜色'
									// 绿色
		r2.setPointStyle(PointStyle.CIRCLE);
		r2.setFillPoints(true);
		r2.setDisplayChartValues(false); // 设置是否 显示提示数字信息
		r2.setLineWidth(2);

		renderer.addSeriesRenderer(r2);
		/* 实例化一个XYSeriesRenderer */
		XYSeriesRenderer r3 = new XYSeriesRenderer();
		r3.setColor(Color.rgb(255, 0, 0)); // ------------------------------- 设置字体
											// 颜色 红色

		renderer.addSeriesRenderer(r3);
		/* 实例化一个XYSeriesRenderer */

		XYSeriesRenderer r4 = new XYSeriesRenderer();
		r4.setColor(Color.CYAN); // 设置字体 颜色
		renderer.addSeriesRenderer(r4); // 将刚才创建 的XYSeriesRenderer 对象添加进来

		XYSeriesRenderer r5 = new XYSeriesRenderer();
		r5.setColor(Color.GREEN);
		renderer.addSeriesRenderer(r5);

		XYSeriesRenderer r6 = new XYSeriesRenderer();
		r6.setColor(Color.BLUE);
		renderer.addSeriesRenderer(r6);

		XYSeriesRenderer r7 = new XYSeriesRenderer();
		r7.setColor(Color.rgb(255, 255, 0));
		renderer.addSeriesRenderer(r7);
		/* ---------设置各 个属性的值--------*/
		// 曲线的标题
		renderer.setChartTitle(ShowExtDetail.element.getClientDTUName() + "-"
				+ ShowExtDetail.element.getExtIndex() + "号分机");
		// 横坐标的标题
		renderer.setXTitle("小时(0点~24点)");
		// 纵坐标的标题
		renderer.setYTitle("温度/溶氧");
		// The X axis spans the 24 hours of a day and the Y axis spans 0 to 35; the zoom and pan
		// arrays below are xmin, xmax, ymin, ymax, so the Y range can extend to 40.
		renderer.setXAxisMin(0); // X坐标轴最小值为0
		renderer.setXAxisMax(24); // X坐标轴最大值为24
		renderer.setYAxisMin(0);
		renderer.setYAxisMax(35);
		renderer.setAxesColor(Color.LTGRAY); // 设坐标轴颜色 setAxesColor
		renderer.setLabelsColor(Color.LTGRAY);
		renderer.setBackgroundColor(Color.BLACK); // 设置背景颜 色
		renderer.setApplyBackgroundColor(true); // 设置启用背景
		// These are label counts along each axis, not axis limits.
		renderer.setXLabels(12); // 设置x坐标有个显示多少个提示的标签
		renderer.setYLabels(10);
		renderer.setShowGrid(true); // 设置显示网格
		renderer.setXLabelsAlign(Paint.Align.CENTER); // 标签设置居中对齐
		renderer.setYLabelsAlign(Paint.Align.RIGHT);

		/* -------用来设置是否有放大缩小的功能---------- */
		renderer.setZoomButtonsVisible(true);
		renderer.setZoomEnabled(true, true); // 设置 x / y都有放大缩小设置
		/* -----------设置放大缩小的限制************* */
		renderer.setZoomLimits(new double[] { 0, 24, 0, 40 });
		renderer.setPanLimits(new double[] { 0, 24, 0, 40 });

		ConSQL conSql = new ConSQL();
		// The same renderer instance styles all three daily charts, so any change here applies to
		// every tab.
		return conSql.GetExtValueArray(
				ShowExtDetail.element.getClientDTUId(),
				ShowExtDetail.element.getExtIndex(), date, dataset,
				ShowExtDetail.paraArray);

	}

	public static String getDateTime(Date time) {

		return dateToString(time);
	}

	public static String getDate(Date time) {

		// The first 10 characters of "yyyy-MM-dd HH:mm:ss" are the yyyy-MM-dd date part.
		return dateToString(time).substring(0, 10);
	}

	public static String dateToString(Date time) {

		// A new SimpleDateFormat is made on each call because the class is not thread-safe and is
		// used from the worker thread.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		return formatter.format(time);
	}

	class DisplayDetailHandler implements Runnable {
		@Override
		public void run() {
			/*
			 * 依次取今天、昨天、前天的日期
			 */
			String[] date = new String[3];
			// The dates are filled in the order today, yesterday and day before, each one day
			// earlier than the last through Calendar.add.
			Calendar myCal = Calendar.getInstance();
			date[0] = getDate(myCal.getTime());
			myCal.add(Calendar.DATE, -1);
			date[1] = getDate(myCal.getTime());
			myCal.add(Calendar.DATE, -1);
			date[2] = getDate(myCal.getTime());
			AppUtility.Result result = initChatView(renderer, date, dataset);
			Message msg = new Message();
			msg.obj = result;
			DisplayChartHandler.sendMessage(msg);
		}

	};

	Handler DisplayChartHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			AppUtility.Result res = (AppUtility.Result) msg.obj;
			if (res.resultCode == 1) {
				// This needs at least three dataset entries; each entry gets its own
				// GraphicalView, all sharing one renderer.
				GraphicalView[] gView = new GraphicalView[3];
				for (int i = 0; i < 3; i++) {
					gView[i] = ChartFactory.getLineChartView(context,
							dataset.get(i), renderer);
					gView[i].setBackgroundColor(Color.BLACK);
				}
				// Entry 2 (day before) goes to tab 前天 and entry 0 (today) goes to tab 今天, matching
				// the order of the date array.
				lay_01.addView(gView[2]);
				lay_02.addView(gView[1]);
				lay_03.addView(gView[0]);
			} else {
				AppUtility.ShowMessage(context, res.resultMsg,
						R.drawable.icon_alert);
			}
			// Nulling proDialog marks the load as finished, so a rebuilt view will reuse the data
			// or reload instead of waiting.
			if (proDialog != null) {
				proDialog.dismiss();
				proDialog = null;
			}

		};
	};
}
