package com.mimerel.bytetong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.mimerel.bytetong.web.H5Activity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The MQTT features from the page through JsBridge and MqttService to a real mosquitto on 127.0.0.1,
 * with another Paho client as the device on the other side.
 */
@RunWith(RobolectricTestRunner.class)
public class MqttTest {
    private AppHarness h;
    private Broker broker;
    private MqttClient device;

    @After
    public void stop() throws Exception {
        if (device != null && device.isConnected()) device.disconnect();
        if (h != null) h.stop();
        if (broker != null) broker.close();
    }

    private String config(String extra) {
        return "{\"host\":\"" + broker.host + "\",\"port\":" + broker.port + extra + "}";
    }

    /** How a status shows in the page's call: its JSON is passed as a quoted string. */
    private static String status(String status) {
        return "\\\"status\\\":\\\"" + status + "\\\"";
    }

    private void awaitStatus(String status) {
        h.await(status(status));
    }

    private MqttClient device(BlockingQueue<String> received, String... topics) throws Exception {
        MqttClient c = new MqttClient("tcp://" + broker.host + ":" + broker.port, "device-" + System.nanoTime(),
                new MemoryPersistence());
        c.connect();
        for (String t : topics) {
            c.subscribe(t, 1, (topic, m) -> received.add(topic + " " + new String(m.getPayload(), StandardCharsets.UTF_8)));
        }
        return c;
    }

