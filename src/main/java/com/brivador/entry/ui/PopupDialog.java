/*
 * Configured through the setters and then displayed by show, which builds a non-cancelable
 * AlertDialog from the current title, message and type. Type 2 adds a cancel button; any other
 * type gives confirm only. Button labels come from the sdk_pop_confirm and sdk_pop_cancel string
 * resources.
 */
package com.brivador.entry.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.brivador.ResourceUtils;

/**
 * 提示框：type 2 有确定和取消，其他只有确定
 * */
public class PopupDialog {

	public interface PopupCallback {
		void onConfirm();

		void onCancel();
	}

	private final Context context;
	private AlertDialog dialog;
	private int type = 1;
	private String title = "";
	private String message = "";
	private PopupCallback callback;

	public PopupDialog(Context context) {
		this.context = context;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setPopupCallback(PopupCallback callback) {
		this.callback = callback;
	}

	public void show() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(ResourceUtils.getStringId(context, "sdk_pop_confirm"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						// callback is called without a null check, so setPopupCallback must run
						// before either button can be pressed.
						callback.onConfirm();
					}
				});
		if (type == 2) {
			builder.setNegativeButton(ResourceUtils.getStringId(context, "sdk_pop_cancel"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) {
					callback.onCancel();
				}
			});
		}
		dialog = builder.show();
	}

	public void dismiss() {
		// Does nothing before show or once the dialog is already closed.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
