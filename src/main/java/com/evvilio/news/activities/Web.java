/*
 * Shows an in-app browser that loads the "url" extra in a WebView with JavaScript and zoom
 * enabled. Before the first load, it reads the cookie for that URL and writes it back, then syncs.
 * Every link a page follows gets the same treatment and loads in this same WebView. Back, forward,
 * refresh and close buttons drive the WebView, and the back and forward buttons are enabled again
 * after each page finishes. The hardware Back key steps through page history before it leaves the
 * screen. The isBtnRefreshClick flag is shared by the refresh button and the WebViewClient so that
 * a refresh does not bring up the loading overlay.
 */
package com.evvilio.news.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;

import com.evvilio.news.R;

public class Web extends ActivityBase {
	
	/**
	 * Assigned in initData and used again by shouldOverrideUrlLoading for each link.
	 */
	CookieManager cookieManager;
	
	private WebView webViewContent;
	private ImageButton btnRefresh, btnGoForward, btnGoBack, btnClose;
	/**
	 * Set by the refresh button, checked in onPageStarted and cleared in onPageFinished.
	 */
	private boolean isBtnRefreshClick = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.web);
		
		initViews();
		
		initData();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Only the first press, not auto-repeats, and only when the WebView has history to go back
		// to.
		if(keyCode == KeyEvent.KEYCODE_BACK 
				&& event.getRepeatCount() == 0
				&& webViewContent.canGoBack()) {
			//执行后退
			webViewContent.goBack(); //返回WebView的上一层页面
			// The key is consumed, so Back does not also leave the screen.
			result = true;
		}
		else {
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
	
	private void initViews() {
		Button btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		btnRefresh = (ImageButton)findViewById(R.id.btnRefresh);
		btnGoForward = (ImageButton)findViewById(R.id.btnGoForward);
		btnGoBack = (ImageButton)findViewById(R.id.btnGoBack);
		btnClose = (ImageButton)findViewById(R.id.btnClose);
		
		// Disabled until onPageFinished finds history to move through; the same holds for forward.
		btnGoBack.setEnabled(false);
		btnGoBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(webViewContent.canGoBack()) {
					webViewContent.goBack();
					btnGoForward.setEnabled(webViewContent.canGoForward());
					btnGoBack.setEnabled(webViewContent.canGoBack());
				}
			}
		});
		
		btnGoForward.setEnabled(false);
		btnGoForward.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(webViewContent.canGoForward()) {
					webViewContent.goForward();
					btnGoForward.setEnabled(webViewContent.canGoForward());
					btnGoBack.setEnabled(webViewContent.canGoBack());
				}
			}
		});
				
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				isBtnRefreshClick = true;
				// A refresh shows the startRefresh animation on the button instead of the loading
				// overlay.
				closeAllLoading();
				
				startRefresh(btnRefresh);
				webViewContent.reload();
				btnGoForward.setEnabled(webViewContent.canGoForward());
			}
		});
		
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		webViewContent = (WebView)findViewById(R.id.webviewContent);
		webViewContent.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		WebSettings webSettings = webViewContent.getSettings();
		// The WebView keeps neither passwords nor form data for visited pages.
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webViewContent.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedHttpAuthRequest(WebView view,
					HttpAuthHandler handler, String host, String realm) {
				Log.d("d1", "realm:" + realm);
				super.onReceivedHttpAuthRequest(view, handler, host, realm);
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				if(!isBtnRefreshClick) {
					// The third argument is false for the first page, when the history's current
					// index is -1, and true once there is a current entry.
					showLoading(null, "正在加载网页", view.copyBackForwardList().getCurrentIndex() > -1);
				}
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				closeAllLoading();
				stopRefresh(btnRefresh);
				isBtnRefreshClick = false;
				btnGoForward.setEnabled(view.canGoForward());
				btnGoBack.setEnabled(view.canGoBack());
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Reads the cookie for the target URL and writes it back, then loads the URL here.
				// Returning true tells the WebView that the app handled the navigation itself.
				String webCookie = cookieManager.getCookie(url);
				cookieManager.setCookie(url, webCookie);
				// 下面这一行是以网页的形式来进行跳转
				webViewContent.loadUrl(url);
				return true;
			}
		});
	}
	
	private void initData() {
		Bundle bundle = getIntent().getExtras();
		String url = bundle.getString("url");
		
		// The sync manager has to exist before getInstance().sync() is called below.
		CookieSyncManager.createInstance(this);
		cookieManager = CookieManager.getInstance();
        
		String webCookie = cookieManager.getCookie(url);
		cookieManager.setCookie(url, webCookie);
		
		CookieSyncManager.getInstance().sync();

		webViewContent.loadUrl(url); //加载需要显示的网页
	}
}
