/*
 * Shows one web page in a WebView, picked by the integer "From" extra that actionStart puts on the
 * intent. init chooses the title bar and the page: a bundled asset for about and help, or a url
 * from the extras for the other modes, copying the stored session cookie to that url first. The
 * WebViewClient and ChromeClient hide the progress indicator that init shows. Links ending in
 * ".txt" and WebView download requests both ask the user to confirm, then hand the url to
 * DownloadManager through downloadAttach. downloadAttach registers the completion receiver once
 * and keeps the latest download id, which onDestroy uses for cleanup.
 */
package com.selvivia.oa.ui.more;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.selvivia.oa.R;
import com.selvivia.oa.framework.ui.BasicActivity;
import com.selvivia.oa.framework.ui.base.annotations.ViewInject;
import com.selvivia.oa.framework.ui.base.annotations.event.OnClick;
import com.selvivia.oa.util.APKUtil;
import com.selvivia.oa.util.Constants;
import com.selvivia.oa.util.SPDBHelper;

public class WebViewActivity extends BasicActivity implements DownloadListener{
	
	/**
	 * "From" is always set, but the bundle extras are added after it, so a "From" key in the
	 * bundle replaces it. For the remote modes the bundle must carry "url", plus "attachName" or
	 * "title" where used, because init reads them through getExtras().
	 */
	public static void actionStart(Context context,int from,Bundle bundle){
		Intent intent = new Intent(context,WebViewActivity.class);
		intent.putExtra("From", from);
		if(bundle != null){
			intent.putExtras(bundle);
		}
		context.startActivity(intent);
	}

