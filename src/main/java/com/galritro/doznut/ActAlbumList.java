/*
 * Shows the device's image folders as an album list, built from two levels of MediaStore queries.
 * onCreate sets up the context, the language helper and the back-press helper, then initSetting
 * runs setLang, setAlbumList and setEvent in that order. getAlbumList reads every image's bucket
 * name. For each new name it runs a second query that counts the images whose folder path ends
 * with that name, and returns the results as JSON objects. setAlbumList turns those objects into
 * DnAlbumListData rows and binds them to the list view through DnAlbumListAdapter, while the close
 * button and the overridden finish slide the screen out downward.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belvatix.doznut.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @package : 어플리케이션 앨범 목록
 */
public class ActAlbumList extends Activity {

    /**
     * Static handle set to the newest instance in onCreate and never reset anywhere in this class.
     */
    public static Activity albumListAct;
    //언어셋
    private ClsLang lang = null;
    //뒤로가기 버튼 DoublePress로 종료
    private ClsBackPressClose backPressClose = null;
    //네비게이션 바
    private LinearLayout albumListCameraRollNavigationBar = null;
    //닫기
    private ImageView albumListCameraRollClose = null;
    //현재 클래스 컨텍스트
    private Context albumListCon = null;
    //앨범 리스트
    private List<DnAlbumListData> albumList = new ArrayList<>();
    //리스트뷰
    private ListView listView = null;
    //리스트뷰 어뎁터
    private DnAlbumListAdapter adapter = null;

    //최초 생성
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null bundle means the system is recreating the activity, so it closes itself
        // instead of rebuilding the list.
        if (savedInstanceState != null) {
            finish();
            return;
        }

        setContentView(R.layout.act_album_list);//레이아웃

        if (albumListCon == null) {
            albumListCon = this;
        }

        if(lang == null) {
            lang = new ClsLang(albumListCon);
        }

        if(backPressClose == null) {
            backPressClose = new ClsBackPressClose(this);
        }

        albumListAct = this;

