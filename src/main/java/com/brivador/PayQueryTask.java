/*
 * Polls a server for an order's outcome while a modal progress dialog is shown. The constructor
 * reads queryFlag, queryTimes and queryTimeout from the query string and fills the request map.
 * startQuery shows the dialog and sends the first HTTP request. Replies reach resultHandler and
 * are turned into a code; handleResult then either notifies the listener and closes the dialog, or
 * schedules another request ten seconds later through timerHandler. timerHandler also refreshes
 * the countdown each second and uses the creating thread's looper, so the task must be built on a
 * thread that has one.
 */
package com.brivador;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.Window;
import android.widget.TextView;

import java.util.Map;

/**
 * 订单查询的辅助类
 */
public class PayQueryTask {
	private static final String TAG = PayQueryTask.class.getSimpleName();

	/** 查询重试次数 **/
	private int queryTimes = 0;
	/** 查询超时时间，单位秒 **/
	private int queryTimeout = 0;

	/**
	 * Minimum countdown length in seconds. The constructor raises it to queryTimeout when that is
	 * larger.
	 */
	int waitTime = 50;

	/** 查询结果处理标志 **/
	private int queryFlag = 0;

	private ProgressDialog progressDialog;
	TextView messageView;
	Context context;
	QueryListener listener;
	RequestParams requestParams = new RequestParams();

	private int retryCount = 0;
	int progressTime = 0;
	/**
	 * 开始查询的时间
	 */
	long startTime = 0;
	/**
	 * 最近一次未查到结果时更新为当前时间点
	 */
	long lastTime = 0;
	/**
	 * 查询参数串
	 * */
	String queryUrl;
	private int wcmd = 0;
	private int chnid = 0;

	/**
	 * 构造方法
	 * */
	public PayQueryTask(Context context, QueryListener queryListener, String queryUrlString, String schedule, String paypoint,
			String paytype, String reason, String aliRetStr, String uuid, String uptype, String orderid, String... revs) {
		Logger.logCaller();
		wcmd = 65;
		chnid = 0;
		this.queryUrl = queryUrlString;
		this.listener = queryListener;
		this.context = context;
		this.messageView = new TextView(this.context);

		// Values are taken from text of the form key="value"& in the URL, so queryTimes="3"& gives
		// 3. Absent or malformed values become 0.
		this.queryFlag = AppUtil.parseInt(AppUtil.substringBetween(queryUrlString, "queryFlag=\"", "\"&"));
		this.queryTimes = AppUtil.parseInt(AppUtil.substringBetween(queryUrlString, "queryTimes=\"", "\"&"));
		this.queryTimeout = AppUtil.parseInt(AppUtil.substringBetween(queryUrlString, "queryTimeout=\"", "\"&"));
		// Both fields end up as the larger of the two: timeout 30 gives waitTime 50 and
		// queryTimeout 50, while timeout 120 sets both to 120. queryTimeout is therefore never
		// below 50 afterwards.
		if (this.queryTimeout > this.waitTime) {
			this.waitTime = this.queryTimeout;
		} else {
			this.queryTimeout = this.waitTime;
		}

		startTime = lastTime = SystemClock.uptimeMillis();

		Map<String, String> requestMap = requestParams.toMap();
		requestMap.put("cmdType", String.valueOf(206));
		requestMap.put("wcmd", String.valueOf(wcmd));
		requestMap.put("chnid", String.valueOf(chnid));
		requestMap.put("schedule", schedule);
		requestMap.put("paypoint", paypoint);
		requestMap.put("paytype", paytype);
		requestMap.put("reason", reason);
		requestMap.put("aliRetStr", aliRetStr);
		requestMap.put("uuid", uuid);
		requestMap.put("uptype", uptype);
		requestMap.put("orderid", orderid);

		// Optional extras become rev1, rev2 and so on, in argument order.
		for (int i = 0; revs != null && i < revs.length; i++) {
			requestMap.put("rev" + (i + 1), revs[i]);
		}
	}

	/**
	 * 显示窗口
	 */
	private void showProgress() {
		Logger.logCaller();
		progressDialog = new ProgressDialog(this.context);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage("正在查询中,请稍候...");
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setCancelable(false);
		progressDialog.show();

		// Starts the one-second countdown ticks (what 1) in timerHandler.
		timerHandler.sendEmptyMessageDelayed(1, 1000);
	}

	/**
	 * 更新提示消息
	 */
	public void updateProgressMessage() {
		Logger.logCaller();
		// Shows the seconds left, e.g. waitTime 50 and progressTime 12 show 38. Once time is up,
		// the text switches to a wait message with no number.
		String message = String.format("正在查询中,请稍候...\r\n剩余%d秒", (waitTime - progressTime));

		if (progressTime >= waitTime) {
			message = "正在努力查询中,请稍候...";
		}
		Logger.logValue(message);
		this.progressDialog.setMessage(message);
	}

