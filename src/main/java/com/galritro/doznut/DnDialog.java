/*
 * The app's own confirm dialog: a title, a body text and two text buttons (confirm, cancel) in
 * layout dialog_dn. The callers fill the texts, set the click listeners of btnConfirm and btnCancel
 * themselves and close it with closeDialog. One instance is kept and shown again when needed.
 */
package com.galritro.doznut;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.TextView;

import com.belvatix.doznut.R;

/**
 * @package : 확인/취소 다이얼로그
 */
public class DnDialog {

    //다이얼로그
    private Dialog dialog = null;
    //제목
    private TextView txtTitle = null;
    //내용
    private TextView txtBody = null;
    //확인 버튼
    public TextView btnConfirm = null;
    //취소 버튼
    public TextView btnCancel = null;

    public DnDialog(Context con) {
        dialog = new Dialog(con);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_dn);
        // Only the buttons close it, so every caller's listener gets its answer.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        txtTitle = (TextView) dialog.findViewById(R.id.dialog_dn_title);
        txtBody = (TextView) dialog.findViewById(R.id.dialog_dn_body);
        btnConfirm = (TextView) dialog.findViewById(R.id.dialog_dn_confirm);
        btnCancel = (TextView) dialog.findViewById(R.id.dialog_dn_cancel);
    }

    //제목
    public void setTitle(String title) {
        txtTitle.setText(title);
    }

    //내용
    public void setBody(String body) {
        txtBody.setText(body);
    }

    //확인 버튼 문구
    public void setConfirmBtn(String text) {
        btnConfirm.setText(text);
    }

    //취소 버튼 문구
    public void setCancelBtn(String text) {
        btnCancel.setText(text);
    }

    //보여주기
    public void showDialog() {
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    //닫기
    public void closeDialog() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
