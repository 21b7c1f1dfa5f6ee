/*
 * Shows a launch screen whose image is loaded by ClsDnApi.getLaunchImg. After 2000 ms it opens
 * ActMain with no transition and finishes itself. A map received in the pushData extra is passed
 * on to ActMain; without it ActMain starts plain, and pressing back finishes the screen and
 * cancels the pending start.
 */
package com.galritro.doznut;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.android.volley.toolbox.NetworkImageView;
import com.belvatix.doznut.R;

import java.util.HashMap;

/**
 * @package  : 인트로 화면
 */

public class ActIntro extends AppCompatActivity {

    //인트로
    static Activity introAct;

    private Handler handler;

    private HashMap<String, String> pushData = new HashMap<String, String>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_intro);

        introAct = this;

        NetworkImageView introImage = (NetworkImageView) findViewById(R.id.introImage);

        //API 통신 관련 클래스
        ClsDnApi dnApi = new ClsDnApi(this);
        dnApi.getLaunchImg(introImage, "N");

        Intent intent = getIntent();
        // The extra is cast to a String map without a check; a missing extra leaves pushData null,
        // which picks the plain start below.
        pushData = (HashMap<String, String>) intent.getSerializableExtra("pushData");


        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pushData != null) {
                    startActivity(new Intent(getApplicationContext(), ActMain.class).putExtra("pushData", pushData));
                } else {
                    startActivity(new Intent(getApplicationContext(), ActMain.class));
                }
                overridePendingTransition(0, 0);
                finish();

            }
        }, 2000);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if(handler != null) {
            // Removes this handler's queued messages whose what is 0, which includes the one
            // carrying the delayed Runnable, so ActMain is not opened after back.
            handler.removeMessages(0);
        }
    }

}
