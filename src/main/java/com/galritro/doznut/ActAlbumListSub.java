/*
 * Shows the images of one folder as rows of three thumbnails and lets the user pick images to
 * upload. onCreate collects the helpers, then initSetting runs setLang, setAlbumListSub and
 * setEvent in that order. getAlbumList reads the folder path from the listPath intent extra and
 * queries MediaStore for its images, newest first, and setAlbumListSub packs them three per
 * DnAlbumListSubData row for DnAlbumListSubAdapter. The adapter's static selection map and image
 * arrays are shared state: the upload button reads the map, while fling scrolling and finish empty
 * the arrays. updateUploadCnt shows or hides the count badge and the upload button.
 */
package com.galritro.doznut;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvatix.doznut.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @package : 어플리케이션 앨범 서브 목록
 */
public class ActAlbumListSub extends Activity {

    /**
     * Static handle set to the newest instance in onCreate; it gives static access to the public
     * updateUploadCnt.
     */
    public static ActAlbumListSub albumListSubAct;
    //언어셋
    private ClsLang lang = null;
    //뒤로가기 버튼 DoublePress로 종료
    private ClsBackPressClose backPressClose = null;
    //네비게이션 바
    private RelativeLayout albumListSubNavigationBar = null;
    //업로드 카운트
    private TextView albumListSubUploadCnt = null;
    /**
     * Container around the count text; updateUploadCnt toggles its visibility together with the
     * upload button.
     */
    private FrameLayout albumListSubUploadCntBack = null;
    //업로드 버튼
    private TextView albumListSubUploadBtn = null;
    //네비게이션 좌측 백버튼
    private ImageView albumListSubBack = null;
    //리스트
    private static ListView listGridView = null;
    //현재 클래스 컨텍스트
    private Context albumListSubCon = null;
    //앨범 리스트
    private List<DnAlbumListSubData> rowList = new ArrayList<>();
    //리스트뷰 어뎁터
    private DnAlbumListSubAdapter adapter = null;
    //업로드 프로그레스 바
    private LinearLayout photoProgress = null;

    /**
     * Supplies mediaScan and getCacheFolder for the upload step.
     */
    private ClsDn clsDn = null;
    //API 통신 관련 클래스
    private ClsDnApi dnApi = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null bundle means the activity is being recreated, so it closes instead of
        // rebuilding the grid.
        if (savedInstanceState != null) {
            finish();
            return;
        }

        setContentView(R.layout.act_album_list_sub);//레이아웃

        if (albumListSubCon == null) {
            albumListSubCon = this;
        }

        albumListSubAct = this;

        if(photoProgress == null) {
            // Looked up here, before initSetting, because the upload click handler makes it
            // visible.
            photoProgress = (LinearLayout) findViewById(R.id.photo_progress);
        }

        if(lang == null) {
            lang = new ClsLang(albumListSubCon);
        }

        if(clsDn == null) {
            clsDn = new ClsDn(albumListSubCon);
        }

        if(dnApi == null) {
            dnApi = new ClsDnApi(albumListSubCon);
        }

        if(backPressClose == null) {
            backPressClose = new ClsBackPressClose(this);
        }

