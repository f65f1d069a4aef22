/*
 * Collects one payment request's context and hands it to a PayExecutor. The constructor packs
 * charge id, type, source and service id into one semicolon-separated string and calls
 * startPayEntry, which initializes AppUtil and records device data, channel and a start timestamp.
 * pay then stores the callback and runs the executor. Results come back as MSG_PAY_FEEDBACK
 * messages on a main-looper handler, which passes the feedback map to the callback along with the
 * recorded channel, point, type and reason.
 */
package com.brivador;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PayManager {
	private static final String TAG = PayManager.class.getSimpleName();
	private Activity activity;

	public PayManager(Activity activity, String cacheUpOrderJson, String userid, String chargeId, String chargeType, String from, String servId, String price) {
		// Packs four fields as "id;type;from;servId", e.g. "12;sms;game;7". The userid becomes the
		// pay point and the price becomes the reason.
		this.startPayEntry(activity, cacheUpOrderJson, userid, String.format("%s;%s;%s;%s", chargeId, chargeType, from, servId), price, false);
	}

	public PayCallback payCallback;
	private int flag = 0;
	private String deviceId;
	private String deviceModel;
	private String osVersion;
	private String payParam = "";
	private String channel;
	private String payPoint;
	private String payType;
	private String reason;
	private int payMode;       // isSDK为true时为2，否则为0
	private String timestamp;  // 支付流程发起时的时间戳
	private String extraParam;

	public static interface PayCallback {
		public void pay(String channel, String userid, String type, String price, Map<String, String> feedback);
	}

	/**
	 * Bound to the main looper, so the callback runs on the UI thread whichever thread sends the
	 * message.
	 */
	Handler handler = new Handler(Looper.getMainLooper()) {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			Logger.logMessage(TAG, String.valueOf(msg.what));
			switch (msg.what) {
			case PayExecutor.MSG_PAY_FEEDBACK:
				Map<String, String> feedback = (Map<String, String>) msg.obj;
				// The arguments line up with the callback's (channel, userid, type, price),
				// because payPoint holds the user id and reason holds the price.
				payCallback.pay(channel, payPoint, payType, reason, feedback);
				break;
			default:
				break;
			}
		}
	};

	public void startPayEntry(Activity act, String cacheUpOrderJson, String pointId, String payParam, String uuid, boolean isSDK) {
		Logger.logMessage(TAG, "PayEntry");
		this.activity = act;
		AppUtil.init(act);// 初始化时先调用它
		deviceId = AppUtil.getDeviceId();
		deviceModel = AppUtil.getDeviceModel();
		osVersion = AppUtil.getOsVersion();
		channel = ChannelConfig.getChannelName();
		payPoint = pointId;
		payType = payParam;
		reason = uuid;
		payMode = isSDK ? 2 : 0;
		try {
			// The pattern gives a 17-digit stamp to the millisecond. If formatting fails,
			// timestamp stays null.
			timestamp = new SimpleDateFormat("yyyyMMddHHmmssSSS", new Locale("en")).format(new Date(System.currentTimeMillis()));
		} catch (Exception e) {
			Logger.logError(TAG, e);
		}
	}

	/**
	 * The callback must be set before executePay, because the handler dereferences payCallback
	 * when feedback arrives. startPayEntry, normally run by the constructor, must come first so
	 * the activity and device fields are filled.
	 */
	public void pay(PayCallback feedbackCallback) {
		Logger.logMessage(TAG, "pay");
		payCallback = feedbackCallback;
		executePay(PayExecutor.MSG_PAY_FEEDBACK);
	}

	private void executePay(int actionType) {
		Logger.logMessage(TAG, "execution");
		try {
			PayExecutor payExecutor = new PayExecutor();
			payExecutor.setup(handler, activity, deviceId, deviceModel, osVersion, channel, payPoint, payType, reason, payMode);
			payExecutor.setExtraParam(extraParam);
			payExecutor.setFlag(flag);
			payExecutor.setPayParam(payParam);
			payExecutor.execute();
		} catch (Exception e) {
			// A setup or launch failure is reported through the same handler path as a normal
			// result, with rsltCode "-400", so the callback still fires once.
			Map<String, String> feedback = new HashMap<String, String>();
			feedback.put("result", "error");
			feedback.put("showMsg", e.getMessage());
			feedback.put("actionType", String.valueOf(actionType));
			feedback.put("sdkver", "ENTRY");
			feedback.put("rsltCode", "-400");
			feedback.put("rsltDesc", "EXEC_EXCEPTION");
			handler.sendMessage(Message.obtain(handler, actionType, feedback));
			e.printStackTrace();
		}
	}

}
