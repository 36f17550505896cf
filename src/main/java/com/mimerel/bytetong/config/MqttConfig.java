package com.mimerel.bytetong.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MQTT 连接配置：给原生层 {@link com.mimerel.bytetong.mqtt.MqttService} 连 MQTT 代理用。
 *
 * <ul>
 *   <li>{@code host/port/useTls} → serverURI：useTls=false 为 {@code tcp://host:port}，useTls=true 为 {@code ssl://host:port}。</li>
 *   <li>{@code clientId}：作为 {@code MqttAsyncClient} 的构造参数传入。</li>
 *   <li>{@code username/password} → {@code setUserName/setPassword}。</li>
 *   <li>{@code deviceId} → Topic 前缀 {@code freezedryer/{deviceId}}，见 {@link #topicBase}。</li>
 * </ul>
 * {@link #fromJson} 对缺失字段用默认值兜底。
 */
public class MqttConfig {

    /** 服务器地址 */
    public String host = "";
    /** 端口，默认 1883 */
    public int port = 1883;
    /** 客户端 ID：写入 MqttAsyncClient 构造——必须唯一，否则两个客户端会互相顶下线 */
    public String clientId = "";

    public String username = "";
    /** 密码：随整份配置一起存入 SharedPreferences */
    public String password = "";

    /** false=tcp:// 明文；true=ssl:// TLS */
    public boolean useTls = false;

    /** 设备 ID——Topic 前缀的主体，见 {@link #topicBase} */
    public String deviceId = "device1";

    /** 拼 Paho 的 serverURI 字符串——MqttService 内部用 */
    public String brokerUri() {
        return (useTls ? "ssl://" : "tcp://") + host + ":" + port;
    }

    /** 拼设备 Topic 前缀：{@code freezedryer/{deviceId}} */
    public String topicBase() {
        // Example: the default deviceId gives "freezedryer/device1".
        return "freezedryer/" + deviceId;
    }

    /** 序列化成 JSON 字符串——给 {@link ConfigStore} 写入用 */
    public String toJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("host", host);
            o.put("port", port);
            o.put("clientId", clientId);
            o.put("username", username);
            o.put("password", password);
            o.put("useTls", useTls);
            o.put("deviceId", deviceId);
            return o.toString();
        } catch (JSONException e) {
            // 兜底空对象
            return "{}";
        }
    }

    /** 从 JSON 字符串还原——ConfigStore 读 SP 用。null/空串或解析失败时返回默认配置。 */
    public static MqttConfig fromJson(String json) {
        MqttConfig c = new MqttConfig();
        if (json == null || json.isEmpty()) return c;
        try {
            // Only this constructor can throw. On failure every field keeps its default, as if
            // json were empty.
            JSONObject o = new JSONObject(json);
            c.host = o.optString("host", c.host);
            // optInt also accepts a numeric string such as "8883". Any other type keeps the
            // current value.
            c.port = o.optInt("port", c.port);
            c.clientId = o.optString("clientId", c.clientId);
            c.username = o.optString("username", c.username);
            c.password = o.optString("password", c.password);
            c.useTls = o.optBoolean("useTls", c.useTls);
            c.deviceId = o.optString("deviceId", c.deviceId);
        } catch (JSONException ignored) {
        }
        return c;
    }
}
