package com.mimerel.bytetong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.core.view.WindowCompat;

import com.mimerel.bytetong.mqtt.MqttService;
import com.mimerel.bytetong.web.H5Activity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The start and the jobs that H5Activity itself serves: theme, camera, host lifecycle, network. */
@RunWith(RobolectricTestRunner.class)
public class H5ActivityTest {
    private AppHarness h;

    @Before
    public void start() {
        h = AppHarness.start();
    }

    @After
    public void stop() {
        h.stop();
    }

    @Test
    public void startLoadsPageBindsServiceAndFlushesStatusAfterReady() throws Exception {
        assertEquals(H5Activity.class.getName(), h.launchIntent.getComponent().getClassName());
        assertEquals("file:///android_asset/index.html", h.webView().getLastLoadedUrl());
        assertEquals(MqttService.class.getName(),
                shadowOf(h.app).getNextStartedService().getComponent().getClassName());
        // The status pushed on binding waits for ready(), then reaches the page.
        assertTrue(h.calls().stream().noneMatch(c -> c.contains("onMqttStatus")));
        h.bridge.ready();
        assertTrue(h.await("onMqttStatus(").contains("\\\"status\\\":\\\"disconnected\\\""));
        // The page defines every callback the bridge calls, and calls ready() under the bridge's name.
        try (InputStream in = h.activity.getAssets().open("index.html")) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            for (String cb : new String[]{"onMqttStatus", "onMqttMessage", "onMqttError", "onHttpDone",
                    "onApkProgress", "onApkDone", "onCameraPermission", "onHostPause", "onHostResume", "onNetwork"}) {
                assertTrue(cb, page.contains("'" + cb + "'"));
            }
            assertTrue(page.contains("window." + H5Activity.JS_NAME + ".ready()"));
        }
    }

    @Test
    public void setThemeSwitchesStatusBarIcons() {
        h.bridge.setTheme("light");
        h.idle();
        assertTrue(insetsLight());
        h.bridge.setTheme("dark");
        h.idle();
        assertFalse(insetsLight());
    }

    private boolean insetsLight() {
        return WindowCompat.getInsetsController(h.activity.getWindow(), h.activity.getWindow().getDecorView())
                .isAppearanceLightStatusBars();
    }

    @Test
    public void cameraPermissionRefusedThenGranted() {
        h.bridge.requestCamera();
        h.idle();
        String[] asked = shadowOf(h.activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, asked[0]);
        h.activity.onRequestPermissionsResult(shadowOf(h.activity).getLastRequestedPermission().requestCode,
                asked, new int[]{PackageManager.PERMISSION_DENIED});
        h.await("onCameraPermission(false)");

        shadowOf(h.app).grantPermissions(Manifest.permission.CAMERA);
        h.bridge.requestCamera();
        h.await("onCameraPermission(true)");
    }

    @Test
    public void hostLifecycleAndNetworkArePushed() {
        h.controller.pause();
        h.await("onHostPause()");
        h.controller.resume();
        h.await("onHostResume()");

        ConnectivityManager cm = h.activity.getSystemService(ConnectivityManager.class);
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            cb.onLost(cm.getActiveNetwork());
            h.await("onNetwork(false)");
            cb.onAvailable(cm.getActiveNetwork());
            h.await("onNetwork(true)");
        }
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        assertTrue(h.bridge.isNetworkOnline());
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        assertFalse(h.bridge.isNetworkOnline());
    }
}
