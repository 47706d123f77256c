/*
 * Reads the saved config file into one static JSONObject, which every instance and the static
 * getters share. Each construction reloads it, and each getter falls back to a default when its
 * field is absent.
 */
package com.fenlanex.udp.util;

import android.content.Context;
import android.util.Base64;

import app.strings.Resolver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The config that the update check saved: its version, servers and information message.
 */
public class ConfigManager {
    private static JSONObject config = new JSONObject();

    public ConfigManager(Context context) {
        // The file name comes from Resolver and is appended to the files directory's path as it
        // is.
        File file = new File(context.getFilesDir().getAbsolutePath() + Resolver.resolve(-847541789152L));
        try {
            // Any failure leaves an empty config, whether the file is missing or holds bad Base64
            // or bad JSON, so every getter returns its default.
            config = new JSONObject(decrypt(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            config = new JSONObject();
        }
    }

    public String getVersion() {
        return config.optString(Resolver.resolve(-916261265888L), "0");
    }

    public JSONArray getServers() {
        JSONArray servers = config.optJSONArray("servers");
        return servers != null ? servers : new JSONArray();
    }

    /**
     * Static, so it reads whatever config the last ConfigManager loaded, or the empty one before
     * any was loaded.
     */
    public static String getInfoMessage() {
        return config.optString("message", "");
    }

    /** The saved config is Base64 of UTF-8 text. */
    public static String decrypt(String text) {
        // Decodes Base64, then reads the bytes as UTF-8 text.
        return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
