/*
 * Builds the app's bottom tab bar and its pop-up option menu from a JSON config, sizing everything
 * from dp values and wiring each entry to a web page or an app action. view() reads the "common"
 * sizes and the "items" array, whose last entry also holds the "option_menu" list, then starts one
 * image download per tab and per option row, numbering tabs from 0 and option rows after them.
 * addImage builds one entry per image and number: numbers below the item count become tabs in the
 * bar, higher ones become rows in the menu. tabTagList maps each entry's type to its number so
 * saveBadgecnt can find a tab's badge later, and the static badge count lets a tab built after a
 * count arrives still show it. view() must run before addImage, because it sets the containers,
 * sizes and arrays that addImage reads.
 */
package com.galritro.doznut;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvatix.doznut.R;
import com.makeramen.roundedimageview.RoundedImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Include_Tabbar implements DoznutInterface {

    /**
     * Shared by every instance: the last count given to saveBadgecnt, read whenever a badged tab
     * is built.
     */
    private static int badgecnt = 0;
    /**
     * Created in view() on the calling thread's looper; saveBadgecnt posts its view changes
     * through it.
     */
    private Handler handler;
    private View include_scroll;
    private Context mContext;
    private ClsSetting setting;
    private ClsDn dn;
    private ClsLang lang;
    /**
     * Tab entries from "items"; the last entry's "option_menu" array becomes optionTabItems. Both
     * are set in view() and stay null before it runs.
     */
    private JSONArray tabItems;
    private JSONArray optionTabItems;
    private JSONObject tabCommonData;
    private JSONObject jsonObject;
    /**
     * Icon of the tab addImage is building; it is overwritten for each tab, so click listeners
     * read the view they are given, not this field.
     */
    private RoundedImageView tabbar_action;
    private TextView badge_cnt = null;
    private LinearLayout tabbar_option_linear;
    /**
     * Clickable row of the option item being built; optionClickSetting attaches its listener to
     * whatever this holds, so it must be set first.
     */
    private LinearLayout clickItem;
    private LinearLayout tabbar_linear;
    /**
     * The most recently constructed instance; each constructor call overwrites it.
     */
    public static Include_Tabbar include_Tabbar;
    private CardView tabbar_option_menu;
    private FrameLayout option_menu_click_another_space;
    /**
     * Maps each entry's "type" to its number (tab index, or item count plus row index); a repeated
     * type keeps the last number put.
     */
    JSONObject tabTagList;
    /**
     * These three start as dp values from the config and hold pixels once view() has scaled them.
     */
    private int tabHeight = 0;
    private int tabOptionMenuHeight = 0;
    private int tabOptionMenuWidth = 0;
    /**
     * Takes the shared views from ActMain's static fields, so ActMain must have set them before
     * this runs; nothing is built until view().
     */
    Include_Tabbar(Context context, JSONObject jsondata) {
        mContext = context;
        jsonObject = jsondata;
        setting = new ClsSetting(context);
        dn = new ClsDn(context);
        lang = new ClsLang(context);
        include_scroll = ActMain.include_scroll;
        tabbar_option_menu = ActMain.tabbar_option_menu;
        include_Tabbar = this;
        option_menu_click_another_space = ActMain.option_menu_click_another_space;
        tabTagList = new JSONObject();
    }

    public void view() {
        handler = new Handler();
        tabbar_linear = (LinearLayout)include_scroll.findViewById(R.id.scroll_addView);
        tabbar_option_linear = (LinearLayout)tabbar_option_menu.findViewById(R.id.tabbar_option_menu_linear);
        try {
            // Any missing key or wrong type here jumps to the catch: the message is logged and the
            // bar is not sized, filled or made visible.
            tabCommonData = jsonObject.getJSONObject("common");
            tabHeight = tabCommonData.getInt("height");
            tabOptionMenuHeight = tabCommonData.getInt("option_menu_height");
            tabOptionMenuWidth = tabCommonData.getInt("option_menu_width");
            DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
            // dp to px: densityDpi / 160 is the scale, so a height of 56 at 480 dpi becomes
            // round(56 × 3.0) = 168 px.
            tabHeight = Math.round(tabHeight * (displayMetrics.densityDpi/160f));
            tabOptionMenuHeight = Math.round(tabOptionMenuHeight * (displayMetrics.densityDpi/160f));
            tabOptionMenuWidth = Math.round(tabOptionMenuWidth * (displayMetrics.densityDpi/160f));
            tabItems = jsonObject.getJSONArray("items");
            // The option rows come from the last tab item; with an empty items array this index is
            // -1, getJSONObject throws, and view() ends in the catch.
            optionTabItems = tabItems.getJSONObject(tabItems.length()-1).getJSONArray("option_menu");
            ViewGroup.LayoutParams params = include_scroll.getLayoutParams();
            params.height = tabHeight;
            include_scroll.setLayoutParams(params);
            ViewGroup.LayoutParams params2 = tabbar_option_menu.getLayoutParams();
            // The card is as tall as all its rows together: 3 rows of 48 px give 144 px.
            params2.height = tabOptionMenuHeight * optionTabItems.length();
            tabbar_option_menu.setLayoutParams(params2);
            for (int i = 0; i < tabItems.length(); i++) {
                try {
                    // Tabs take numbers 0 to n-1 in config order; a tab whose JSON lacks "photo"
                    // gets no download and leaves only a stack trace.
                    new ClsDn.NetworkImageBitmapReturn(this, "add", i).execute(dn.getApiUrl() + tabItems.getJSONObject(i).getString("photo")); // 비트맵 추가
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } // end for()
            for (int i = 0; i < optionTabItems.length(); i++) {
                try {
                    // Option rows are numbered after the tabs: with 5 tabs, row 0 is 5 and row 2
                    // is 7, which is how addImage tells the two kinds apart.
                    new ClsDn.NetworkImageBitmapReturn(this, "add", tabItems.length() + i).execute(dn.getApiUrl() + optionTabItems.getJSONObject(i).getString("photo")); // 비트맵 추가
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } // end for(); 옵션메뉴
            include_scroll.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            dn.dnLog("e", e.getMessage());
        }
    }

    @SuppressLint("Inflateparams")
    @Override
    public void addImage(final int num, Bitmap bitmap) {
        // Defaults for every key read after a failing one: the reads stop at the first missing
        // key, so a tab without "is_badge" also keeps the default alpha, size and color.
        Boolean is_icon_round = false;
        Boolean is_disable = false;
        Boolean is_badge = false;
        String background_color = "ffffff";
        int icon_height = 30;
        int icon_width = 30;
        double alpha = 1.0; // 기본 값. 오류 있으면 재정의로 내용 들어감
        try {
            // For an option row num is past the end of tabItems, so this first read throws and the
            // row keeps every default: white background, 30 dp icon, alpha 1.0.
            is_icon_round = tabItems.getJSONObject(num).getBoolean("is_icon_round");
            is_disable = tabItems.getJSONObject(num).getBoolean("is_disable");
            is_badge = tabItems.getJSONObject(num).getBoolean("is_badge");
            // The config gives a percentage, so 40 becomes 0.4; getLong drops any fraction, so
            // 40.9 also gives 0.4.
            alpha = tabCommonData.getLong("disable_tab_icon_alpha") * 0.01;
            icon_width = tabItems.getJSONObject(num).getInt("icon_width");
            icon_height = tabItems.getJSONObject(num).getInt("icon_height");
            background_color = tabItems.getJSONObject(num).getString("background_color");
        } catch (JSONException e) {
            dn.dnLog("e", e.getMessage());
        }
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Both layouts are inflated on every call; only the one matching num is filled and added.
        LinearLayout tab = (LinearLayout) layoutInflater.inflate(R.layout.item_tabbar, null);
        LinearLayout optionItem = (LinearLayout) layoutInflater.inflate(R.layout.item_tabbar_option_menu, null);
        String type="";
        String option_text="";
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        // Same dp-to-px scale as in view(): a 30 dp icon at 320 dpi becomes 60 px.
        icon_height = Math.round(icon_height * (displayMetrics.densityDpi/160f));
        icon_width = Math.round(icon_width * (displayMetrics.densityDpi/160f));
        // 아이콘 이미지 업, 옵션 분리 아래꺼
        // 일반 탭 바이면
        if (num < tabItems.length()) {
            try {
                type = tabItems.getJSONObject(num).getString("type");
                // Registers the type so saveBadgecnt can find this tab; a count for this type that
                // came earlier has only updated the static count.
                tabTagList.put(type, num);
            } catch (JSONException e) {
                dn.dnLog("e", e.getMessage());
            }
            tabbar_action = (RoundedImageView) tab.findViewById(R.id.tab_round_icon); // 이미지 ID
            LinearLayout.LayoutParams mParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, tabHeight); // weight설정을 위해 필요
            mParam.weight = 1.0f;
            tab.setLayoutParams(mParam); // 탭바의 길이를 1/5로 사용한다.
            // parseColor needs six or eight hex digits after the #; other text throws
            // IllegalArgumentException, which nothing here catches.
            tab.setBackgroundColor(Color.parseColor("#" + background_color));
            ViewGroup.LayoutParams params = tabbar_action.getLayoutParams();
            params.height = icon_height;
            params.width = icon_width;
            tabbar_action.setLayoutParams(params);
            // Only the bitmap gets the rounded or oval shape; the view's background is left
            // unshaped.
            tabbar_action.mutateBackground(false);
            tabbar_action.setImageBitmap(bitmap);
        } else if (num >= tabItems.length()) { // 옵션탭
            try {
                // The config holds a language key; lang turns it into the text shown in the row.
                option_text = lang.getLang(optionTabItems.getJSONObject(num-tabItems.length()).getString("option_text"));
                type = optionTabItems.getJSONObject(num-tabItems.length()).getString("type");
                tabTagList.put(type, num);
            } catch (JSONException e) {
                dn.dnLog("e", e.getMessage());
            }
            ImageView option_image = (ImageView) optionItem.findViewById(R.id.option_image);
            TextView option_text_text = (TextView) optionItem.findViewById(R.id.option_text);
            clickItem = (LinearLayout) optionItem.findViewById(R.id.tabbar_option_menu_item);
            // Width is the configured menu width; height is row height times row count, the same
            // as the whole card, with weight 1.
            LinearLayout.LayoutParams mParam = new LinearLayout.LayoutParams(tabOptionMenuWidth,tabOptionMenuHeight * optionTabItems.length()); // weight설정을 위해 필요
            mParam.weight = 1.0f;
            optionItem.setLayoutParams(mParam); // 아이템
            optionItem.setBackgroundColor(Color.parseColor("#"+background_color));
            ViewGroup.LayoutParams params = option_image.getLayoutParams();
            params.height = icon_height;
            params.width = icon_width;
            option_image.setLayoutParams(params);
            option_image.setImageBitmap(bitmap);
            ViewGroup.LayoutParams params2 = option_text_text.getLayoutParams();
            // The text gets the icon's height so the row's two views share one height.
            params2.height = icon_height;
            option_text_text.setLayoutParams(params2);
            option_text_text.setText(option_text);
        }
        // Only a tab gets these; an option row has none of them.
        if (num < tabItems.length()) {
            // The "my" tab is dimmed and disabled while login is not in use.
            if(("my".contentEquals(type)) && !setting.isUseLogin()){
                tabbar_action.setAlpha((float)alpha);
                tabbar_action.setEnabled(false);
            }
            // Badge state comes from the static count. badge_cnt keeps the count view of the latest
            // badged tab; saveBadgecnt reads it only to know that one was built.
            if (is_badge) { // true
                RelativeLayout badge_view;
                badge_view = (RelativeLayout) tab.findViewById(R.id.badge_view);
                badge_cnt = (TextView) tab.findViewById(R.id.badge_cnt);
                // A count of 0 hides the badge; otherwise the capped count is shown.
                if (badgecnt == 0) {
                    badge_view.setVisibility(View.GONE);
                } else {
                    badge_view.setVisibility(View.VISIBLE);
                    badge_cnt.setText(checkBadgecnt(badgecnt)); // 0~99 전달
                }
            }
            tabbar_action.setOval(is_icon_round); // 아이콘 둥글게
            if (is_disable) { // 버튼 비활성화 여부
                tabbar_action.setEnabled(false);
                tabbar_action.setAlpha((float)alpha);
            }
            // The icon and its tab carry num, the item's index in the config. Clicks read tabItems at
            // this tag, and saveBadgecnt and changeImage find the tab by it, whatever order the
            // downloads finish in.
            tabbar_action.setTag(num);
            tab.setTag(num);
            // A bitmap smaller than the view is repeated in both directions to fill it.
            tabbar_action.setTileModeX(Shader.TileMode.REPEAT);
            tabbar_action.setTileModeY(Shader.TileMode.REPEAT);
        }
        if (num < tabItems.length()) { // 일반 탭이면
            // Every tab whose type is not "optionMenu" opens its URL; the "optionMenu" tab only
            // toggles the pop-up.
            if(!"optionMenu".contentEquals(type)) {
                tabbar_action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Tapping a page tab first closes an open menu, then loads the page.
                            if(checkOptionMenuVisible()){
                                turnOffOptionMenu();
                            }
                            // The tag, not the tabbar_action field, picks the entry, because the
                            // field points at the last tab built.
                            String tabUrl = tabItems.getJSONObject((Integer) v.getTag()).getString("url");
                            if (tabUrl.contains("openAppAction")) {
                                // The login status fills the URL's %s placeholder; any other %,
                                // as in an encoded character, stays as it is.
                                ActMain.mainWb.loadUrl(tabUrl.replace("%s", setting.getLoginStatus())); // openAppAction URL에 로그인 상태 전달
                            } else {
                                ActMain.mainWb.loadUrl(tabUrl);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }else{
                tabbar_action.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        if(!checkOptionMenuVisible()) {
                            turnOnOptionMenu();
                            // The space shown with the menu gets its close listener each time the
                            // menu opens, so tapping it hides both views.
                            option_menu_click_another_space.setOnClickListener(new View.OnClickListener(){
                                @Override
                                public void onClick(View v) {
                                    turnOffOptionMenu();
                                }
                            });
                        }else{
                            turnOffOptionMenu();
                        }
                    }
                });
            }
            // Tabs join the bar in the order addImage is called, not by their number.
            tabbar_linear.addView(tab);// id=tabbar_linear 하위 탭들이 뷰에 추가됨
        }else if(num >= tabItems.length()){
            optionClickSetting(type);
            tabbar_option_linear.addView(optionItem); // 하위 탭들이 뷰에 추가됨
        }
    }
    /**
     * Anything but GONE counts as open, so an INVISIBLE menu is treated as shown and a tap on the
     * menu tab closes it.
     */
    private Boolean checkOptionMenuVisible(){
        if(tabbar_option_menu.getVisibility() != View.GONE){
            return true;
        }else{
            return false;
        }
    }
    /**
     * The menu and the space around it are always shown and hidden together, which is what lets a
     * tap outside close the menu.
     */
    private void turnOnOptionMenu(){
        tabbar_option_menu.setVisibility(View.VISIBLE);
        option_menu_click_another_space.setVisibility(View.VISIBLE);
    }
    private void turnOffOptionMenu(){
        tabbar_option_menu.setVisibility(View.GONE);
        option_menu_click_another_space.setVisibility(View.GONE);
    }
    /**
     * Only these two types get a listener; any other option row is shown but does nothing when
     * tapped.
     */
    private void optionClickSetting(String type){
        switch(type){
            case "optionMenuAppSetting" :
                clickItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        turnOffOptionMenu();
                        Intent intent;
                        // API 26 (Android 8.0) and up opens ActSettingOreo; older versions open
                        // ActSetting.
                        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                            intent = new Intent(ActMain.mainAct,ActSettingOreo.class);
                        }else{
                            intent = new Intent(ActMain.mainAct,ActSetting.class);
                        }
                        ActMain.mainAct.startActivity(intent);
                    }
                });
                break;
            case "optionMenuAppFinish" :
                clickItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActMain.mainAct.finish();
                    }
                });
                break;
        }
    }
    @Override
    public void changeImage(int num, Bitmap bitmap) {
        // num is the tab's index in the config, which addImage set as the tab's tag.
        LinearLayout tab = (LinearLayout)tabbar_linear.findViewWithTag(num); // num : 탭의 번호.
        // Precondition: a tab with this tag must already be in the bar; otherwise findViewWithTag
        // returns null and this line throws.
        RoundedImageView tab_img = (RoundedImageView) tab.findViewById(R.id.tab_round_icon); // 이미지 ID
        tab_img.setImageBitmap(bitmap);
        tabbar_linear.invalidate();
    }

    public void saveBadgecnt(String key, final int cnt) {
        // Stored first, even if the lookup below fails, so a tab built later still shows this
        // count.
        badgecnt = cnt;
        try {
            // Throws JSONException, logged below, if no entry of this type has been added yet;
            // then no view changes.
            int pos = tabTagList.getInt(key);
            // The tab is found by its config index, its tag. An option item's key has no tab in
            // the bar and throws a NullPointerException.
            final RelativeLayout badgeview = (RelativeLayout)tabbar_linear.findViewWithTag(pos).findViewById(R.id.badge_view);
            // The changes run through the handler made in view(), so callers need not be on that
            // handler's thread.
            handler.post(new Runnable() {
                @Override public void run() {
                    if (badge_cnt != null) {
                        if (cnt == 0) { // 뱃지가 0인경우 안보이게
                            badgeview.setVisibility(View.GONE);
                        } else { // 1이상이면
                            badgeview.setVisibility(View.VISIBLE);
                            ((TextView) badgeview.findViewById(R.id.badge_cnt)).setText(checkBadgecnt(cnt));
                        }
                    }
                }
            });
        } catch (JSONException e) {
            dn.dnLog("e", e.getMessage());
        }
    }
    /**
     * Caps the shown text: 7 gives "7", 99 gives "99", 100 gives "99+".
     */
    private String checkBadgecnt(int cnt){
        if(cnt > 99){
            return "99+";
        }else{
            return cnt+"";
        }
    }
}
