/*
 * Wraps QuickSDK behind a lazily created singleton. onCreateSdk registers the notifiers, but the
 * SDK is initialised only later by initSdkDefault, with initStatus moving through 0, 1, -1 and 2.
 * Activity lifecycle calls and Application hooks are forwarded to Sdk. initialize stores a
 * purchase and pay starts it; the PayNotifier then posts MSG_PAY_RESULT with success, cancel or
 * fail to the handler given to initialize. Exit goes through the SDK's dialog when the channel has
 * one, otherwise back to the game.
 */
package com.brivador;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;

import com.android.inf.ref.quick.QUICKEntry;
import com.quicksdk.Payment;
import com.quicksdk.QuickSDK;
import com.quicksdk.Sdk;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;
import com.quicksdk.notifier.ExitNotifier;
import com.quicksdk.notifier.InitNotifier;
import com.quicksdk.notifier.PayNotifier;

/**
 * The one place that talks to QuickSDK: initialisation, lifecycle, payment and exit.
 */
public class QuickSdkAdapter {
	private static final String TAG = "QuickSdkAdapter";
	/** 支付结果消息，obj 为 success / cancel / fail */
	public static final int MSG_PAY_RESULT = 801;

	/**
	 * Created once, with the first activity passed; later activities only replace the activity
	 * field, through onCreateSdk, onAttach and initialize.
	 */
	private static QuickSdkAdapter instance;
	/** 0 未初始化，1 初始化中，-1 失败，2 完成 */
	public int initStatus = 0;
	private Activity activity;
	private QUICKEntry.ExitCallback exitCallback;
	private Handler payHandler;
	private String product, subject, orderNo, amount, srcOrder;

	InitNotifier initNotifier = new InitNotifier() {
		public void onSuccess() {
			Logger.logMessage(TAG, "InitNotifier onSuccess");
			// 2 marks success; initSdkDefault itself only sets 1 and -1.
			initStatus = 2;
			// 等待初始化的登录继续
			if (LoginUi.getInstance(activity).isDialogShowing()) {
				LoginUi.getInstance(activity).scheduleSdkLogin();
			}
		}

		public void onFailed(String message, String trace) {
			Logger.logMessage(TAG, "InitNotifier onFailed", message, trace);
			initStatus = -1;
		}
	};

	PayNotifier payNotifier = new PayNotifier() {
		public void onSuccess(String sdkOrderID, String cpOrderID, String extrasParams) {
			Logger.logMessage(TAG, "PayNotifier onSuccess", sdkOrderID, cpOrderID);
			// payHandler is the one from the most recent initialize, so results go to whoever
			// started the current payment.
			payHandler.sendMessage(payHandler.obtainMessage(MSG_PAY_RESULT, "success"));
		}

		public void onCancel(String cpOrderID) {
			Logger.logMessage(TAG, "PayNotifier onCancel", cpOrderID);
			payHandler.sendMessage(payHandler.obtainMessage(MSG_PAY_RESULT, "cancel"));
		}

		public void onFailed(String cpOrderID, String message, String trace) {
			Logger.logMessage(TAG, "PayNotifier onFailed", cpOrderID, message);
			payHandler.sendMessage(payHandler.obtainMessage(MSG_PAY_RESULT, "fail"));
		}
	};

	ExitNotifier exitNotifier = new ExitNotifier() {
		public void onSuccess() {
			Logger.logMessage(TAG, "ExitNotifier onSuccess");
			if (exitCallback != null) {
				// exitCallback is stored by exitGame or exitSdk just before Sdk.exit, so it
				// matches the latest exit request; a failed exit is only logged and the game keeps
				// running.
				exitCallback.exit();
			}
		}

		public void onFailed(String message, String trace) {
			Logger.logMessage(TAG, "ExitNotifier onFailed", message, trace);
		}
	};

	private QuickSdkAdapter(Activity activity) {
		this.activity = activity;
	}

	public static synchronized QuickSdkAdapter getInstance(Activity activity) {
		if (instance == null) {
			instance = new QuickSdkAdapter(activity);
		}
		return instance;
	}

	/**
	 * 注册回调和生命周期；SDK 初始化要等用户同意隐私协议后由 initSdkDefault 进行
	 * */
	public void onCreateSdk(Activity act) {
		Logger.logCaller();
		activity = act;
		// Registering the notifiers here, ahead of init, routes the init, pay and exit results to
		// the three fields above.
		QuickSDK.getInstance().setInitNotifier(initNotifier).setPayNotifier(payNotifier).setExitNotifier(exitNotifier);
		// Creates the LoginUi for this activity, which the init notifier later checks for an open
		// dialog.
		LoginUi.getInstance(act);
		Sdk.getInstance().onCreate(act);
	}

	public void initSdkDefault(Activity act) {
		Logger.logMessage(TAG, "initSdkDefault", QUICKEntry.mAppid);
		// initStatus is 1 while init runs. An exception thrown directly by init sets it to -1;
		// otherwise the notifier settles it at 2 or -1.
		initStatus = 1;
		try {
			Sdk.getInstance().init(act, QUICKEntry.mAppid);
		} catch (Exception e) {
			e.printStackTrace();
			initStatus = -1;
		}
	}

	public void onResume(Activity act) {
		Sdk.getInstance().onResume(act);
	}

	public void onPause(Activity act) {
		Sdk.getInstance().onPause(act);
	}

