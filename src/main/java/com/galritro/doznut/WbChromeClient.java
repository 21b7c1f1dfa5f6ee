/*
 * Handles WebView browser-chrome events. JavaScript alerts are confirmed at once. A page's
 * fullscreen video view is laid over the activity's decor view inside a black holder that absorbs
 * touches. onShowCustomView and onHideCustomView share static fields, so each show must be matched
 * by a hide before another view can be shown.
 */
package com.galritro.doznut;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

/*
*
－ 파일명    : WbChromeClient.java
－ description : 웹뷰 크롬클라이언트(alert, 전체화면 비디오 지원)
*
*/
@SuppressLint("HandlerLeak")
class WbChromeClient extends WebChromeClient{

    /**
     * These are static, so every instance shares the activity from the latest constructor call and
     * the one current fullscreen view; null here means nothing is shown.
     */
    private static View mCustomView;
    private static FullscreenHolder mFullscreenContainer;
    private static Activity mActivity;
    private static CustomViewCallback mCustomViewCallback;
    private static int mOriginalOrientation;

    WbChromeClient(Activity act){
        mActivity = act;
    }

    // Alert도 사용할 수 있게 한다.
    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result){
        result.confirm();
        return super.onJsAlert(view, url, message, result);
    }

    // 전체화면 비디오 구현
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second show request while one view is up is refused by telling the new callback its
        // view is already hidden.
        if (mCustomView != null) {
            callback.onCustomViewHidden();
            return;
        }
        mOriginalOrientation = mActivity.getRequestedOrientation();
        FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
        mFullscreenContainer = new FullscreenHolder(mActivity);
        mFullscreenContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT);
        decor.addView(mFullscreenContainer, ViewGroup.LayoutParams.MATCH_PARENT);
        mCustomView = view;
        mCustomViewCallback = callback;
        mActivity.setRequestedOrientation(mOriginalOrientation);
    }

    @Override
    public void onHideCustomView() {
        if (mCustomView == null) {
            return;
        }
        FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
        decor.removeView(mFullscreenContainer);
        mFullscreenContainer = null;
        mCustomView = null;
        // This runs only after the holder is removed, and the null check above ensures the
        // callback was stored by onShowCustomView.
        mCustomViewCallback.onCustomViewHidden();
        mActivity.setRequestedOrientation(mOriginalOrientation);
    }

    /*
     * 전체화면 비디오 홀더
    */
    public class FullscreenHolder extends FrameLayout {

        public FullscreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            // Returning true consumes every touch, so taps never reach the web content under the
            // holder.
            return true;
        }
    }
}
