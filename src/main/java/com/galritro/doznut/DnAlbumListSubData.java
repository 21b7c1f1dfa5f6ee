/*
 * One row of the image grid (ActAlbumListSub): up to three images, left, center and right, each a
 * file path and its MediaStore id. A slot that was never set stays null (the last row can be short).
 */
package com.galritro.doznut;

/**
 * @package : 앨범 서브 목록 데이터
 */
public class DnAlbumListSubData {

    //좌측
    private String leftImageFilePath;
    private String leftImageFileId;
    //중앙
    private String centerImageFilePath;
    private String centerImageFileId;
    //우측
    private String rightImageFilePath;
    private String rightImageFileId;

    public String getLeftImageFilePath() {
        return leftImageFilePath;
    }

    public void setLeftImageFilePath(String leftImageFilePath) {
        this.leftImageFilePath = leftImageFilePath;
    }

    public String getLeftImageFileId() {
        return leftImageFileId;
    }

    public void setLeftImageFileId(String leftImageFileId) {
        this.leftImageFileId = leftImageFileId;
    }

    public String getCenterImageFilePath() {
        return centerImageFilePath;
    }

    public void setCenterImageFilePath(String centerImageFilePath) {
        this.centerImageFilePath = centerImageFilePath;
    }

    public String getCenterImageFileId() {
        return centerImageFileId;
    }

    public void setCenterImageFileId(String centerImageFileId) {
        this.centerImageFileId = centerImageFileId;
    }

    public String getRightImageFilePath() {
        return rightImageFilePath;
    }

    public void setRightImageFilePath(String rightImageFilePath) {
        this.rightImageFilePath = rightImageFilePath;
    }

    public String getRightImageFileId() {
        return rightImageFileId;
    }

    public void setRightImageFileId(String rightImageFileId) {
        this.rightImageFileId = rightImageFileId;
    }
}
