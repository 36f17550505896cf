package com.mimerel.bytetong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * APK self-update through the started app's bridge: download from a JDK HttpServer on 127.0.0.1,
 * then install. The APK is the resource package aapt builds for this app, so its package is the app's own.
 */
@RunWith(RobolectricTestRunner.class)
public class ApkTest {
    private AppHarness h;
    private HttpServer server;
    private String url;
    private byte[] apk;
    private String sha;

    @Before
    public void start() throws Exception {
        apk = Files.readAllBytes(new File("target/resources.ap_").toPath());
        sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", ex -> {
            ex.sendResponseHeaders(200, apk.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(apk);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
        h = AppHarness.start();
    }

    @After
    public void stop() {
        h.stop();
        server.stop(0);
    }

    @Test
    public void downloadCheckedBySha256ThenInstalled() throws Exception {
        String id = h.bridge.apkDownload(url, 7, sha.toUpperCase(), apk.length);
        JSONObject done = h.awaitObject("onApkDone", id);
        assertTrue(done.getBoolean("ok"));
        File file = new File(h.activity.getFilesDir(), "apk/7.apk");
        assertEquals(file.getAbsolutePath(), done.getString("path"));
        assertTrue(h.await("onApkProgress(\"" + id + "\"," + apk.length + "," + apk.length + ",100)") != null);

        shadowOf(h.app.getPackageManager()).setCanRequestPackageInstalls(false);
        JSONObject refused = new JSONObject(h.bridge.apkInstall(7));
        assertFalse(refused.getBoolean("ok"));
        assertTrue(refused.getBoolean("needPermission"));
        h.idle();
        Intent settings = shadowOf(h.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.mimerel.bytetong", settings.getDataString());

        shadowOf(h.app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(new JSONObject(h.bridge.apkInstall(7)).getBoolean("ok"));
        h.idle();
        Intent install = shadowOf(h.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.mimerel.bytetong.fileprovider/apk/7.apk", install.getDataString());
    }

    @Test
    public void wrongSha256LeavesNothingAndBadArgumentsAreRefused() throws Exception {
        String id = h.bridge.apkDownload(url, 8, "0".repeat(64), apk.length);
        JSONObject done = h.awaitObject("onApkDone", id);
        assertFalse(done.getBoolean("ok"));
        File dir = new File(h.activity.getFilesDir(), "apk");
        assertFalse(new File(dir, "8.apk").exists());
        assertFalse(new File(dir, ".8.apk.part").exists());

        assertEquals("", h.bridge.apkDownload("ftp://127.0.0.1/app.apk", 8, sha, 0));
        assertEquals("", h.bridge.apkDownload(url, 8, "abc", 0));
    }

    @Test
    public void installRefusesOtherPackageBrokenFileAndMissingVersion() throws Exception {
        shadowOf(h.app.getPackageManager()).setCanRequestPackageInstalls(true);
        File dir = new File(h.activity.getFilesDir(), "apk");
        assertTrue(dir.mkdirs());
        // Debian's framework-res.apk is the package "android".
        Files.copy(new File(System.getProperty("framework.res")).toPath(), new File(dir, "9.apk").toPath());
        Files.writeString(new File(dir, "10.apk").toPath(), "not an apk");
        for (int version : new int[]{9, 10}) {
            JSONObject r = new JSONObject(h.bridge.apkInstall(version));
            assertFalse(r.getBoolean("ok"));
            assertEquals("安装包校验失败，请重新下载", r.getString("error"));
        }
        assertEquals("安装包不存在，请重新下载", new JSONObject(h.bridge.apkInstall(11)).getString("error"));
    }
}
