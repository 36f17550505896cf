package com.mimerel.bytetong;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;

import com.mimerel.bytetong.bridge.JsBridge;
import com.mimerel.bytetong.mqtt.MqttService;
import com.mimerel.bytetong.web.H5Activity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as Android does: the launcher intent opens H5Activity, and MqttService is created
 * and handed to the activity's bindService. Each test talks to the bridge as the page would.
 */
public final class AppHarness {
    public final Application app = RuntimeEnvironment.getApplication();
    public final Intent launchIntent;
    public final ActivityController<H5Activity> controller;
    public final H5Activity activity;
    public final MqttService service;
    public final JsBridge bridge;

    private AppHarness() {
        RecordingWebView.SCRIPTS.clear();
        // FileProvider keeps its roots in a static map, and each Robolectric test has its own files folder.
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        service = Robolectric.setupService(MqttService.class);
        Intent bind = new Intent(app, MqttService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                bind, bind.getComponent(), service.onBind(bind));
        launchIntent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(H5Activity.class, launchIntent).setup();
        activity = controller.get();
        bridge = (JsBridge) webView().getJavascriptInterface(H5Activity.JS_NAME);
        idle();
    }

    public static AppHarness start() {
        return new AppHarness();
    }

    /** Closes the activity and the service, as Android does when the app goes away. */
    public void stop() {
        controller.pause().stop().destroy();
        service.onDestroy();
        idle();
    }

    public ShadowWebView webView() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return Shadow.extract(content.getChildAt(0));
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every call the page received, in order. */
    public List<String> calls() {
        return RecordingWebView.SCRIPTS;
    }

    /** Runs the main looper (moving its clock a little) until the page receives a call containing the text. */
    public String await(String text) {
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            for (String c : calls()) if (c.contains(text)) return c;
            sleep(20);
        }
        fail("the page never received " + text + "; it got " + calls());
        return null;
    }

    /** The argument object of the named callback's call for this request or task id. */
    public JSONObject awaitObject(String callback, String id) throws Exception {
        String c = await(callback + "({\"id\":" + JSONObject.quote(id));
        return new JSONObject(c.substring(c.indexOf('(', c.indexOf(callback)) + 1, c.lastIndexOf(')')));
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
