/*
 * Lists up to maxusernum saved accounts in fixed slot views and returns the chosen account's
 * credentials to the caller. Slots are found by resource names built from an index, such as f0,
 * username0 and btn0. initclick wires each slot's name and delete button once, and showlist fills
 * slots from GMUsersManage and hides the rest. Tapping a name finishes with RESULT_OK and the
 * UserName and Password extras. The delete button removes that account and refills the slots, and
 * btnuserlistclose finishes with RESULT_CANCELED.
 */
package com.lornevio.sdk.ac;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.lornevio.base.Res;
import com.lornevio.sdk.GMUsersManage;

import java.util.ArrayList;
import java.util.Map;

public class GMUserListActivity extends Activity {

    private Context mContext;
    public ArrayList<Map<String, String>> userList = null;
    public GMUsersManage userManage = null;
    /**
     * This is the slot count. The layout must define f, username and btn views for indexes 0 to
     * maxusernum − 1, because their findViewById results are used without null checks.
     */
    private int maxusernum = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(Res.layout(mContext, "activity_gmuser_list"));

        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        AppsFlyerLib.getInstance().sendDeepLinkData(this);

        initclick();
        showlist();


    }

    public void showlist() {
        userManage = new GMUsersManage(this);
        // Requests at most maxusernum entries of type 1003. Slot i shows entry i, so with 3 users
        // slots 0–2 become visible and the second loop hides slots 3–9.
        userList = userManage.GetUserList(1003, maxusernum);

        int i = 0;
        for (; i < userList.size(); i++) {
            Map<String, String> item = userList.get(i);
            // 显示用户名
            FrameLayout f = findViewById(Res.Id(mContext, "f" + i));
            f.setVisibility(View.VISIBLE);
            TextView textUserName = findViewById(Res.Id(this, "username" + i));
            textUserName.setText(item.get("UserName"));
        }
        for (; i < maxusernum; i++) {
            FrameLayout f = findViewById(Res.Id(this, "f" + i));
            f.setVisibility(View.INVISIBLE);
        }
    }

    public void initclick() {
        int i = 0;
        for (; i < maxusernum; i++) {
            TextView textUserName = findViewById(Res.Id(this, "username" + i));
            textUserName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The index comes from the view's resource name, e.g. "username3" gives 3. It
                    // points into userList, which showlist rebuilds after every change.
                    String resName = getResources().getResourceEntryName(view.getId());
                    int position = Integer.parseInt(resName.replace("username", ""));
                    LoginUser(userList.get(position));
                }

            });

            // Delete buttons use the same index scheme, so "btn4" deletes userList entry 4.
            Button btn = findViewById(Res.Id(this, "btn" + i));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String resName = getResources().getResourceEntryName(view.getId());
                    int position = Integer.parseInt(resName.replace("btn", ""));
                    deleteUserLogin(userList.get(position));
                }
            });
        }
    }

    public void deleteUserLogin(Map<String, String> User) {
        Log.i("click", "GMLog_ " + User.get("UserId"));
        // Deletes by the row's UserName. The list is reloaded afterwards so slots and indexes match
        // again.
        userManage.deleteUserLogin(User.get("UserName"));
        showlist();
    }

    public void LoginUser(Map<String, String> User) {
        Intent intent = new Intent();
        // Both values are read from the stored map entry, and a missing key puts a null extra.
        intent.putExtra("UserName", User.get("UserName"));
        intent.putExtra("Password", User.get("Password"));
        setResult(RESULT_OK, intent);
        finish();
    }

    public void btnuserlistclose(View v) {
        setResult(RESULT_CANCELED, null);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The override is reapplied through Res to the root view named mainbglayout on every
        // resume.
        Res.OverrideLayout(mContext, findViewById(Res.Id(mContext, "mainbglayout")));
    }

}