	@ViewInject(R.id.webview_about_oa)
	private WebView webview;
	@ViewInject(R.id.title_right_btn)
	private Button rightBtn;
	private int from;
	/**
	 * Screen width minus 20 pixels, converted to dip; the page script uses it as the widest an
	 * image may be.
	 */
	private int screenWidthDip;
	private DownloadManager downloadManager;
	/**
	 * -1 means no download is tracked. downloadAttach sets it, the receiver resets it on
	 * completion, and onDestroy checks it.
	 */
	private long downloadId = -1;
	private DownloadReceiver downloadReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
	}

	@Override
	protected void init() {
		super.init();
		
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		int screenWidth = windowManager.getDefaultDisplay().getWidth();
		screenWidthDip = APKUtil.px2dip(this, screenWidth - 20);
		
		downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webview.getSettings().setJavaScriptEnabled(true);		
		webview.getSettings().setDefaultTextEncodingName("utf-8");
		
		webview.setWebChromeClient(new ChromeClient());
		webview.setWebViewClient(new WebViewClient(){

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Without this a failed load could leave the progress indicator showing, since
				// progress may never reach 100.
				hideProgress();
			}

			// Runs after every page load. With screenWidthDip 340, an img whose width attribute is
			// 500 becomes width "340" and height "170.0", whatever its aspect ratio. An img with
			// no width attribute compares null > 340, which is false in JavaScript, so it is left
			// alone.
			@Override
			public void onPageFinished(WebView view, String url) {
				// Shrink images wider than the screen to fit it
				view.loadUrl("javascript:var arr=document.getElementsByTagName(\"img\");"
						+ "for (var i=0;i<arr.length;i++){ if(arr[i].getAttribute(\"width\") > "+screenWidthDip
						+ "){arr[i].setAttribute(\"width\",\""+screenWidthDip+"\");arr[i].setAttribute(\"height\",\""+(screenWidthDip/2.0f)+"\");"
						+ "}}");
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view,final String url) {
				// Both branches return true, so the WebView never handles the link itself. A
				// ".txt" link loads nothing unless the user confirms the download; any other link
				// is loaded in this same WebView.
				if(url.endsWith(".txt")){
					new AlertDialog.Builder(WebViewActivity.this)
					.setTitle(R.string.dialog_title_tip)
					.setMessage(R.string.dialog_message_downloadfile)
					.setPositiveButton(R.string.bt_ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							downloadAttach(url);
						}
					})
					.setNegativeButton(R.string.bt_cancel, null)
					.create()
					.show();
				}else{
					view.loadUrl(url);
				}
				return true;
			}
			
		});
		webview.setDownloadListener(this);
				
		// The default is the field's initial 0. A value matching none of the cases leaves the page
		// blank and the title unset.
		from = getIntent().getIntExtra("From", from);
		switch(from){
		case Constants.WEBVIEW_FROM_ABOUT:
			setTitleBar(true, R.string.about_oa,false);
			// Asset pages need no cookie sync and show no progress indicator.
			webview.loadUrl("file:/android_asset/html/about.htm");
			break;
		case Constants.WEBVIEW_FROM_HELP:
			// Help is the only mode that passes true here and styles the right button; onBackClick
			// acts on that button only in this mode.
			setTitleBar(true, R.string.account_help_advice,true);
			rightBtn.setBackgroundResource(R.drawable.btn_account_advice_bg);				
			webview.loadUrl("file:/android_asset/html/help.htm");
			break;
		// Each remote mode syncs the cookie before loadUrl so the first request already carries
		// the session.
		case Constants.WEBVIEW_FROM_NEWS:
			showProgress(getString(R.string.loading_text));
			webview.getSettings().setSupportZoom(true);
			webview.getSettings().setBuiltInZoomControls(true);
			setTitleBar(true, R.string.tv_home_enterprise_news,false);
			String urlNews = getIntent().getExtras().getString("url");
			synCookies(WebViewActivity.this, urlNews);
			webview.loadUrl(urlNews);
			break;
		case Constants.WEBVIEW_FROM_NOTICE:
			showProgress(getString(R.string.loading_text));
			webview.getSettings().setSupportZoom(true);
			webview.getSettings().setBuiltInZoomControls(true);
			setTitleBar(true, R.string.tv_home_notice_news,false);
			String urlNotice = getIntent().getExtras().getString("url");
			synCookies(WebViewActivity.this, urlNotice);
			webview.loadUrl(urlNotice);
			break;
		case Constants.WEBVIEW_FROM_TODO:
			showProgress(getString(R.string.loading_text));
			webview.getSettings().setSupportZoom(true);
			webview.getSettings().setBuiltInZoomControls(true);
			setTitleBar(true, R.string.todo_detail_txt,false);
			String urlDetail = getIntent().getExtras().getString("url");
			synCookies(WebViewActivity.this, urlDetail);
			webview.loadUrl(urlDetail);
			break;
		// The attach and banner modes take their title text from the extras instead of a string
		// resource.
		case Constants.WEBVIEW_FROM_ATTACH:
			showProgress(getString(R.string.loading_text));
			webview.getSettings().setSupportZoom(true);
			webview.getSettings().setBuiltInZoomControls(true);
			String attachName = getIntent().getExtras().getString("attachName");
			String attachDetail = getIntent().getExtras().getString("url");
			setTitleBar(true, attachName,false);
			synCookies(WebViewActivity.this, attachDetail);
			webview.loadUrl(attachDetail);
			break;
		case Constants.WEBVIEW_FROM_BANNER:
			showProgress(getString(R.string.loading_text));
			webview.getSettings().setSupportZoom(true);
			webview.getSettings().setBuiltInZoomControls(true);
			String title = getIntent().getExtras().getString("title");
			String bannerUrl = getIntent().getExtras().getString("url");
			setTitleBar(true, title,false);
			synCookies(WebViewActivity.this, bannerUrl);
			webview.loadUrl(bannerUrl);
			break;
		}		
		
	}
	/**
	 * 同步登录Cookies信息
	 * @param context
	 * @param url
	 */
	public void synCookies(Context context, String url) {
	    // A missing or empty "session_key" skips the sync entirely. Otherwise the whole stored
	    // string is set as a cookie for the given url.
	    String cookies = SPDBHelper.getInstance().getString("session_key", null);
	    if(!TextUtils.isEmpty(cookies)){
		    // CookieSyncManager.getInstance fails unless createInstance has been called first, so
		    // this call must come before the sync below.
		    CookieSyncManager.createInstance(context);
		    CookieManager cookieManager = CookieManager.getInstance();
		    cookieManager.setAcceptCookie(true);
		    cookieManager.setCookie(url, cookies);
		    CookieSyncManager.getInstance().sync();
	    }
	}
	
	@OnClick({R.id.title_left_btn,R.id.title_right_btn})
	public void onBackClick(View view){
		switch(view.getId()){
		case R.id.title_left_btn:
			finish();
			break;
		case R.id.title_right_btn:
			// In every mode except help the right button does nothing.
			switch(from){
			case Constants.WEBVIEW_FROM_HELP:
				startActivity(new Intent(this, AccountAdviceActivity.class));
				break;
			}			
			break;
		}
	}

	@Override
	protected void onSkinChanged() {
		super.onSkinChanged();
	}
	
	public class ChromeClient extends WebChromeClient{
		
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// This pairs with the showProgress call in init for the remote modes.
			if (newProgress == 100) {
				hideProgress();
			}
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(downloadReceiver != null){
			unregisterReceiver(downloadReceiver);
		}
		// A download still tracked here has not completed, so it is removed. Completed downloads
		// were reset to -1 by the receiver and stay untouched.
		if(downloadId != -1){
			downloadManager.remove(downloadId);
		}
	}

	private class DownloadReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the most recent download is compared. Earlier ones started from this activity
			// were overwritten in downloadId and are no longer tracked.
			long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			if(downloadId == WebViewActivity.this.downloadId){
				WebViewActivity.this.downloadId = -1;
			}
		}
		
	}

	@Override
	public void onDownloadStart(final String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {
		
		// Only the url is used; the user agent, mime type and length are ignored.
		new AlertDialog.Builder(WebViewActivity.this)
		.setTitle(R.string.dialog_title_tip)
		.setMessage(R.string.dialog_message_downloadfile)
		.setPositiveButton(R.string.bt_ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				downloadAttach(url);
			}
		})
		.setNegativeButton(R.string.bt_cancel, null)
		.create()
		.show();
	}

	private void downloadAttach(String url){
		try {
			// The null check ensures the receiver is registered at most once, however many
			// downloads start.
			if(downloadReceiver == null){
				downloadReceiver = new DownloadReceiver();
				registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			}
			
			Uri uri = Uri.parse(url);
			DownloadManager.Request request = new DownloadManager.Request(uri);
			
			// DownloadManager fetches the file outside the WebView. Copying the WebView's cookies
			// for this url into the header lets the request carry the same session.
			String cookies = CookieManager.getInstance().getCookie(url);
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			if(!TextUtils.isEmpty(cookies)){
				request.addRequestHeader("Cookie", cookies);
			}
			downloadId = downloadManager.enqueue(request);
			
		} catch (Exception e) {
			// A bad url or failed enqueue only shows a toast, and downloadId keeps its previous
			// value.
			e.printStackTrace();
			showToast(getString(R.string.requesting_failure));
		}
	}
	
}