	/**
	 * 处理返回的查询结果
	 */
	public void handleResult(String code) {
		Logger.logCaller();
		if ("fail".equals(code)) {
			this.listener.onFail();
		} else if ("success".equals(code)) {
			this.listener.onSuccess();
		} else if ("serv_ctrl".equals(code)) {
			this.listener.onServControl();
		} else if ("not_found".equals(code)) {
			// A zero limit means unlimited. With queryTimes 3, the first two not_found results
			// retry and the third falls through to success. With queryTimes 0, retries continue
			// while elapsed time stays under queryTimeout seconds.
			retryCount++;
			lastTime = SystemClock.uptimeMillis();
			Logger.logValue(String.format("retryTimes=%d, lastTime - startTime=%d, queryTimeout=%d, ", retryCount, (lastTime - startTime),
					queryTimeout));
			if (this.queryTimes == 0 || retryCount < this.queryTimes) {
				if (this.queryTimeout == 0 || (lastTime - startTime) <= this.queryTimeout * 1000) {
					// retry
					if (this.queryTimes != 0 && retryCount < this.queryTimes) {
						timerHandler.sendEmptyMessageDelayed(0, 10 * 1000L);
						return;
					}
					if (this.queryTimeout != 0 && (lastTime - startTime) < this.queryTimeout * 1000) {
						timerHandler.sendEmptyMessageDelayed(0, 10 * 1000L);
						return;
					}
				}
			}
			// Exhausted retries, and any code not recognized above, are reported to the listener
			// as success.
			this.listener.onSuccess();
		} else {
			this.listener.onSuccess();
		}

		// Reached only after the listener is notified; the retry branches return early, so the
		// dialog stays up. Removing both message kinds stops pending requests and countdown ticks.
		// showProgress must have run first, or progressDialog is null here.
		this.progressDialog.dismiss();
		timerHandler.removeMessages(0);
		timerHandler.removeMessages(1);
	}

	/**
	 * 解析服务器返回的结果
	 */
	public void handleResponse(byte[] loadData) {
		Logger.logCaller();
		// Null data, a decoding error, or a body not starting with "mtpara:" keep the default. For
		// example, "mtpara:query_rslt=[not_found]" yields not_found.
		String resultCode = "success";
		if (loadData != null) {
			try {
				String response = new String(loadData, "UTF-8");
				if (response.startsWith("mtpara:")) {
					resultCode = AppUtil.substringBetween(response, "query_rslt=[", "]");
				}
			} catch (Exception e) {
			}
		}
		// 查询返回不规范，按 success 处理
		handleResult(resultCode);
	}

	/**
	 * 开始查询
	 */
	public void startQuery() {
		Logger.logCaller();
		// The dialog is created first because handleResult dismisses it and updateProgressMessage
		// writes to it.
		showProgress();
		requestQuery();
	}

	/**
	 * 请求查询结果
	 * */
	public void requestQuery() {
		// Each call builds a new HttpRequest, and its reply arrives on resultHandler.
		HttpRequest httpRequest = new HttpRequest(AppUtil.serverUrl);
		httpRequest.send(resultHandler, requestParams);
	}

	Handler timerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Logger.logValue("handleMessage msg.what=" + msg.what);
			Logger.logValue(String.format("handleMessage mProgressTime=%d, mDefaultWaitTime=%d, ", progressTime, waitTime));
			switch (msg.what) {
			case 0:
				requestQuery();
				break;
			case 1:
				// Elapsed seconds are recomputed from startTime, so late ticks do not drift. Ticks
				// stop rescheduling once waitTime is reached, though polling may continue.
				progressTime = (int) ((SystemClock.uptimeMillis() - startTime) / 1000);
				updateProgressMessage();
				if (progressTime >= waitTime) {
					return;
				} else {
					timerHandler.sendEmptyMessageDelayed(1, 1000);
				}
				break;
			}
		}
	};

	/**
	 * Runs on the main looper. what -2 carries the response bytes; what -1 signals a load error,
	 * which is handled as success.
	 */
	private Handler resultHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public synchronized void handleMessage(Message msg) {
			Logger.logMessage(TAG, String.valueOf(msg.what));
			switch (msg.what) {
			/** 处理数据加载成功 */
			case -2:
				Logger.logMessage(TAG, "loadFeeNetDataHandler LOAD_DATA_SUCCESS");
				handleResponse((byte[]) msg.obj);
				break;
			/** 处理数据加载失败 */
			case -1:
				Logger.logMessage(TAG, "loadFeeNetDataHandler LOAD_DATA_ERROR");
				handleResult("success");
				break;
			default:
				break;
			}
		}
	};

	public static interface QueryListener {

		void onSuccess();

		void onServControl();

		void onFail();
	}
}
