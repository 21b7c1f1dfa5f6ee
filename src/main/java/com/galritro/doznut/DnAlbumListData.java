/*
 * One row of the album list (ActAlbumList): the folder name, the folder path (given to
 * ActAlbumListSub as listPath), the newest image's file path and the number of images.
 */
package com.galritro.doznut;

/**
 * @package : 앨범 목록 데이터
 */
public class DnAlbumListData {

    //폴더 이름
    private String title;
    //폴더 경로
    private String path;
    //최신 이미지 경로
    private String filePath;
    //이미지 개수
    private Long listFileCnt;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public Long getListFileCnt() {
        return listFileCnt;
    }

    public void setListFileCnt(Long listFileCnt) {
        this.listFileCnt = listFileCnt;
    }
}
