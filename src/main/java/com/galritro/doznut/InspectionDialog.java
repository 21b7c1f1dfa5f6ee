/*
 * Shown while the site is under maintenance (initAppInfo answers INSPECTION): a title, the end date
 * and the notice text, in layout dialog_inspection. It has no buttons; the caller makes it not
 * cancelable, so it stays until the app is closed.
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
 * @package : 점검 안내 다이얼로그
 */
public class InspectionDialog extends Dialog {

    public InspectionDialog(Context context, String endDate, String content) {
        super(context);

        ClsLang lang = new ClsLang(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_inspection);

        TextView inspectionTitle = (TextView) findViewById(R.id.inspection_title);
        TextView inspectionEndDate = (TextView) findViewById(R.id.inspection_end_date);
        TextView inspectionContent = (TextView) findViewById(R.id.inspection_content);

        inspectionTitle.setText(lang.getLang("inspection_title"));
        inspectionEndDate.setText(lang.getLang("inspection_end_date") + " " + endDate);
        inspectionContent.setText(content);
    }
}
