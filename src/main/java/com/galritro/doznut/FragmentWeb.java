/*
 * Shows a web page inside the main activity and closes itself when there is nowhere left to go
 * back to. The page address comes from the "Url" argument, and FragmentWebViewClient handles link
 * taps by scheme. The same client mirrors each page's address and title into the action bar and
 * stores the address in pageUrl. A tap on the toolbar reads pageUrl to fill a copy popup. Back
 * presses reach onBackKey because onAttach registers this fragment with ActMain. Closing removes
 * the fragment tagged "URL_FRAG" and unregisters it.
 */
package com.galritro.doznut;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvatix.doznut.R;

public class FragmentWeb extends Fragment implements FragBackPressedListener {

	private WebView fragWebView;
	private ActMain mainAct;
	private ClsLang lang;
	private ClsDn dn;
	/**
	 * Address of the current page, written by the page-start and page-finish callbacks and read by
	 * the copy popup and the copy button.
	 */
	private String pageUrl;

	private TextView copy_url, touch_copy;
	private FrameLayout copy_popup;
	/**
	 * The last copy toast is kept so that closing the popup can cancel it before it times out.
	 */
	private Toast copy_toast;

	/**
	 * The host must be an ActMain, or the cast throws; registering here routes back presses to
	 * onBackKey.
	 */
	@Override
	public void onAttach(Context context){
		super.onAttach(context);
		((ActMain) context).setOnKeyBackPressedListener(this);
	}

