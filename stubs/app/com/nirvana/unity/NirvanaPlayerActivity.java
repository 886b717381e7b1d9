// Stand-in for the game framework's Unity player activity (host program, not part of this SDK).
// As the game does: registers itself, creates the channel agent, initialises it, forwards
// activity results, and asks for login once the agent reports it is initialised.
package com.nirvana.unity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.lorvaren.MainAgent;
import com.nirvana.android.ActivityManager;
import com.nirvana.channel.ChannelAgent;

public class NirvanaPlayerActivity extends Activity {
    public static ChannelAgent agent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
        ActivityManager.setActivity(this);
        agent = new MainAgent();
        agent.onCreate(savedInstanceState);
        agent.initialize();
        if ("initialized".equals(agent.lastEvent) && "true".equals(agent.lastEventData)) {
            agent.login("");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        agent.onActivityResult(requestCode, resultCode, data);
    }
}