	public void onStart(Activity act) {
		Sdk.getInstance().onStart(act);
	}

	public void onStop(Activity act) {
		Sdk.getInstance().onStop(act);
	}

	public void onRestart(Activity act) {
		Sdk.getInstance().onRestart(act);
	}

	public void onDestroy(Activity act) {
		Sdk.getInstance().onDestroy(act);
	}

	public void onNewIntent(Activity act, Intent intent) {
		Sdk.getInstance().onNewIntent(intent);
	}

	public void onActivityResult(Activity act, int requestCode, int resultCode, Intent data) {
		Sdk.getInstance().onActivityResult(act, requestCode, resultCode, data);
	}

	public void onPermissionsResult(Activity act, int requestCode, String[] permissions, int[] grantResults) {
		Sdk.getInstance().onRequestPermissionsResult(act, requestCode, permissions, grantResults);
	}

	public void onAttach(Activity act) {
		Logger.logCaller();
		activity = act;
	}

	/**
	 * 实名认证查询
	 * */
	public void queryRealAuth(Activity act) {
		Logger.logCaller();
		LoginUi.getInstance(act).queryRealAuth();
	}

	public QuickSdkAdapter initialize(Handler handler, Activity act, String product, String subject, String orderNo, String amount, String srcOrder) {
		Logger.logMessage(TAG, "initialize", product, subject, orderNo, amount, srcOrder);
		this.payHandler = handler;
		this.activity = act;
		this.product = product;
		this.subject = subject;
		this.orderNo = orderNo;
		this.amount = amount;
		this.srcOrder = srcOrder;
		return this;
	}

	/**
	 * 按 initialize 的订单和 GameRoleData 的角色发起 QuickSDK 支付，结果发给 initialize 的 handler
	 * */
	public void pay() {
		Logger.logCaller();
		LoginUi.normalizeRoleFields();
		// The role info is filled straight from GameRoleData; roleSex and roleExtra are not passed
		// to the SDK.
		GameRoleInfo roleInfo = new GameRoleInfo();
		roleInfo.setServerID(GameRoleData.roleServId);
		roleInfo.setServerName(GameRoleData.roleServName);
		roleInfo.setGameRoleName(GameRoleData.roleName);
		roleInfo.setGameRoleID(GameRoleData.roleId);
		roleInfo.setGameUserLevel(GameRoleData.roleLevel);
		roleInfo.setVipLevel(GameRoleData.roleVip);
		roleInfo.setGameBalance(GameRoleData.roleBalance);
		OrderInfo orderInfo = new OrderInfo();
		orderInfo.setCpOrderID(orderNo);
		orderInfo.setGoodsID(product);
		orderInfo.setGoodsName(subject);
		// The amount text is turned into a long by AppConfig.parseLong, and srcOrder travels as
		// the extras parameter.
		orderInfo.setAmount(AppConfig.parseLong(amount));
		orderInfo.setExtrasParams(srcOrder);
		Payment.getInstance().pay(activity, orderInfo, roleInfo);
	}

	/**
	 * 渠道有退出框时由 SDK 退出，确认后 cb.exit()；否则由游戏确认 cb.exitByGame()
	 * */
	public int exitGame(Activity act, QUICKEntry.ExitCallback cb) {
		Logger.logCaller();
		// Returns 1 when the SDK owns the exit, in which case cb.exit runs only after the
		// ExitNotifier reports success. Returns 0 after calling cb.exitByGame directly, so the
		// game handles the confirmation.
		if (QuickSDK.getInstance().isShowExitDialog()) {
			exitCallback = cb;
			Sdk.getInstance().exit(act);
			return 1;
		}
		cb.exitByGame();
		return 0;
	}

	public void exitWithCallback(Activity act, QUICKEntry.ExitCallback cb) {
		// Same as exitGame with the return value dropped.
		exitGame(act, cb);
	}

	/**
	 * 游戏确认退出后由 SDK 退出
	 * */
	public void exitSdk(Activity act) {
		Logger.logCaller();
		// Uses the callback kept on QUICKEntry, so the exit notifier reaches the callback the
		// entry class holds.
		exitCallback = QUICKEntry.mExitCallback;
		Sdk.getInstance().exit(act);
	}

	public void onDetach(Activity act) {
		Logger.logCaller();
		// Destroys the SDK, finishes the activity and ends the process with status 0; nothing
		// after this call runs.
		Sdk.getInstance().onDestroy(act);
		act.finish();
		System.exit(0);
	}

	public static void setupPay(Application app) {
		// Each Application hook is forwarded to Sdk.onApplication with a fixed name; the
		// Configuration and base Context arguments are not passed on.
		Sdk.getInstance().onApplication(app, "setupPay");
	}

	public static void preload(Application app) {
		Sdk.getInstance().onApplication(app, "preload");
	}

	public static void onConfigChanged(Application app, Configuration config) {
		Sdk.getInstance().onApplication(app, "onConfigurationChanged");
	}

	public static void attachBase(Application app, Context base) {
		Sdk.getInstance().onApplication(app, "attachBaseContext");
	}

	public static void onAppCreate(Application app) {
		Sdk.getInstance().onApplication(app, "onAppCreate");
	}

	/** 不处理 */
	public static void ignoreCode(int code) {
		// Only logs the code.
		Logger.logMessage(TAG, "ignoreCode", "" + code);
	}

	/** 不处理 */
	public static void noopInit() {
		Logger.logCaller();
	}
}
