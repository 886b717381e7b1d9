/*
 * Launch screen shown before the game activity. On the first launch it shows palayout and waits
 * for a tap on the perl view; on later launches it moves on at once. A marker file in the app's
 * files directory records that the first launch has happened. startGameActivity opens
 * NirvanaPlayerActivity and finishes this screen, so the back stack does not lead back to it.
 */
package com.lorvaren;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.jrgame.fr.R;
import com.nirvana.unity.NirvanaPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;

public class PermissionsActivity extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.palayout);

        // isFirstLaunch is true only on the launch that creates the marker file. That launch waits for a
        // tap on the layout; later launches go straight on.
        if (isFirstLaunch(this)){
            findViewById(R.id.perl).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startGameActivity();
                }
            });

        }else{
            startGameActivity();

        }

    }
    protected void startGameActivity() {
        Intent intent = new Intent();
        intent.setClass(this,NirvanaPlayerActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Returns true only when the marker file was missing and has just been written. Any failure,
     * including the RuntimeException thrown after a failed write, is caught by the outer handler
     * and returned as false, so a failed write skips the wait for a tap.
     */
    protected boolean isFirstLaunch(Context context) {
        try {
            File psFile = new File(context.getFilesDir().getAbsolutePath(), "permissionstf.txt");
            if(!psFile.exists()) {
                try {
                    FileOutputStream fos = new FileOutputStream(psFile);
                    try {
                        fos.write("true".getBytes());
                    } finally {
                        fos.close();
                    }
                    return true;
                } catch (Exception e) {
                    throw new RuntimeException();
                }
            } else {
                return false;
            }
        } catch (Exception e1) {
            // 处理异常并继续执行
            return false;
        }
    }
}