        //초기화
        initSetting();
    }

    //딜레이 제외한 종료
    @Override
    public void finish() {
        super.finish();
        // Keeps the screen below in place while this one slides out to the left.
        overridePendingTransition(R.anim.anim_hold,R.anim.anim_slide_out_left);

        //종료시 bitmap 메모리 해제
        unbindDrawables(listGridView);
        // Drawables are detached first, so the views no longer hold their bitmaps when the
        // collection request runs. The adapter's static image arrays outlive this instance and are
        // emptied afterwards.
        System.gc();
        if(DnAlbumListSubAdapter.leftImgArray.size() > 0) {
            DnAlbumListSubAdapter.leftImgArray.clear();
        }

        if(DnAlbumListSubAdapter.centerImgArray.size() > 0) {
            DnAlbumListSubAdapter.centerImgArray.clear();
        }

        if(DnAlbumListSubAdapter.rightImgArray.size() > 0) {
            DnAlbumListSubAdapter.rightImgArray.clear();
        }
    }

    //종료시
    @Override
    protected void onDestroy() {
        super.onDestroy();

        //종료시 bitmap 메모리 해제
        unbindDrawables(listGridView);
        // Repeats the unbinding for destruction that skips finish; a second pass over views that
        // were already cleared just sets nulls again.
        System.gc();
    }

    //view 삭제
    private void unbindDrawables(View view) {
        // Walks the view tree depth first: image views lose their drawable and every background
        // loses its callback. A group's own background is removed only after all its children are
        // done, and null input returns at once.
        if(view == null)
            return;
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView)view;
            imageView.setImageDrawable(null);
        }
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            view.setBackgroundResource(0);
        }
    }

    //초기화
    private void initSetting() {
        setLang();//레이어 언어셋 변경
        setAlbumListSub();//앨범 서브 리스트
        setEvent();//이벤트 세팅
    }

    //이벤트 세팅
    private void setEvent() {

        //설정 관련 클래스
        final ClsSetting setting = new ClsSetting(albumListSubCon);

        //데이터 업로드 카운트
        if (albumListSubUploadCnt == null) {
            // The count views are found only here, so updateUploadCnt must not run before
            // initSetting reaches setEvent.
            albumListSubUploadCnt = (TextView) findViewById(R.id.album_list_sub_upload_cnt);
        }

        if (albumListSubUploadCntBack == null) {
            albumListSubUploadCntBack = (FrameLayout) findViewById(R.id.album_list_sub_upload_cnt_back);
        }

        //네비게이션 바
        if(albumListSubNavigationBar == null) {
            albumListSubNavigationBar = (RelativeLayout) findViewById(R.id.album_list_sub_back_navigation_bar);
        }

        if(albumListSubBack == null) {
            albumListSubBack = (ImageView) findViewById(R.id.album_list_sub_back_close);
        }

        if(albumListSubUploadBtn == null) {
            // The back icon below gets the same white LightingColorFilter as the album list close
            // button, turning its colour channels white while keeping alpha.
            albumListSubUploadBtn = (TextView) findViewById(R.id.album_list_sub_upload_btn);
        }

        //요소 설정
        albumListSubNavigationBar.setBackgroundResource(R.color.pointColor);
        //네비게이션 좌측 백버튼
        albumListSubBack.getBackground().setColorFilter(new LightingColorFilter(Color.parseColor("#ffffff"), Color.parseColor("#ffffff")));

        //클릭 이벤트
        //네비게이션 백버튼
        albumListSubBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //업로드 버튼
        albumListSubUploadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The progress view is shown as soon as the button is tapped, before any scan or
                // upload.
                photoProgress.setVisibility(View.VISIBLE);

                //선택이 들어간 항목을 루프
                ArrayList<Integer> keySet = new ArrayList<>(DnAlbumListSubAdapter.uploadCntLinkedListImagePath.keySet());
                ArrayList<String> imgPath = new ArrayList<>();
                // The keys are copied into a list so the loop can walk them by index, from last to
                // first in the map's key order; each key maps to a chosen image path.
                for (int i = keySet.size() - 1; i >= 0; i--) {

                    String tempPath = DnAlbumListSubAdapter.uploadCntLinkedListImagePath.get(keySet.get(i));

                    // Every chosen file is media-scanned first, whatever the album type.
                    clsDn.mediaScan(new File(tempPath));

                    // getAlbumType is read again for each path. login uploads nothing, join sends
                    // each path to setProfileImageUpload one call at a time (two picks make two
                    // calls), and post only collects the path.
                    if (("login").contentEquals(setting.getAlbumType())) {
                        //로그인 시에는 업로드하지 않음
                    } else if (("join").contentEquals(setting.getAlbumType())) {
                        dnApi.setProfileImageUpload(tempPath);
                    } else if (("post").contentEquals(setting.getAlbumType())) {
                        imgPath.add(tempPath);
                    }

                }

                // post sends every collected path in one postImageMultUpload call, in the reversed
                // order built above: keys 1, 2, 3 give paths 3, 2, 1.
                if (("post").contentEquals(setting.getAlbumType())) {

                    //이미지 선택 완료
                    dnApi.postImageMultUpload(imgPath);

                }

                //파일 형식으로 이미지 디렉토리 잡음
                File imgDirFile = new File(clsDn.getCacheFolder());//폴더명 잡고
                // The cache folder is scanned once, after the per-file loop.
                clsDn.mediaScan(imgDirFile);

                // login sends nothing, so no upload ends by closing this screen; the progress view
                // is hidden again once the tap is handled.
                if (("login").contentEquals(setting.getAlbumType())) {
                    photoProgress.post(new Runnable() {
                        public void run() {
                            photoProgress.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }

    //앨범 서브 리스트
    private void setAlbumListSub() {

        //앨범 리스트 데이터
        JSONArray jsonArr = getAlbumList(albumListSubCon);

        //좌측, 중앙, 우측 위치값
        int lIndex = 0;
        // lIndex, cIndex and rIndex hold the next 1-based position for the left, center and right
        // slots. They start at 1, 2 and 3 and each moves on by 3 once used, so position p lands in
        // slot (p-1) mod 3.
        int cIndex = 0;
        int rIndex = 0;
        // Holds the total image count, so a final row with only one or two images is still
        // emitted.
        int lastIndex = 0;

        //좌측
        String ldataName = "";
        // Slot strings start empty; an empty name marks a slot with no image when the row is
        // built.
        String ldataPath = "";
        String ldataId = "";
        //중앙
        String cdataName = "";
        String cdataPath = "";
        String cdataId = "";
        //우측
        String rdataName = "";
        String rdataPath = "";
        String rdataId = "";

        //리스트의 마지막값
        lastIndex = jsonArr.length();
        //좌측
        lIndex = 1;
        //중앙
        cIndex = 2;
        //우측
        rIndex = 3;
        //데이터 루프
        for (int i = 0; i < jsonArr.length(); i++) {

            try {

                //각각의 데이터 추출
                JSONObject obj = jsonArr.getJSONObject(i);
                // Made 1-based so it lines up with the slot counters.
                int index = i + 1;

                //좌측 데이터
                if (index == lIndex) {

                    ldataName = obj.getString("imageName");
                    ldataPath = obj.getString("imageFilePath");
                    ldataId = obj.getString("imageFileId");
                } else if (index == cIndex) {//중앙 데이터
                    cdataName = obj.getString("imageName");
                    cdataPath = obj.getString("imageFilePath");
                    cdataId = obj.getString("imageFileId");

                } else if (index == rIndex) {//우측 데이터

                    rdataName = obj.getString("imageName");
                    rdataPath = obj.getString("imageFilePath");
                    rdataId = obj.getString("imageFileId");
                }

                // A row is emitted when the right slot fills or at the last image. With 5 images,
                // position 3 emits a full row; then 4 fills left and 5 fills center and, being
                // last, emits a row whose right slot stays unset.
                if (index == lastIndex || index == rIndex) {

                    DnAlbumListSubData nd = new DnAlbumListSubData();

                    // A slot is set only when its name, path and id are all non-empty.
                    // getAlbumList already drops rows with empty values, so in practice only
                    // unfilled slots are skipped.
                    if (!("").contentEquals(ldataName)) {
                        if (!("").contentEquals(ldataPath) && !("").contentEquals(ldataId)) {
                            nd.setLeftImageFilePath(ldataPath);
                            nd.setLeftImageFileId(ldataId);
                        }
                    }

                    if (!("").contentEquals(cdataName)) {
                        if (!("").contentEquals(cdataPath) && !("").contentEquals(cdataId)) {
                            nd.setCenterImageFilePath(cdataPath);
                            nd.setCenterImageFileId(cdataId);
                        }
                    }

                    if (!("").contentEquals(rdataName)) {
                        if (!("").contentEquals(rdataPath) && !("").contentEquals(rdataId)) {
                            nd.setRightImageFilePath(rdataPath);
                            nd.setRightImageFileId(rdataId);
                        }
                    }

                    rowList.add(nd);

                    //초기화
                    ldataName = "";
                    ldataPath = "";
                    ldataId = "";

                    cdataName = "";
                    cdataPath = "";
                    cdataId = "";

                    rdataName = "";
                    rdataPath = "";
                    rdataId = "";

                }


                // Advances only the counter of the slot just used; each counter matches one
                // position in three, so exactly one branch runs per index.
                if (index == lIndex) {
                    lIndex = lIndex + 3;
                } else if (index == cIndex) {
                    cIndex = cIndex + 3;
                } else if (index == rIndex) {
                    rIndex = rIndex + 3;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // The adapter is built once around rowList, the rows filled above.
        if (adapter == null) {
            adapter = new DnAlbumListSubAdapter(ActAlbumListSub.this, rowList);
        }

        //View 객체에 할당
        listGridView = (ListView) findViewById(R.id.album_list_sub_list_grid);
        listGridView.setAdapter(adapter);
        // Only a fling does anything: it empties the adapter's static left, center and right image
        // arrays. Touch scrolling and idle do nothing, and onScroll is empty.
        listGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                switch(scrollState){
                    case SCROLL_STATE_TOUCH_SCROLL:
                        break;
                    case SCROLL_STATE_IDLE:
                        break;
                    case SCROLL_STATE_FLING:
                        if(DnAlbumListSubAdapter.leftImgArray.size() > 0) {
                            DnAlbumListSubAdapter.leftImgArray.clear();
                        }

                        if(DnAlbumListSubAdapter.centerImgArray.size() > 0) {
                            DnAlbumListSubAdapter.centerImgArray.clear();
                        }

                        if(DnAlbumListSubAdapter.rightImgArray.size() > 0) {
                            DnAlbumListSubAdapter.rightImgArray.clear();
                        }
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    //카운트 업데이트
    public void updateUploadCnt(int count) {

        // A count above 0 shows the badge with the number and the upload button, so 3 shows "3".
        // Zero or less hides both and leaves the old text in the hidden badge.
        if (count > 0) {
            albumListSubUploadCntBack.setVisibility(View.VISIBLE);
            albumListSubUploadCnt.setText(String.valueOf(count));
            albumListSubUploadBtn.setVisibility(View.VISIBLE);
        } else {
            albumListSubUploadCntBack.setVisibility(View.GONE);

            albumListSubUploadBtn.setVisibility(View.GONE);
        }

    }

    //앨범 리스트
    private JSONArray getAlbumList(Context con) {

        // Holds one object per image in the folder, with string keys imageName, imageFilePath and
        // imageFileId, newest first; it stays empty when the path is empty or nothing matches.
        JSONArray jsonArr = new JSONArray();

        // The listPath extra must be present, because a null value makes the contains call below
        // throw.
        String whereVal = getIntent().getStringExtra("listPath");

        //디렉토리에 (') 문자가 들어있을 경우 쿼리 오류 처리
        if(whereVal.contains("'")) {
            // Doubling apostrophes keeps the path valid inside the quoted SQL literal, so a/Bob's/
            // becomes a/Bob''s/.
            whereVal = whereVal.replaceAll("'", "''");
        }

        // An empty path runs no query and yields the empty array.
        if(!("").contentEquals(whereVal)) {

            // Suffix match on the folder path: /storage/emulated/0/DCIM/Camera/ matches
            // .../DCIM/Camera/a.jpg but not .../DCIM/Camera/sub/b.jpg, whose folder path ends in
            // sub/.
            String where = "replace(" + MediaStore.Images.Media.DATA + ", " + MediaStore.Images.Media.DISPLAY_NAME + ", '') like '%" + whereVal + "'";
            // The getString indexes below use these positions: 0 is the bucket name, 1 is the file
            // path and 2 is _ID.
            String[] projection = {MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
            // Newest first by DATE_TAKEN, so the most recent image becomes the left slot of the
            // top row.
            Cursor cursor = con.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, where, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");

            if ((cursor != null) && (cursor.getCount() > 0)) {
                for (cursor.moveToFirst(); !(cursor.isAfterLast()); cursor.moveToNext()) {

                    // Rows with any null or empty column are skipped, so every stored object has
                    // all three values.
                    if ((cursor.getString(0) != null) && (cursor.getString(1) != null) && (cursor.getString(2) != null)) {


                        if (!("").contentEquals(cursor.getString(0)) && !("").contentEquals(cursor.getString(1)) && !("").contentEquals(cursor.getString(2))) {
                            try {
                                //Continuing to store the file name data in the array

                                JSONObject json = new JSONObject();
                                json.put("imageName", cursor.getString(0));
                                json.put("imageFilePath", cursor.getString(1));
                                json.put("imageFileId", cursor.getString(2));
                                jsonArr.put(json);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                    }

                }

            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return jsonArr;

    }

    //언어셋 변경
    private void setLang() {

        // Each key is both a view id name and a ClsLang key; a missing id gives a null view and
        // setText throws.
        String[] valStr = {"album_list_sub_back", "album_list_sub_upload_btn"};
        TextView[] valTxt = new TextView[valStr.length];

        for(int i=0; i<valStr.length; i++) {
            valTxt[i] = (TextView) findViewById(getResources().getIdentifier(valStr[i], "id", albumListSubCon.getPackageName()));
            valTxt[i].setText(lang.getLang(valStr[i]));
        }
    }

}