    private void send(String topic, String text) throws Exception {
        device.publish(topic, new MqttMessage(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** The device publishes again until the page gets the message: a subscription takes a moment to reach the broker. */
    private void sendUntilReceived(String topic, String text) throws Exception {
        for (int i = 0; i < 50 && h.calls().stream().noneMatch(c -> c.contains("onMqttMessage")); i++) {
            send(topic, text);
            h.idle();
            AppHarness.sleep(100);
        }
        h.await(message(topic, text));
    }

    @Test
    public void connectPushesConnectingThenConnectedAndDisconnects() throws Exception {
        broker = new Broker(null, null);
        h = AppHarness.start();
        h.bridge.ready();
        h.bridge.mqttConnect("{\"host\":\"\"}");
        h.await("onMqttError(\"服务地址为空\")");

        h.bridge.mqttConnect(config(""));
        awaitStatus("connected");
        List<String> calls = h.calls();
        int connecting = indexOf(calls, status("connecting"));
        assertTrue(connecting >= 0 && connecting < indexOf(calls, status("connected")));
        assertEquals("connected", h.bridge.getStatus());

        h.calls().clear();
        h.bridge.mqttDisconnect();
        awaitStatus("disconnected");
        assertEquals("disconnected", h.bridge.getStatus());

        // A connect right after a disconnect, while the first attempt is still under way, still connects.
        h.calls().clear();
        h.bridge.mqttConnect(config(""));
        h.bridge.mqttDisconnect();
        h.bridge.mqttConnect(config(""));
        awaitStatus("disconnected");
        h.calls().subList(0, indexOf(h.calls(), status("disconnected")) + 1).clear();
        awaitStatus("connected");
    }

    private static String message(String topic, String payload) {
        return "onMqttMessage(" + JSONObject.quote(topic) + "," + JSONObject.quote(payload) + ")";
    }

    private static int indexOf(List<String> calls, String text) {
        for (int i = 0; i < calls.size(); i++) if (calls.get(i).contains(text)) return i;
        return -1;
    }

    @Test
    public void publishSubscribeMessagesAndRefusals() throws Exception {
        broker = new Broker(null, null);
        BlockingQueue<String> atDevice = new LinkedBlockingQueue<>();
        device = device(atDevice, "freezedryer/d1/cmd");
        h = AppHarness.start();
        h.bridge.ready();

        assertFalse(h.bridge.mqttPublish("freezedryer/d1/cmd", "start", 1, false));
        h.await("onMqttError(\"服务尚未连接，指令未发送\")");

        h.bridge.mqttConnect(config(""));
        awaitStatus("connected");
        assertTrue(h.bridge.mqttSubscribe("freezedryer/d1/state", 1));
        assertTrue(h.bridge.mqttSubscribe("freezedryer/d1/marker", 1));
        assertFalse(h.bridge.mqttSubscribe("freezedryer/+/state", 1));
        sendUntilReceived("freezedryer/d1/state", "温度 -40℃");

        assertTrue(h.bridge.mqttPublish("freezedryer/d1/cmd", "{\"cmd\":\"启动\"}", 1, false));
        assertEquals("freezedryer/d1/cmd {\"cmd\":\"启动\"}", atDevice.poll(10, TimeUnit.SECONDS));

        assertFalse(h.bridge.mqttPublish("freezedryer/d1/#", "x", 0, false));
        h.await("onMqttError(" + JSONObject.quote("主题不合法：freezedryer/d1/#") + ")");
        assertFalse(h.bridge.mqttPublish("freezedryer/d1/cmd", "温".repeat(2731), 0, false));
        h.await("onMqttError(\"载荷过大，已拒绝下发\")");

        assertTrue(h.bridge.mqttUnsubscribe("freezedryer/d1/state"));
        AppHarness.sleep(300);
        h.calls().clear();
        send("freezedryer/d1/state", "after");
        send("freezedryer/d1/marker", "end");
        h.await(message("freezedryer/d1/marker", "end"));
        assertTrue(h.calls().stream().noneMatch(c -> c.contains("after")));
    }

    @Test
    public void reconnectsAndResubscribesWhenTheBrokerIsBack() throws Exception {
        broker = new Broker(null, null);
        h = AppHarness.start();
        h.bridge.ready();
        h.bridge.mqttConnect(config(""));
        awaitStatus("connected");
        h.bridge.mqttSubscribe("freezedryer/d1/state", 1);

        broker.stop();
        awaitStatus("reconnecting");
        h.calls().clear();
        broker.start();
        awaitStatus("connected");

        device = device(new LinkedBlockingQueue<>());
        sendUntilReceived("freezedryer/d1/state", "back");

        // When the network comes back the service reconnects at once, without waiting out the backoff.
        broker.stop();
        awaitStatus("reconnecting");
        broker.start();
        h.calls().clear();
        ConnectivityManager cm = h.activity.getSystemService(ConnectivityManager.class);
        shadowOf(cm).getNetworkCallbacks().iterator().next().onAvailable(cm.getActiveNetwork());
        h.idle();
        assertTrue(h.calls().stream().anyMatch(c -> c.contains(status("connecting"))));
        awaitStatus("connected");
    }

    @Test
    public void savedConfigAutoConnectsAndReusesTheStoredPassword() throws Exception {
        broker = new Broker("operator", "s3cret");
        h = AppHarness.start();
        assertTrue(h.bridge.saveMqttConfig(config(",\"username\":\"operator\",\"password\":\"s3cret\",\"deviceId\":\"d1\"")));
        JSONObject form = new JSONObject(h.bridge.getMqttConfig());
        assertTrue(form.getBoolean("hasPassword"));
        assertFalse(form.has("password"));
        assertEquals("operator", form.getString("username"));
        h.stop();

        h = AppHarness.start();
        h.bridge.ready();
        awaitStatus("connected");

        h.bridge.mqttDisconnect();
        awaitStatus("disconnected");
        h.calls().clear();
        h.bridge.mqttConnect(config(",\"username\":\"operator\""));
        awaitStatus("connected");

        h.calls().clear();
        h.bridge.mqttConnect(config(",\"username\":\"operator\",\"password\":\"wrong\""));
        awaitStatus("error");
        assertEquals("error", h.bridge.getStatus());
        assertEquals("连接失败: 认证被拒（未授权）", h.service.getStatusMessage());
    }

    @Test
    public void foregroundNotificationAndAlertsOpenTheApp() {
        h = AppHarness.start();
        Notification fg = shadowOf(h.service).getLastForegroundNotification();
        assertEquals("mqtt_status", fg.getChannelId());
        assertEquals(R.drawable.ic_notification, fg.getSmallIcon().getResId());
        assertEquals("ByteTong", fg.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(H5Activity.class.getName(), opened(fg).getComponent().getClassName());

        NotificationManager nm = h.app.getSystemService(NotificationManager.class);
        assertTrue(h.bridge.notify("报警", "温度过高"));
        assertTrue(h.bridge.notify("", ""));
        assertTrue(h.bridge.notify("", "真空异常"));
        List<Notification> alerts = shadowOf(nm).getAllNotifications().stream()
                .filter(n -> n != fg).collect(java.util.stream.Collectors.toList());
        assertEquals(2, alerts.size());
        for (Notification n : alerts) {
            assertEquals("bytetong_alert", n.getChannelId());
            assertEquals(H5Activity.class.getName(), opened(n).getComponent().getClassName());
        }
        assertEquals("报警", alerts.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("ByteTong", alerts.get(1).extras.getString(Notification.EXTRA_TITLE));
    }

    private static Intent opened(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }
}
