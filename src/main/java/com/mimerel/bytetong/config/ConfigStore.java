/*
 * Persists the MQTT configuration as a single JSON string in private SharedPreferences and keeps a
 * generated client ID under its own key. load() fills that ID into any config that has none, and
 * save() overwrites the whole JSON.
 */
package com.mimerel.bytetong.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * MQTT 配置的本地持久化：整份配置以 JSON 字符串存在应用私有（{@code MODE_PRIVATE}）的
 * {@link android.content.SharedPreferences} 里，客户端 ID 另存一个键。
 */
public class ConfigStore {

    private static final String PREFS = "bytetong_mqtt";
    private static final String KEY_CONFIG = "config";
    private static final String KEY_CLIENT_ID = "client_id";

    private final SharedPreferences prefs;

    public ConfigStore(Context context) {
        // getApplicationContext(): 避免持有 Activity 导致泄漏
        this.prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 读取配置；缺 clientId 时补上一个稳定的 clientId。 */
    public MqttConfig load() {
        // A missing key reads as "{}". MqttConfig.fromJson turns that into a config holding only
        // its field defaults, so a first launch still gets a usable object.
        MqttConfig c = MqttConfig.fromJson(prefs.getString(KEY_CONFIG, "{}"));
        // A stored config with a clientId keeps it; only a null or empty one falls back to the
        // shared generated ID.
        if (c.clientId == null || c.clientId.isEmpty()) {
            c.clientId = loadOrCreateClientId();
        }
        return c;
    }

    public void save(MqttConfig c) {
        prefs.edit().putString(KEY_CONFIG, c.toJson()).apply();
    }

    /** 自动生成的客户端 ID：生成一次后保存，之后固定复用。 */
    private String loadOrCreateClientId() {
        String id = prefs.getString(KEY_CLIENT_ID, null);
        if (id == null) {
            // The ID is the prefix plus the first eight characters of a random UUID. apply()
            // writes asynchronously, but later getString calls in this process already see the new
            // value.
            id = "bytetong_" + UUID.randomUUID().toString().substring(0, 8);
            prefs.edit().putString(KEY_CLIENT_ID, id).apply();
        }
        return id;
    }
}
