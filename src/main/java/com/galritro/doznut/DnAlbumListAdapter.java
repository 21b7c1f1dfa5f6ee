/*
 * Adapter of the album list (ActAlbumList). Each row shows the folder's newest image as a small
 * thumbnail, the folder name and the image count (layout item_album_list). A tap on a row opens
 * ActAlbumListSub for that folder, passing its path as the listPath extra.
 */
package com.galritro.doznut;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvatix.doznut.R;

import java.util.HashMap;
import java.util.List;

/**
 * @package : 앨범 목록 어뎁터
 */
public class DnAlbumListAdapter extends BaseAdapter {

    //썸네일 크기(px)
    private static final int THUMB_SIZE = 100;

    //현재 액티비티
    private Activity act = null;
    //앨범 리스트
    private List<DnAlbumListData> list = null;
    private LayoutInflater inflater = null;

    public DnAlbumListAdapter(Activity act, List<DnAlbumListData> list) {
        this.act = act;
        this.list = list;
        this.inflater = LayoutInflater.from(act);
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
            convertView = inflater.inflate(R.layout.item_album_list, parent, false);

            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.item_album_list_image);
            holder.title = (TextView) convertView.findViewById(R.id.item_album_list_title);
            holder.cnt = (TextView) convertView.findViewById(R.id.item_album_list_cnt);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final DnAlbumListData data = list.get(position);

        holder.title.setText(data.getTitle());
        holder.cnt.setText(String.valueOf(data.getListFileCnt()));
        holder.image.setImageBitmap(new ClsImageUtil(act).getThumbnail(data.getFilePath(), THUMB_SIZE));

        //앨범 선택 -> 서브 목록
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> map = new HashMap<>();
                map.put("listPath", data.getPath());
                new ClsDn(act).moveActivityDatas(act, ActAlbumListSub.class, map);
            }
        });

        return convertView;
    }

    private static class ViewHolder {
        ImageView image;
        TextView title;
        TextView cnt;
    }
}