	/**
	 * Back presses are used up in a fixed order: first the open copy popup is closed, then the
	 * WebView history goes back one page, and only then is the fragment removed.
	 */
	@Override
	public void onBackKey() {
		if(copy_popup.getVisibility() == View.VISIBLE){ // 카피팝업 visible true면
			if(copy_toast != null){
				copy_toast.cancel();
			}
			copy_popup.setVisibility(View.GONE);
		}else if(fragWebView.canGoBack()) {
			fragWebView.goBack();
		}else { // 뒤로 갈 페이지가 없으면 프래그먼트 닫는다.
			removeFragment();
			// Unregisters this fragment so that later back presses no longer reach it after
			// removal.
			mainAct.setOnKeyBackPressedListener(null);
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		setHasOptionsMenu(true);
		// The fragment must be created with arguments that hold a "Url" string.
		String url = getArguments().getString("Url");

		View view = inflater.inflate(R.layout.fragment_web, container, false);
		mainAct = (ActMain) getActivity();
		lang = new ClsLang(mainAct);
		dn = new ClsDn(mainAct);

		LinearLayout touch_end_top = (LinearLayout) view.findViewById(R.id.copy_popup_touch_end_top);
		ImageView touch_end_bottom = (ImageView) view.findViewById(R.id.copy_popup_touch_end_bottom);
		Toolbar frag_toolbar = (Toolbar) view.findViewById(R.id.fragment_toolbar);
		copy_popup = (FrameLayout) view.findViewById(R.id.fragment_copy_popup);
		copy_url = (TextView) view.findViewById(R.id.copy_url);
		touch_copy = (TextView) view.findViewById(R.id.copy_popup_touch_copy);

		if(frag_toolbar != null){
			mainAct.setSupportActionBar(frag_toolbar);
			ActionBar fragActionBar = mainAct.getSupportActionBar();
			fragActionBar.setDisplayShowCustomEnabled(true);
			fragActionBar.setDisplayShowTitleEnabled(true);
			fragActionBar.setDisplayHomeAsUpEnabled(true);
			fragActionBar.setHomeAsUpIndicator(R.drawable.frag_close);
		}

		fragWebView = (WebView) view.findViewById(R.id.mywebview);
		fragWebView.getSettings().setJavaScriptEnabled(true);
		fragWebView.setWebViewClient(new FragmentWebViewClient());
		// Wide viewport with overview mode opens pages zoomed out to fit the screen width, and the
		// two zoom settings let the user pinch to zoom in.
		fragWebView.getSettings().setUseWideViewPort(true);
		fragWebView.getSettings().setLoadWithOverviewMode(true);
		fragWebView.getSettings().setBuiltInZoomControls(true);
		fragWebView.getSettings().setSupportZoom(true);
		fragWebView.getSettings().setDomStorageEnabled(true);


		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// chromium, enable hardware acceleration
			fragWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		} else {
			// older android version, disable hardware acceleration
			fragWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		fragWebView.loadUrl(url);

		frag_toolbar.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// pageUrl is only set by the WebViewClient page callbacks, so a tap on the toolbar
				// before the first page starts finds it null and shows an empty address.
				String copyText = pageUrl;

				// Long addresses are cut for display; for example, a 50-character URL shows its
				// first 37 characters plus "...", 40 in all, while the copy button still copies
				// the full pageUrl.
				if(copyText != null && copyText.length() >= 38){
					copyText = copyText.substring(0,37)+"...";
				}

				copy_popup.setVisibility(View.VISIBLE);
				// A clickable popup takes the touches on its area itself, so they do not pass to
				// the views behind it.
				copy_popup.setClickable(true);
				copy_url.setText(copyText);
				touch_copy.setText(lang.getLang("btn_copy"));
			}
		});

		// The top and bottom areas around the popup both close it the same way.
		touch_end_top.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if(copy_toast != null){
					copy_toast.cancel();
				}
				copy_popup.setVisibility(View.GONE);
			}
		});

		touch_end_bottom.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if(copy_toast != null){
					copy_toast.cancel();
				}
				copy_popup.setVisibility(View.GONE);
			}
		});

		touch_copy.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				ClipboardManager clipboard = (ClipboardManager) mainAct.getSystemService(Context.CLIPBOARD_SERVICE);
				// Copies the full untruncated address, which is null if no page has started yet.
				clipboard.setPrimaryClip(ClipData.newPlainText("copy",pageUrl));
				copy_toast = Toast.makeText(mainAct, lang.getLang("copy_url"), Toast.LENGTH_SHORT);
				// Places the toast near the top of the screen, 350 pixels down from the top edge.
				copy_toast.setGravity(Gravity.TOP, 0, 350);
				copy_toast.show();
			}
		});

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		inflater.inflate(R.menu.toolbar_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Every branch falls through to the superclass result, so this method never reports an
		// item as handled by itself.
		switch (item.getItemId()){
			// 홈 버튼 뒤로가기 버튼까지 모두 포함, 닫기 표시를 위해서 아래의 android.R.id.home 함께 사용
			case R.id.menu_refresh_icon :
				fragWebView.reload();
				break;
			case R.id.menu_default_browser :
				// Asks before leaving the app; "yes" hands the WebView's current URL to
				// callDefaultBrowser.
				AlertDialog.Builder alert_back = new AlertDialog.Builder(mainAct, android.R.style.Theme_DeviceDefault_Light_Dialog);
				alert_back.setMessage(lang.getLang("open_default_browser"));

				alert_back.setPositiveButton(lang.getLang("back_finish_msg_yes"), new DialogInterface.OnClickListener() {
					// Ok 클릭시 호출
					public void onClick(DialogInterface dialog, int which) {
						callDefaultBrowser(fragWebView.getUrl());
					}
				});

				alert_back.setNegativeButton(lang.getLang("back_finish_msg_no"), new DialogInterface.OnClickListener() {
					// Cancel 클릭시 호출
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				alert_back.show();
				break;
			case android.R.id.home :
				removeFragment();
				mainAct.setOnKeyBackPressedListener(null);
				break;
		}
		return super.onOptionsItemSelected(item);
	} // end of onOptionsItemSelected()

	/**
	 * Decides how each link is handled and keeps the action bar in step with the page; actionBar
	 * is read once, when this client is created.
	 */
	private class FragmentWebViewClient extends WebViewClient {

		ActionBar actionBar = mainAct.getSupportActionBar();

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url){
			// An "intent:" link is parsed and its data URI opened with ACTION_VIEW. If no app can
			// open it, the store page for the intent's package is opened instead, and any parse or
			// launch failure is only logged.
			if(url.startsWith("intent:")){
				try{
					Intent intent = Intent.parseUri(url,Intent.URI_INTENT_SCHEME);
					Uri uri = Uri.parse(intent.getDataString());
					try {
						Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
						mainAct.startActivity(mIntent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
						Intent intent2 = new Intent(Intent.ACTION_VIEW);
						intent2.setData(Uri.parse("market://details?id="+intent.getPackage()));
						startActivity(intent2);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				// Every branch returns true, so the WebView never loads a link on its own; http
				// and https links are loaded again by view.loadUrl.
				return true;
			}else if(url.startsWith("tel:")){
				// ACTION_DIAL only opens the dialer with the number filled in; it does not place
				// the call.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				try {
					mainAct.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(mainAct, lang.getLang("not_support_call") ,Toast.LENGTH_SHORT).show();
				}
				return true;
			}else if(url.startsWith("sms:") || url.startsWith("mailto:")){
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
				try {
					mainAct.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(mainAct, lang.getLang("not_support_call") ,Toast.LENGTH_SHORT).show();
				}
				return true;
			}else{
				if( !url.contains("vguardend://") && (url.startsWith("http://") || url.startsWith("https://"))){
					view.loadUrl(url);
				}else{
					Toast.makeText(mainAct, lang.getLang("not_support_call") ,Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// While the page loads the title shows its address; onPageFinished then swaps in the
			// page title and moves the address to the subtitle.
			pageUrl = view.getUrl();
			actionBar.setTitle(pageUrl);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			pageUrl = view.getUrl();
			String title = view.getTitle();
			actionBar.setTitle(title);
			actionBar.setSubtitle(pageUrl);
		}
	}

	/**
	 * Clears the WebView cache, then writes back the cookies for the main web view's URL under
	 * that same URL. When that URL is null, it reads the cookies for dn's site domain instead.
	 * After syncing, it removes the fragment tagged "URL_FRAG" with a slide-out-right animation.
	 */
	private void removeFragment(){
		fragWebView.clearCache(true);
		CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(fragWebView.getContext());
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		String cookieString = "";
		if(ActMain.mainWb != null){
			String mainUrl = ActMain.mainWb.getUrl();
			if(mainUrl != null){
				cookieString = cookieManager.getCookie(ActMain.mainWb.getUrl());
			}else{
				cookieString = cookieManager.getCookie(dn.getSiteDomain());
			}
		}
		cookieManager.setCookie(ActMain.mainWb.getUrl(), cookieString);
		cookieSyncManager.sync();
		Fragment fragment = mainAct.getFragmentManager().findFragmentByTag("URL_FRAG");
		FragmentTransaction transaction = mainAct.getFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.animator.frag_anim_hold,R.animator.frag_anim_slide_out_right);
		transaction.remove(fragment);
		transaction.commit();
	}

	/**
	 * Opens the URL in whatever app handles ACTION_VIEW; a failure such as no handler is only
	 * logged.
	 */
	private void callDefaultBrowser(String url){
		try {
			Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(it);
		}catch(Exception e){
			e.printStackTrace();
		}
	} // end of function callDefaultBrowser()

	@Override
	public void onPause() {
		super.onPause();
		// Looks up WebView's public no-argument onPause by name and invokes it on this view; any
		// lookup or invocation failure is only logged.
		if (fragWebView != null) {
			try {
				Class.forName("android.webkit.WebView")
						.getMethod("onPause", (Class[]) null)
						.invoke(fragWebView, (Object[]) null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// Matches onPause by invoking WebView's onResume on the same view, again only logging
			// any failure.
			if (fragWebView != null) {
				Class.forName("android.webkit.WebView")
						.getMethod("onResume", (Class[]) null)
						.invoke(fragWebView, (Object[]) null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
