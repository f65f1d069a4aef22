/*
 * Runs one purchase. setup fills the order request with cmdType 205 plus the device and pay
 * fields, the optional setters add more, and execute posts it to AppUtil.serverUrl. A reply
 * starting with mtpara: is routed through PayRouter to a payment SDK, which reports back to the
 * same main-looper handler. SDK success triggers an order query. Every outcome ends in feedback,
 * which sends 703 to the handler given to setup.
 */
package com.brivador;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * 下单到 AppUtil.serverUrl，按返回的 mtpara 路由到支付 SDK，SDK 成功后查询订单，
 * 结果以 703 发给 PayManager 的 handler
 * */
public class PayExecutor {
	private static final String TAG = PayExecutor.class.getSimpleName();
	static final int MSG_PAY_FEEDBACK = 703;

	private Handler feedbackHandler;
	private Activity activity;
	private RequestParams requestParams = new RequestParams();
	private String payPoint;
	private String payType;
	private String reason;
	/**
	 * Starts empty, so a failure before any reply reports an empty fee.
	 */
	private String orderReply = "";

	public void setup(Handler handler, Activity act, String deviceId, String deviceModel, String osVersion, String channel,
			String payPoint, String payType, String reason, int payMode) {
		this.feedbackHandler = handler;
		this.activity = act;
		this.payPoint = payPoint;
		this.payType = payType;
		this.reason = reason;
		// The map returned by toMap is the live request map, so values put here and by the setters
		// reach the request that execute sends.
		Map<String, String> map = requestParams.toMap();
		map.put("cmdType", String.valueOf(205));
		map.put("deviceId", deviceId);
		map.put("deviceModel", deviceModel);
		map.put("osVersion", osVersion);
		map.put("channel", channel);
		map.put("payPoint", payPoint);
		map.put("payType", payType);
		map.put("reason", reason);
		map.put("payMode", String.valueOf(payMode));
	}

	public void setExtraParam(String extraParam) {
		requestParams.toMap().put("extraParam", extraParam);
	}

	public void setFlag(int flag) {
		requestParams.toMap().put("flag", String.valueOf(flag));
	}

	public void setPayParam(String payParam) {
		requestParams.toMap().put("payParam", payParam);
	}

	public void execute() {
		Logger.logMessage(TAG, "execute", AppUtil.serverUrl);
		new HttpRequest(AppUtil.serverUrl).send(handler, requestParams);
	}

	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Logger.logMessage(TAG, String.valueOf(msg.what));
			switch (msg.what) {
			case -2:
				handleOrder((byte[]) msg.obj);
				break;
			case -1:
				feedback("fail");
				break;
			case QuickSdkAdapter.MSG_PAY_RESULT:
				if ("success".equals(msg.obj)) {
					queryOrder();
				} else {
					feedback((String) msg.obj);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * mtpara:route="ref_quick"&orderid="..."&fee="..."&queryFlag="..."&queryTimes="..."&queryTimeout="..."&
	 * */
	private void handleOrder(byte[] data) {
		try {
			orderReply = new String(data, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Logger.logMessage(TAG, "order", orderReply);
		// Anything not starting with mtpara:, including an empty body, counts as a failed order.
		if (!orderReply.startsWith("mtpara:")) {
			feedback("fail");
			return;
		}
		// Each value is read between key=" and the next "&, so a field is found only when it is
		// followed by &; for route="ref_quick"&orderid=... the route is ref_quick.
		String route = AppUtil.substringBetween(orderReply, "route=\"", "\"&");
		String orderId = AppUtil.substringBetween(orderReply, "orderid=\"", "\"&");
		// Passing handler rather than feedbackHandler makes the SDK's MSG_PAY_RESULT come back to
		// this class.
		PayRouter.selectSdk(activity, handler, route, payType, payType, orderId, reason, payPoint);
	}

	private void queryOrder() {
		String orderId = AppUtil.substringBetween(orderReply, "orderid=\"", "\"&");
		// Both a successful query and the server-control answer are reported to the game as
		// success.
		new PayQueryTask(activity, new PayQueryTask.QueryListener() {
			@Override
			public void onSuccess() {
				feedback("success");
			}

			@Override
			public void onServControl() {
				feedback("success");
			}

			@Override
			public void onFail() {
				feedback("fail");
			}
		}, orderReply, "", payPoint, payType, reason, "", reason, "", orderId).startQuery();
	}

	private void feedback(String result) {
		Map<String, String> feedback = new HashMap<String, String>();
		feedback.put("result", result);
		// The fee comes from the stored order reply, so it is empty when no mtpara reply arrived.
		feedback.put("real_fee_value", AppUtil.substringBetween(orderReply, "fee=\"", "\"&"));
		feedbackHandler.sendMessage(Message.obtain(feedbackHandler, MSG_PAY_FEEDBACK, feedback));
	}
}
