/*
 * Shows the privacy policy text chosen by the device country and returns RESULT_OK once the user
 * has ticked the agreement box and pressed agree.
 */
package com.lornevio.sdk.ac;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lornevio.base.Comm;
import com.lornevio.base.Res;

import java.util.Locale;

public class PrivacyActivity extends Activity {

    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        setContentView(Res.layout(mContext, "activity_privacy"));

        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        Locale userloc = Locale.getDefault();

        String txtPrivacy;
        String privacyfile;

        // The device country picks the policy file. Malaysia (MY) shares the CN text, and any
        // unlisted country falls back to English.
        String countrycode = userloc.getCountry().toUpperCase();
        switch (countrycode) {
            case "CN":
                privacyfile = "privacy_CN.txt";
                break;
            case "TW":
                privacyfile = "privacy_TW.txt";
                break;
            case "HK":
                privacyfile = "privacy_HK.txt";
                break;
            case "MY":
                privacyfile = "privacy_CN.txt";
                break;
            default:
                privacyfile = "privacy_EN.txt";
        }
        // Policy files are read from assets under GMPrivacy/, so a TW device reads
        // GMPrivacy/privacy_TW.txt.
        txtPrivacy = Comm.getAssetsFile(mContext, "GMPrivacy/" + privacyfile);

        EditText edittextPrivacy = findViewById(Res.Id(mContext, "txtPrivacy"));
        edittextPrivacy.setText(txtPrivacy);
    }


    public void AgreePrivacy_Event(View v) {
        CheckBox cbagree = findViewById(Res.Id(mContext, "cbAgree"));
        // If the box is not ticked, nothing happens: no result is set and the screen stays open.
        if (cbagree.isChecked()) {
            Log.i("", "同意用戶隱私政策");
            setResult(RESULT_OK, null);
            finish();
        }
    }

}