        //초기화
        initSetting();
    }

    //딜레이 제외한 종료
    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish, so closing uses no enter animation and slides this screen out
        // to the bottom; the close button's finish call also passes through here.
        overridePendingTransition(0,R.anim.anim_slide_out_bottom);
    }

    //초기화
    private void initSetting() {
        setLang();//레이어 언어셋 변경
        setAlbumList();//앨범 리스트
        setEvent();//이벤트 세팅
    }

    //이벤트 세팅
    private void setEvent() {

        //네비게이션 바
        if(albumListCameraRollNavigationBar == null) {
            albumListCameraRollNavigationBar = (LinearLayout) findViewById(R.id.album_list_camera_roll_navigation_bar);
        }

        if(albumListCameraRollClose == null) {
            // The close view found here later gets a LightingColorFilter whose multiply and add
            // are both #ffffff: each channel becomes c*1 + 255, clamped to 255, so its background
            // draws solid white while alpha is kept.
            albumListCameraRollClose = (ImageView) findViewById(R.id.album_list_camera_roll_close);
        }

        //요소 설정
        albumListCameraRollNavigationBar.setBackgroundResource(R.color.pointColor);
        //네비게이션 좌측 백버튼
        albumListCameraRollClose.getBackground().setColorFilter(new LightingColorFilter(Color.parseColor("#ffffff"), Color.parseColor("#ffffff")));

        //클릭 이벤트
        //네비게이션 백버튼
        albumListCameraRollClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the overridden finish, so the slide-down exit applies.
                finish();
            }
        });
    }

    //앨범 리스트
    private void setAlbumList() {

        //앨범 리스트 데이터
        JSONArray jsonArr = getAlbumList(albumListCon);

        // getAlbumList always returns a new array, so this branch always runs and the list view is
        // bound even when there are zero albums.
        if(jsonArr != null) {

            //데이터 루프
            for (int i = 0; i < jsonArr.length(); i++) {

                // A JSONException on one entry only drops that album; the loop carries on with the
                // next entry.
                try {

                    JSONObject obj = jsonArr.getJSONObject(i);

                    String listName = obj.getString("imageListName");
                    String listPath = obj.getString("imageListPath");
                    String listFilePath = obj.getString("imageListFilePath");
                    // The count was stored as the string read from the count column; org.json
                    // getLong parses a numeric string, so "12" becomes 12L.
                    Long listFileCnt = obj.getLong("imageListFileCnt");


                    //리스트 데이터
                    DnAlbumListData nd = new DnAlbumListData();
                    nd.setTitle(listName);
                    nd.setPath(listPath);
                    nd.setFilePath(listFilePath);
                    nd.setListFileCnt(listFileCnt);

                    albumList.add(nd);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            //View 객체에 할당
            if (listView == null) {
                listView = (ListView) findViewById(R.id.album_list);
            }

            if (adapter == null) {
                // The adapter is built once around albumList, so the rows added above are the ones
                // it shows.
                adapter = new DnAlbumListAdapter(ActAlbumList.this, albumList);
            }

            listView.setAdapter(adapter);

        }
    }

    //앨범 리스트
    private JSONArray getAlbumList(Context con) {

        // Holds one JSON object per distinct bucket name, with keys imageListPath, imageLastID,
        // imageListName, imageListFilePath and imageListFileCnt, all stored as strings; it stays
        // empty, never null, when the cursor is null or has no rows.
        JSONArray jsonArr = new JSONArray();

        // The first query fetches only the bucket name of every external image, one row per image,
        // so the same name repeats once per file.
        Cursor cursorTemp = con.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.BUCKET_DISPLAY_NAME}, null, null, null);
        List<String> dirList = new ArrayList<String>();

        if ((cursorTemp != null) && (cursorTemp.getCount() > 0)) {
            for (cursorTemp.moveToFirst(); !(cursorTemp.isAfterLast()); cursorTemp.moveToNext()) {
                // Empty names are skipped here and null names fail the next check, so only
                // non-empty names reach the album query.
                if (cursorTemp.getString(0) != null && ("").contentEquals(cursorTemp.getString(0)))
                    continue;

                if (cursorTemp.getString(0) != null) {
                    // The trailing slash makes the name match the end of a directory path: bucket
                    // Camera becomes Camera/, which matches /storage/emulated/0/DCIM/Camera/.
                    String dirName = cursorTemp.getString(0) + "/";

                    //디렉토리에 (') 문자가 들어있을 경우 쿼리 오류 처리
                    if(dirName.contains("'")) {
                        // Doubling each apostrophe keeps the name valid inside the quoted SQL
                        // literal below, so Bob's/ becomes Bob''s/. Escaping runs before the
                        // duplicate check, so dirList holds escaped names.
                        dirName = dirName.replaceAll("'", "''");
                    }

                    // A name already in dirList, compared ignoring case, skips the query, so
                    // buckets whose names differ only by case give one album.
                    boolean isContain = false;
                    for (int i = 0; i < dirList.size(); i++) {
                        if (dirList.get(i).equalsIgnoreCase(dirName)) {
                            dirList.add(dirName);
                            isContain = true;
                            break;
                        }
                    }
                    if (isContain) {
                        continue;
                    }
                    dirList.add(dirName);

                    // replace strips the file name from DATA and leaves the folder path; like with
                    // a leading % keeps rows whose folder path ends in dirName. For DATA
                    // /storage/emulated/0/DCIM/Camera/a.jpg and DISPLAY_NAME a.jpg the value is
                    // /storage/emulated/0/DCIM/Camera/, which matches Camera/.
                    String where = "replace(" + MediaStore.Images.Media.DATA + ", " + MediaStore.Images.Media.DISPLAY_NAME + ", '') like '%" + dirName + "'";
                    // The getString indexes below read these column positions: 0 is the folder
                    // path, 1 is _ID, 2 is the bucket name, 3 is the file path and 4 is
                    // count(DATA), the number of images the filter matched.
                    String[] projection = {"replace(" + MediaStore.Images.Media.DATA + ", " + MediaStore.Images.Media.DISPLAY_NAME + ", '')", MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA, "count(" + MediaStore.Images.Media.DATA + ")"};
                    // The limit travels inside the sort-order argument after DATE_TAKEN DESC;
                    // because count has no GROUP BY, the result is a single row either way.
                    Cursor cursor = con.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, where, null, MediaStore.Images.Media.DATE_TAKEN + " DESC limit 1");

                    // No row means this name gives no album, and the loop moves to the next bucket
                    // row.
                    if ((cursor == null) || (cursor.getCount() <= 0)) {
                        if (cursor != null) cursor.close();
                        continue;
                    }

                    for (cursor.moveToFirst(); !(cursor.isAfterLast()); cursor.moveToNext()) {

                        // A row becomes an album only when all five columns are non-null and
                        // non-empty; otherwise this folder is left out.
                        if ((cursor.getString(0) != null) && (cursor.getString(1) != null) && (cursor.getString(2) != null) && (cursor.getString(3) != null) && (cursor.getString(4) != null)) {
                            if (!("").contentEquals(cursor.getString(0)) && !("").contentEquals(cursor.getString(1)) && !("").contentEquals(cursor.getString(2)) && !("").contentEquals(cursor.getString(3)) && !("").contentEquals(cursor.getString(4))) {
                                try {

                                    JSONObject json = new JSONObject();
                                    json.put("imageListPath", cursor.getString(0));
                                    json.put("imageLastID", cursor.getString(1));
                                    json.put("imageListName", cursor.getString(2));
                                    json.put("imageListFilePath", cursor.getString(3));
                                    json.put("imageListFileCnt", cursor.getString(4));
                                    jsonArr.put(json);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    cursor.close();
                }
            }

            // dirList is emptied because it served only duplicate detection in this call.
            dirList.clear();
        }
        // The outer cursor is closed after every bucket row has been handled, or at once when
        // empty.
        if (cursorTemp != null) {
            cursorTemp.close();
        }
        return jsonArr;

    }

    /**
     * 언어셋 변경
     */
    private void setLang() {

        // Each key is used twice, as a view id name resolved through getIdentifier and as the
        // ClsLang key, so both must share the name; an unknown id resolves to 0, findViewById
        // gives null and setText throws.
        String[] valStr = {"album_list_camera_roll"};
        TextView[] valTxt = new TextView[valStr.length];

        for(int i=0; i<valStr.length; i++) {
            valTxt[i] = (TextView) findViewById(getResources().getIdentifier(valStr[i], "id", albumListCon.getPackageName()));
            valTxt[i].setText(lang.getLang(valStr[i]));
        }
    }
}
