/*
 * Adapter of the image grid (ActAlbumListSub): each row holds three square slots, left, center and
 * right (layout item_album_list_sub). A slot without an image is hidden. Thumbnails are read
 * downsampled and kept per row in leftImgArray, centerImgArray and rightImgArray (the activity
 * empties them on fling and on finish). A tap on a slot selects or unselects its image in
 * uploadCntLinkedListImagePath (MediaStore id -> file path, in the order picked), shows or hides the
 * slot's overlay and tells the activity the new count.
 */
package com.galritro.doznut;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belvatix.doznut.R;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * @package : 앨범 서브 목록 어뎁터
 */
public class DnAlbumListSubAdapter extends BaseAdapter {

    //선택된 이미지 (아이디 -> 경로), 선택 순서 유지
    public static LinkedHashMap<Integer, String> uploadCntLinkedListImagePath = new LinkedHashMap<>();
    //좌측, 중앙, 우측 썸네일 (행 위치 -> 이미지)
    public static HashMap<Integer, Bitmap> leftImgArray = new HashMap<>();
    public static HashMap<Integer, Bitmap> centerImgArray = new HashMap<>();
    public static HashMap<Integer, Bitmap> rightImgArray = new HashMap<>();

    //현재 액티비티
    private Activity act = null;
    //이미지 리스트
    private List<DnAlbumListSubData> list = null;
    private LayoutInflater inflater = null;
    //한 칸의 크기(px)
    private int slotSize = 0;

    public DnAlbumListSubAdapter(Activity act, List<DnAlbumListSubData> list) {
        this.act = act;
        this.list = list;
        this.inflater = LayoutInflater.from(act);
        this.slotSize = act.getResources().getDisplayMetrics().widthPixels / 3;

        //화면마다 선택 없이 시작
        uploadCntLinkedListImagePath.clear();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_album_list_sub, parent, false);

            holder = new ViewHolder();
            holder.left = (FrameLayout) convertView.findViewById(R.id.item_album_list_sub_left);
            holder.leftImage = (ImageView) convertView.findViewById(R.id.item_album_list_sub_left_image);
            holder.leftCheck = convertView.findViewById(R.id.item_album_list_sub_left_check);
            holder.center = (FrameLayout) convertView.findViewById(R.id.item_album_list_sub_center);
            holder.centerImage = (ImageView) convertView.findViewById(R.id.item_album_list_sub_center_image);
            holder.centerCheck = convertView.findViewById(R.id.item_album_list_sub_center_check);
            holder.right = (FrameLayout) convertView.findViewById(R.id.item_album_list_sub_right);
            holder.rightImage = (ImageView) convertView.findViewById(R.id.item_album_list_sub_right_image);
            holder.rightCheck = convertView.findViewById(R.id.item_album_list_sub_right_check);

            //정사각형 칸
            ViewGroup.LayoutParams params = convertView.getLayoutParams();
            if (params == null) {
                params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, slotSize);
            }
            params.height = slotSize;
            convertView.setLayoutParams(params);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DnAlbumListSubData data = list.get(position);

        setSlot(position, holder.left, holder.leftImage, holder.leftCheck, data.getLeftImageFilePath(), data.getLeftImageFileId(), leftImgArray);
        setSlot(position, holder.center, holder.centerImage, holder.centerCheck, data.getCenterImageFilePath(), data.getCenterImageFileId(), centerImgArray);
        setSlot(position, holder.right, holder.rightImage, holder.rightCheck, data.getRightImageFilePath(), data.getRightImageFileId(), rightImgArray);

        return convertView;
    }

    //한 칸 세팅
    private void setSlot(int position, FrameLayout slot, ImageView image, final View check, final String path, final String fileId, HashMap<Integer, Bitmap> imgArray) {

        //이미지 없는 칸은 숨김
        if (path == null || fileId == null) {
            slot.setVisibility(View.INVISIBLE);
            slot.setOnClickListener(null);
            image.setImageBitmap(null);
            check.setVisibility(View.GONE);
            return;
        }

        slot.setVisibility(View.VISIBLE);

        //썸네일 (캐시에 없으면 읽어서 저장)
        Bitmap bitmap = imgArray.get(position);
        if (bitmap == null) {
            bitmap = new ClsImageUtil(act).getThumbnail(path, slotSize);
            if (bitmap != null) {
                imgArray.put(position, bitmap);
            }
        }
        image.setImageBitmap(bitmap);

        //선택 표시 (재사용된 뷰도 현재 선택 상태로)
        final Integer id = Integer.valueOf(fileId);
        if (uploadCntLinkedListImagePath.containsKey(id)) {
            check.setVisibility(View.VISIBLE);
        } else {
            check.setVisibility(View.GONE);
        }

        //선택 / 해제
        slot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (uploadCntLinkedListImagePath.containsKey(id)) {
                    uploadCntLinkedListImagePath.remove(id);
                    check.setVisibility(View.GONE);
                } else {
                    uploadCntLinkedListImagePath.put(id, path);
                    check.setVisibility(View.VISIBLE);
                }

                ((ActAlbumListSub) act).updateUploadCnt(uploadCntLinkedListImagePath.size());
            }
        });
    }

    private static class ViewHolder {
        FrameLayout left;
        ImageView leftImage;
        View leftCheck;
        FrameLayout center;
        ImageView centerImage;
        View centerCheck;
        FrameLayout right;
        ImageView rightImage;
        View rightCheck;
    }
}
