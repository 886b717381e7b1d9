// Stand-in for the game framework's channel-settings reader (host program, not part of this SDK).
// Reads the settings the app ships in assets/channel_config.properties.
package com.nirvana.channel;

import com.nirvana.android.ActivityManager;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class ConfigHelper {
    public static final String FILE = "channel_config.properties";

    /** The value stored under key, or "" when the settings have none. */
    public static String getConfig(String key) {
        Properties settings = new Properties();
        try (InputStream in = ActivityManager.getActivity().getAssets().open(FILE)) {
            settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return "";
        }
        return settings.getProperty(key, "");
    }

    public static String getChannelID() {
        return getConfig("channel_id");
    }

    public static String getChannelInitUrl() {
        return getConfig("channel_init_url");
    }
}
