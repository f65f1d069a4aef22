/*
 * Full-screen, non-cancelable dialog that loads url into a WebView with JavaScript on. Its close
 * button is the only way out: it dismisses the dialog and then calls onCancel.
 */
package com.brivador.entry.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivador.ResourceUtils;

/**
 * 内置浏览器：WebView 打开 url，关闭按钮回调 onCancel 并关闭
 * */
public class WebViewDialog extends Dialog {

	public interface WebViewCallback {
		void onCancel();

		void onConfirm();
	}

	private String url = "";
	private WebViewCallback callback;

	public WebViewDialog(Context context) {
		super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setPopupCallback(WebViewCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context context = getContext();
		setContentView(ResourceUtils.getLayoutId(context, "gmo_sdk_webview_layout"));
		setCancelable(false);
		WebView webView = findViewById(ResourceUtils.getViewId(context, "webview"));
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// a browser.
		webView.setWebViewClient(new WebViewClient());
		// url is read only in onCreate, so setUrl must be called before the dialog is first shown.
		webView.loadUrl(url);
		findViewById(ResourceUtils.getViewId(context, "btnclose")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// callback may be left unset; the dialog still closes.
				dismiss();
				if (callback != null) {
					callback.onCancel();
				}
			}
		});
	}
}
