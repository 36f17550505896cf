package com.mimerel.bytetong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;

import androidx.core.view.WindowCompat;

import com.mimerel.bytetong.mqtt.MqttService;
import com.mimerel.bytetong.web.H5Activity;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The start and the features the page reaches through the started app: theme, camera, host
 * lifecycle, network, page storage, app version, export history and sharing.
 */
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

    @Test
    public void pageStorageSetsReadsAndRemoves() {
        assertEquals("", h.bridge.prefGet("lang"));
        h.bridge.prefSet("lang", "中文");
        assertEquals("中文", h.bridge.prefGet("lang"));
        h.bridge.prefRemove("lang");
        assertEquals("", h.bridge.prefGet("lang"));
    }

    @Test
    public void appVersionComesFromTheManifest() throws Exception {
        JSONObject v = new JSONObject(h.bridge.getAppVersion());
        assertEquals("1.0.0", v.getString("versionName"));
        assertEquals(1, v.getLong("versionCode"));
        assertEquals("com.mimerel.bytetong", v.getString("packageName"));
        assertEquals(35, v.getInt("sdkInt"));
    }

    @Test
    public void exportHistorySavesListsMovesLegacyAndDeletes() throws Exception {
        File files = h.activity.getFilesDir();
        File history = new File(files, "history");
        assertTrue(history.mkdirs());
        Files.writeString(new File(history, "old.csv").toPath(), "t,v");

        JSONObject saved = new JSONObject(h.bridge.saveFile("dev 1", "a/b.csv", "时间,温度"));
        assertTrue(saved.getBoolean("ok"));
        assertEquals("dev_1", saved.getString("deviceId"));
        assertEquals("a_b.csv", saved.getString("name"));
        File out = new File(files, "downloads/dev_1/a_b.csv");
        assertEquals("时间,温度", Files.readString(out.toPath()));

        JSONObject list = new JSONObject(h.bridge.listFiles());
        JSONArray devices = list.getJSONArray("devices");
        assertEquals(1, devices.length());
        assertEquals("dev_1", devices.getJSONObject(0).getString("id"));
        assertEquals("a_b.csv", devices.getJSONObject(0).getJSONArray("files").getJSONObject(0).getString("name"));
        assertEquals("old.csv", list.getJSONArray("legacy").getJSONObject(0).getString("name"));
        assertFalse(history.exists());

        assertTrue(h.bridge.deleteFile("dev 1", "a/b.csv"));
        assertFalse(out.exists());
        assertEquals(0, new JSONObject(h.bridge.listFiles()).getJSONArray("devices").length());
    }

    @Test
    public void noNameOrDeviceIdLeavesDownloads() throws Exception {
        File files = h.activity.getFilesDir();
        String root = new File(files, "downloads").getCanonicalPath() + File.separator;
        JSONObject saved = new JSONObject(h.bridge.saveFile("..", "../a.csv", "x"));
        assertTrue(new File(saved.getString("path")).getCanonicalPath().startsWith(root));
        assertFalse(new File(files, "a.csv").exists());

        File outside = new File(files, "keep.csv");
        Files.writeString(outside.toPath(), "x");
        assertFalse(h.bridge.deleteFile("..", "keep.csv"));
        assertFalse(h.bridge.deleteFile("../..", "../keep.csv"));
        assertFalse(h.bridge.shareFile("..", "keep.csv"));
        assertTrue(outside.exists());
    }

    @Test
    public void shareOneAndSeveralFilesThroughTheFileProvider() throws Exception {
        h.bridge.saveFile("d1", "a.csv", "1");
        h.bridge.saveFile("d1", "b.csv", "2");

        assertTrue(h.bridge.shareFile("d1", "a.csv"));
        h.idle();
        Intent send = chosen(Intent.ACTION_SEND);
        assertEquals("content://com.mimerel.bytetong.fileprovider/downloads/d1/a.csv",
                send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).toString());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        assertTrue(h.bridge.shareFiles("[{\"deviceId\":\"d1\",\"name\":\"a.csv\"},"
                + "{\"deviceId\":\"d1\",\"name\":\"b.csv\"},{\"deviceId\":\"d1\",\"name\":\"gone.csv\"}]"));
        h.idle();
        ArrayList<Uri> uris = chosen(Intent.ACTION_SEND_MULTIPLE)
                .getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(2, uris.size());
        assertEquals("content://com.mimerel.bytetong.fileprovider/downloads/d1/b.csv", uris.get(1).toString());

        assertFalse(h.bridge.shareFile("d1", "gone.csv"));
        assertFalse(h.bridge.shareFiles("[{\"deviceId\":\"d1\",\"name\":\"gone.csv\"}]"));
    }

    /** The share chooser the activity started, and the intent inside it. */
    private Intent chosen(String action) {
        Intent chooser = shadowOf(h.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(action, inner.getAction());
        return inner;
    }
}
