// Stand-in for the game framework's channel-agent base class (host program, not part of this SDK).
// The trigger methods keep the last event so that the game (and tests) can read it.
package com.nirvana.channel;

import android.content.Intent;
import android.os.Bundle;

public abstract class ChannelAgent {
    public String lastEvent = "";
    public String lastEventData = "";

    public abstract String getAgentID();
    public abstract String getChannelID();
    public abstract String getInitUrl();
    public abstract void initialize();
    public abstract void login(String extra);
    public abstract void logout(String extra);
    public abstract void pay(String userInfo, String orderId, String subject, double amount);
    public abstract void onExit();
    public abstract void reportEnterZone(String userInfo);
    public abstract void reportCreateRole(String userInfo);
    public abstract void reportLoginRole(String userInfo);
    public abstract void reportLevelUp(String userInfo);

    public void onCreate(Bundle bundle) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void event(String name, String data) {
        lastEvent = name;
        lastEventData = data;
    }

    protected void triggerInitializedEvent(boolean success) {
        event("initialized", String.valueOf(success));
    }

    protected void triggerLoginEvent(String data) {
        event("login", data);
    }

    protected void triggerLogoutEvent() {
        event("logout", "");
    }

    protected void triggerExitEvent() {
        event("exit", "");
    }
}
