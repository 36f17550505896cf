/*
 * Gives a web page native features through @JavascriptInterface methods and sends results back by
 * running `window.ByteTong_HOST.<callback>(...)` statements through the Page interface. The
 * page-facing methods cover several areas: MQTT control through a bound MqttService, a key-value
 * store, saved MQTT settings, per-device export files under files/downloads with share intents,
 * native HTTP, and APK download and install. Events from MqttService (as MqttListener), NativeHttp
 * and ApkDownloader all reach the page through the push helpers, which post to the main looper.
 * The expected order is constructor, then setService once the service is bound, then ready() from
 * the page after its init. Status events that arrive before ready() are held back, and only the
 * most recent one is kept.
 */
package com.mimerel.bytetong.bridge;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.core.content.FileProvider;

import com.mimerel.bytetong.config.ConfigStore;
import com.mimerel.bytetong.config.MqttConfig;
import com.mimerel.bytetong.mqtt.MqttListener;
import com.mimerel.bytetong.mqtt.MqttService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 原生能力桥接层。
 *
 * 网页调用本类的 JavascriptInterface 方法，桥接返回通过 {@code window.ByteTong_HOST.onXxx(...)} 回传。
 *
 * 所有 JavascriptInterface 方法来自 WebView 线程，不可访问 UI；
 * 需要回传/跳转时一律 post 到主线程。
 */
public class JsBridge implements MqttListener {

    /** 网页本地存储使用的 SharedPreferences 名。 */
    public static final String PREF_NAME = "bytetong_h5";
    private static final String TAG = "JsBridge";
    /**
     * Compared in mqttPublish against the payload's byte length, not its character count: 8192
     * bytes pass and 8193 are rejected.
     */
    private static final int MAX_PAYLOAD_BYTES = 8192;
    /**
     * Accepts 1 to 128 letters, digits, '/', '_' or '-'. "dev/01/data" matches, but "dev/+/data",
     * "dev/#" and topics with spaces fail, so the wildcard characters '+' and '#' cannot be used
     * in subscribe.
     */
    private static final Pattern TOPIC_PATTERN = Pattern.compile("^[A-Za-z0-9/_\\-]{1,128}$");

    private final Context appContext;
    private final ConfigStore configStore;
    private final SharedPreferences prefs;
    private final NativeHttp nativeHttp;
    private final ApkDownloader apkDownloader;
    /**
     * JavascriptInterface calls run off the main thread, so every evaluate call and every activity
     * launch is posted through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until setService runs. Each bridge method copies it into a local first, so its null
     * check and its call use the same reference.
     */
    private MqttService service;
    private final Page page;

    /** 网页就绪（init 监听注册完成）前到达的状态事件缓存，就绪后补发。 */
    private volatile boolean pageReady = false;
    /**
     * Only read and written inside main-thread runnables. A newer status overwrites an older one,
     * so at most one status is ever replayed.
     */
    private String pendingStatusJson;

    public JsBridge(Page page, Context appContext) {
        this.page = page;
        this.appContext = appContext;
        this.configStore = new ConfigStore(appContext);
        this.prefs = appContext.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // NativeHttp hands back a JSON text that is inserted raw as an object literal, for example
        // onHttpDone({"id":"r1",...}).
        this.nativeHttp = new NativeHttp(json -> push("onHttpDone(" + json + ")"));
        this.apkDownloader = new ApkDownloader(appContext, new ApkDownloader.Sink() {
            @Override
            public void onProgress(String id, long recv, long total, int pct) {
                // The id is turned into a JS string literal and the numbers are appended bare. For
                // example, id a1 with 512 of 1024 bytes gives onApkProgress("a1",512,1024,50).
                push("onApkProgress(" + JSONObject.quote(id) + "," + recv + "," + total + "," + pct + ")");
            }

            @Override
            public void onDone(String id, boolean ok, boolean cancelled, File path, String err) {
                try {
                    JSONObject o = new JSONObject();
                    o.put("id", id);
                    o.put("ok", ok);
                    o.put("cancelled", cancelled);
                    // The path and error keys appear only when they are non-null, so a cancelled
                    // task may carry neither.
                    if (path != null) o.put("path", path.getAbsolutePath());
                    if (err != null) o.put("error", err);
                    push("onApkDone(" + o + ")");
                } catch (JSONException e) {
                    // If the JSON cannot be built, nothing is pushed, and the page never receives
                    // onApkDone for that id.
                    Log.e(TAG, "apkDone 回包构造失败", e);
                }
            }
        });
    }

    /** 服务绑定完成后注册回调；若已存配置则立即连接。 */
    public void setService(MqttService service) {
        this.service = service;
        if (service != null) {
            // 把当前状态回传一次
            pushStatus(service.getStatus(), service.getStatusMessage());
            // 自动连接（用户保存过配置）
            MqttConfig cfg = configStore.load();
            // Auto-connect needs a stored config with a non-empty host. The stored config is
            // passed as it is, because it already holds the saved password and client id.
            if (cfg != null && cfg.host != null && !cfg.host.isEmpty()) {
                service.connect(cfg);
            }
        }
    }

    // ================= 生命周期（供网页 UI 控制） =================
    /** 网页 init 完成后回调：标记就绪并补发就绪前丢失的状态事件。 */
    @JavascriptInterface
    public void ready() {
        // The flag is set before the flush is posted. Any pushStatus runnable that runs after this
        // evaluates directly, and an earlier buffered status is replayed by flushPending.
        pageReady = true;
        mainHandler.post(this::flushPending);
    }

    private void flushPending() {
        if (pendingStatusJson == null) return;
        // The buffer is cleared before evaluating, so the same status is never replayed twice.
        String j = pendingStatusJson;
        pendingStatusJson = null;
        // The status JSON is passed as a quoted string, not as an object, so the page receives
        // text that it must parse. pushStatus does the same.
        evaluate("onMqttStatus(" + JSONObject.quote(j) + ")");
    }

    // ================= 网页本地存储（对齐 localStorage） =================
    @JavascriptInterface
    public String prefGet(String key) {
        if (key == null) return "";
        // A missing key and a stored empty string both return "", so the page cannot tell them
        // apart.
        return prefs.getString(key, "");
    }

    @JavascriptInterface
    public void prefSet(String key, String value) {
        if (key == null) return;
        // A null value is stored as "" instead of removing the key. apply() writes asynchronously.
        prefs.edit().putString(key, value == null ? "" : value).apply();
    }

    @JavascriptInterface
    public void prefRemove(String key) {
        if (key == null) return;
        prefs.edit().remove(key).apply();
    }

    /** 应用版本信息 JSON。 */
    @JavascriptInterface
    public String getAppVersion() {
        try {
            PackageInfo pi = appContext.getPackageManager()
                    .getPackageInfo(appContext.getPackageName(), 0);
            // getLongVersionCode exists only from API 28; older devices fall back to the int
            // versionCode field.
            long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? pi.getLongVersionCode() : pi.versionCode;
            // The JSON is built by concatenation: versionName and the package name go inside
            // quotes as they are, and versionCode and sdkInt go in as bare numbers.
            return "{\"versionName\":\"" + pi.versionName + "\",\"versionCode\":" + code
                    + ",\"packageName\":\"" + appContext.getPackageName() + "\""
                    + ",\"sdkInt\":" + Build.VERSION.SDK_INT + "}";
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            // On failure this returns an empty string, not JSON.
            return "";
        }
    }

    /** 设置状态栏图标主题：非 light 一律按 dark 处理。 */
    @JavascriptInterface
    public void setTheme(String theme) {
        // Anything other than exactly "light", including null, is treated as "dark".
        final String t = "light".equals(theme) ? "light" : "dark";
        mainHandler.post(() -> page.applyTheme(t));
    }

    // ================= MQTT =================
    @JavascriptInterface
    public void mqttConnect(String configJson) {
        MqttService svc = service;
        if (svc == null) { pushError("服务尚未就绪"); return; }
        MqttConfig cfg = MqttConfig.fromJson(configJson);
        if (cfg.host == null || cfg.host.isEmpty()) {
            pushError("服务地址为空");
            return;
        }
        // 网页提交的配置可能不带密码/clientId，此处与已存配置合并
        mergeStoredSecrets(cfg);
        svc.connect(cfg);
    }

    /** 若 host/port/username 与已存配置一致，沿用已存的密码与客户端ID。 */
    private void mergeStoredSecrets(MqttConfig cfg) {
        MqttConfig saved = configStore.load();
        // The submitted config inherits secrets only when host, port and username all match, with
        // a null username counting as "". For example, stored (h, 1883, null) against submitted
        // (h, 1883, "") matches, so an empty submitted password is filled from the stored one.
        if (saved == null || saved.host == null || !saved.host.equals(cfg.host)
                || saved.port != cfg.port
                || !text(saved.username).equals(text(cfg.username))) {
            return;
        }
        // A non-empty submitted password or clientId always wins over the stored one.
        if (cfg.password == null || cfg.password.isEmpty()) cfg.password = saved.password;
        if (cfg.clientId == null || cfg.clientId.isEmpty()) cfg.clientId = saved.clientId;
    }

    private static String text(String s) { return s == null ? "" : s; }

    @JavascriptInterface
    public void mqttDisconnect() {
        MqttService svc = service;
        // When no service is bound this does nothing and pushes no error.
        if (svc != null) svc.disconnect();
    }

    @JavascriptInterface
    public boolean mqttPublish(String topic, String payload, int qos, boolean retained) {
        MqttService svc = service;
        if (svc == null) { pushError("服务尚未就绪"); return false; }
        if (!isValidTopic(topic)) { pushError("主题不合法：" + topic); return false; }
        // A null payload becomes "" and is still published as an empty message.
        if (payload == null) payload = "";
        // getBytes uses the platform default charset, UTF-8 on Android. So 3000 Chinese characters
        // are 9000 bytes and are rejected, even though they are under 8192 characters.
        if (payload.getBytes().length > MAX_PAYLOAD_BYTES) {
            pushError("载荷过大，已拒绝下发");
            return false;
        }
        // Publishing requires the exact status STATUS_CONNECTED. Subscribe and unsubscribe do
        // not check the connection.
        if (!MqttService.STATUS_CONNECTED.equals(svc.getStatus())) {
            pushError("服务尚未连接，指令未发送");
            return false;
        }
        // The qos value is clamped first, so 5 is sent as 2 and -1 as 0.
        svc.publish(topic, payload, clampQos(qos), retained);
        return true;
    }

    @JavascriptInterface
    public boolean mqttSubscribe(String topic, int qos) {
        MqttService svc = service;
        // Unlike publish, a missing service or a bad topic returns false without pushing any error
        // to the page.
        if (svc == null || !isValidTopic(topic)) return false;
        svc.subscribe(topic, clampQos(qos));
        return true;
    }

    @JavascriptInterface
    public boolean mqttUnsubscribe(String topic) {
        MqttService svc = service;
        if (svc == null || !isValidTopic(topic)) return false;
        svc.unsubscribe(topic);
        return true;
    }

    @JavascriptInterface
    public String getStatus() {
        MqttService svc = service;
        // With no bound service this reports STATUS_DISCONNECTED rather than null.
        return svc == null ? MqttService.STATUS_DISCONNECTED : svc.getStatus();
    }

    @JavascriptInterface
    public boolean notify(String title, String body) {
        MqttService svc = service;
        if (svc == null) return false;
        svc.showAlert(title == null ? "" : title, body == null ? "" : body);
        return true;
    }

    // ================= MQTT 表单持久化 =================
    /** 读取已存配置（密码不回传网页，只告知是否已设）。 */
    @JavascriptInterface
    public String getMqttConfig() {
        // The password is never returned; hasPassword is true only for a non-empty stored
        // password. clientId is not included either.
        MqttConfig c = configStore.load();
        try {
            JSONObject o = new JSONObject();
            o.put("host", c.host);
            o.put("port", c.port);
            o.put("username", c.username);
            o.put("useTls", c.useTls);
            o.put("deviceId", c.deviceId);
            o.put("hasPassword", c.password != null && !c.password.isEmpty());
            return o.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    /** 持久化配置：仅覆盖网页提交的字段。 */
    @JavascriptInterface
    public boolean saveMqttConfig(String json) {
        try {
            JSONObject o = new JSONObject(json);
            // Starts from the stored config, so keys absent from the input keep their stored
            // values. A present port or useTls that cannot be read as int or boolean also keeps
            // the stored value.
            MqttConfig c = configStore.load();
            if (o.has("host")) c.host = o.optString("host", c.host);
            if (o.has("port")) c.port = o.optInt("port", c.port);
            if (o.has("username")) c.username = o.optString("username", c.username);
            // A present but empty password overwrites the stored password with "".
            if (o.has("password")) c.password = o.optString("password", c.password);
            if (o.has("useTls")) c.useTls = o.optBoolean("useTls", c.useTls);
            if (o.has("deviceId")) c.deviceId = o.optString("deviceId", c.deviceId);
            configStore.save(c);
            return true;
        } catch (JSONException e) {
            Log.e(TAG, "saveMqttConfig 解析失败", e);
            return false;
        }
    }

    // ================= 导出文件系统目录化 =================
    // 持久存储为 files/downloads/<deviceId>/<file>，按设备分目录（旧 history/ 一次性迁移为 _legacy/）。
    // 网页只传 (deviceId,name) 逻辑键，绝不传路径；名称/设备号在原生侧校验，防路径穿越。

    private static final String DOWNLOAD_DIR = "downloads";
    private static final String LEGACY_DIR = "_legacy";
    private static final String LEGACY_SOURCE_DIR = "history";     // 旧版目录，迁移来源
    private static final String MIGRATED_KEY = "bytetong_files_migrated_v1";

    /** 保存导出文件到「导出历史」（按设备归档）：(deviceId, fileName, CSV文本)。 */
    @JavascriptInterface
    public String saveFile(String deviceId, String fileName, String content) {
        // Both keys are sanitized before any file access. The response reports the sanitized
        // names, which the page must use as keys for later delete or share calls.
        String safeName = safeFileName(fileName);
        String dev = safeDeviceId(deviceId);
        JSONObject res = new JSONObject();
        try {
            // downloadDir only logs a mkdirs failure. The write below then fails with IOException
            // and the result is ok:false.
            File dir = downloadDir(dev);
            File out = new File(dir, safeName);
            // An existing file with the same sanitized name is overwritten.
            try (FileOutputStream fos = new FileOutputStream(out)) {
                fos.write(content.getBytes(StandardCharsets.UTF_8));
            }
            res.put("ok", true);
            res.put("deviceId", dev);
            res.put("name", safeName);
            res.put("path", out.getAbsolutePath());
        } catch (IOException | JSONException e) {
            Log.e(TAG, "saveFile 失败: " + safeName, e);
            try { res.put("ok", false); res.put("name", safeName); res.put("error", "保存失败"); }
            catch (JSONException ignore) { return "{\"ok\":false,\"error\":\"保存失败\"}"; }
        }
        return res.toString();
    }

    /** 按设备分组列出 downloads/ 下全部文件 → {devices:[{id,files:[{name,size,mtime}]}],legacy:[...]}。 */
    @JavascriptInterface
    public String listFiles() {
        // Migration runs before listing, so old history files show up under legacy on the first
        // call.
        migrateLegacyFiles();
        JSONObject res = new JSONObject();
        try {
            JSONArray devices = new JSONArray();
            File downRoot = new File(appContext.getFilesDir(), DOWNLOAD_DIR);
            // Returns null when downloads/ does not exist yet, which leaves devices empty.
            File[] subs = downRoot.listFiles();
            if (subs != null) {
                java.util.Arrays.sort(subs, java.util.Comparator.comparing(File::getName));
                for (File sub : subs) {
                    // The _legacy folder is reported separately, and device folders with no
                    // regular files are left out.
                    if (!sub.isDirectory() || LEGACY_DIR.equals(sub.getName())) continue;
                    JSONArray fa = fileEntries(sub);
                    if (fa.length() == 0) continue;
                    JSONObject o = new JSONObject();
                    o.put("id", sub.getName());
                    o.put("files", fa);
                    devices.put(o);
                }
            }
            res.put("devices", devices);
            // A missing _legacy folder yields an empty array, because fileEntries handles a null
            // listing.
            res.put("legacy", fileEntries(new File(downRoot, LEGACY_DIR)));
        } catch (JSONException e) {
            Log.e(TAG, "listFiles 失败", e);
            return "{\"devices\":[],\"legacy\":[]}";
        }
        return res.toString();
    }

    /** 仅删除「导出历史」内的文件，绝不触及外部数据（逻辑键路径校验）。 */
    @JavascriptInterface
    public boolean deleteFile(String deviceId, String fileName) {
        File f = targetFile(deviceId, fileName);
        // Returns false for a path outside the device folder, for a missing file, for a
        // non-regular file, or when delete itself fails.
        return f != null && f.isFile() && f.delete();
    }

    /** 从导出历史发起系统分享（FileProvider → ACTION_SEND）。 */
    @JavascriptInterface
    public boolean shareFile(String deviceId, String fileName) {
        // targetFile goes through downloadDir, so even a failed lookup creates
        // downloads/<deviceId>.
        File f = targetFile(deviceId, fileName);
        if (f == null || !f.exists()) { Log.w(TAG, "shareFile 目标不存在: " + fileName); return false; }
        Uri uri;
        try {
            // getUriForFile throws IllegalArgumentException when the file lies outside the paths
            // configured for this authority.
            uri = FileProvider.getUriForFile(appContext, providerAuthority(), f);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "shareFile 取 URI 失败", e);
            return false;
        }
        // The MIME type is always text/csv, whatever the file's name.
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/csv")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(send, "导出数据");
        mainHandler.post(() -> appContext.startActivity(chooser));
        return true;
    }

    /** 批量从导出历史分享多个文件（ACTION_SEND_MULTIPLE）。 */
    @JavascriptInterface
    public boolean shareFiles(String filesJson) {
        try {
            JSONArray arr = new JSONArray(filesJson);
            java.util.ArrayList<Uri> uris = new java.util.ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // Missing keys become "", which sanitizes to the "_unknown" folder and the name
                // "export.csv".
                File f = targetFile(o.optString("deviceId"), o.optString("name"));
                // Entries that resolve to nothing are skipped silently; false is returned only
                // when none remain.
                if (f != null && f.exists()) {
                    uris.add(FileProvider.getUriForFile(appContext, providerAuthority(), f));
                }
            }
            if (uris.isEmpty()) return false;
            Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE)
                    .setType("text/csv")
                    .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(send, "导出数据");
            mainHandler.post(() -> appContext.startActivity(chooser));
            return true;
        } catch (Exception e) {
            Log.e(TAG, "shareFiles 失败", e);
            return false;
        }
    }

    // —— 文件存储内部工具 ——

    /** 设备号净化作目录名：仅保留 [A-Za-z0-9._-]，其余转 '_'；空/超长处理（防路径穿越）。 */
    private static String safeDeviceId(String raw) {
        // Every character outside [A-Za-z0-9._-] becomes '_', then every ".." does too, so "a/b c"
        // becomes "a_b_c" and ".." becomes "_". Blank input maps to "_unknown" and longer ids are
        // cut to 60 characters.
        String s = raw == null ? "" : raw.replaceAll("[^A-Za-z0-9._-]", "_").replace("..", "_").trim();
        if (s.isEmpty()) return "_unknown";
        if (s.length() > 60) s = s.substring(0, 60);
        return s;
    }

    /** 取（并确保存在）某设备下载子目录 downloads/<deviceId>。 */
    private File downloadDir(String deviceId) {
        // Callers pass an id that is already sanitized; this method does no checking of its own.
        File dir = new File(appContext.getFilesDir(), DOWNLOAD_DIR + File.separator + deviceId);
        if (!dir.exists() && !dir.mkdirs()) Log.w(TAG, "下载目录创建失败: " + dir.getAbsolutePath());
        return dir;
    }

    /** 按名称排序列出目录下普通文件条目。 */
    private JSONArray fileEntries(File dir) throws JSONException {
        JSONArray files = new JSONArray();
        // Null when the folder is missing or is not a directory, which gives an empty array.
        File[] list = dir.listFiles();
        if (list == null) return files;
        java.util.Arrays.sort(list, java.util.Comparator.comparing(File::getName));
        for (File f : list) {
            if (!f.isFile()) continue;
            JSONObject fo = new JSONObject();
            fo.put("name", f.getName());
            fo.put("size", f.length());
            // The value from lastModified, in milliseconds since the epoch; 0 if it cannot be
            // read.
            fo.put("mtime", f.lastModified());
            files.put(fo);
        }
        return files;
    }

    /** 解析目标文件并校验其规范路径位于 downloads/<deviceId>/ 内，越界返回 null。 */
    private File targetFile(String deviceId, String fileName) {
        File dir = downloadDir(safeDeviceId(deviceId));
        File f = new File(dir, safeFileName(fileName));
        try {
            // Canonical paths resolve "." and symlinks. The trailing separator stops a sibling
            // such as downloads/abcd from passing the prefix test for downloads/abc.
            String root = dir.getCanonicalPath() + File.separator;
            if (!f.getCanonicalPath().startsWith(root)) {
                Log.w(TAG, "拒绝目录外的路径: " + fileName);
                return null;
            }
        } catch (IOException e) {
            // A path that cannot be resolved is treated like an out-of-bounds one.
            return null;
        }
        return f;
    }

    /** 旧版 files/history/ → files/downloads/_legacy/（一次性，完成后标记）。 */
    private void migrateLegacyFiles() {
        // Once the flag is set, later calls return at once without touching the file system.
        if (prefs.getBoolean(MIGRATED_KEY, false)) return;
        File src = new File(appContext.getFilesDir(), LEGACY_SOURCE_DIR);
        File[] files = src.listFiles();
        if (files != null && files.length > 0) {
            File dst = downloadDir(LEGACY_DIR);
            for (File f : files) {
                if (!f.isFile()) continue;
                // File names are sanitized the same way as exports, so migrated files can be
                // addressed with the deviceId "_legacy".
                File to = new File(dst, safeFileName(f.getName()));
                if (!f.renameTo(to)) {
                    // rename 失败则逐字节拷贝再删源
                    try (java.io.FileInputStream in = new java.io.FileInputStream(f);
                         FileOutputStream out = new FileOutputStream(to)) {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                        // The source is deleted only after the whole copy succeeds; on IOException
                        // it stays in history/.
                        f.delete();
                    } catch (IOException e) {
                        Log.w(TAG, "旧文件迁移失败: " + f.getName(), e);
                    }
                }
            }
            // delete() fails quietly when files remain in the folder.
            src.delete();   // 尽量回收空目录（非空则忽略）
        }
        // The flag is set even if some files failed to move, so those files are never retried.
        prefs.edit().putBoolean(MIGRATED_KEY, true).apply();
    }

    /** FileProvider authority（=包名.fileprovider）。 */
    private String providerAuthority() {
        return appContext.getPackageName() + ".fileprovider";
    }

    private static String safeFileName(String raw) {
        String s = raw == null ? "" : raw;
        // Replaces \ / : * ? " < > | with '_', then each ".." with '_', then trims. For example,
        // "../a.csv" becomes ".._a.csv" and then "__a.csv". Blank input becomes "export.csv", and
        // longer names are cut to 80 characters.
        s = s.replaceAll("[\\\\/:*?\"<>|]", "_").replace("..", "_").trim();
        if (s.isEmpty()) s = "export.csv";
        if (s.length() > 80) s = s.substring(0, 80);
        return s;
    }

    // ================= 相机权限 =================
    @JavascriptInterface
    public void requestCamera() {
        // The host asks for the permission on the main thread and reports the result back through
        // notifyCameraPermission.
        mainHandler.post(page::requestCameraPermission);
    }

    /** 权限回调后调用，回传 onCameraPermission(granted)。 */
    public void notifyCameraPermission(boolean granted) {
        // The boolean is appended as a bare JS literal, true or false.
        push("onCameraPermission(" + granted + ")");
    }

    // ================= 生命周期 =================
    public void notifyHostPause() { push("onHostPause()"); }
    public void notifyHostResume() { push("onHostResume()"); }

    // ================= 网络 =================
    /** 网络可达性变化 → 回推网页 window.ByteTong_HOST.onNetwork(online)。 */
    public void notifyNetwork(boolean online) { push("onNetwork(" + online + ")"); }

    /** 查询当前网络是否可达（网页 init 同步初态用）。 */
    @JavascriptInterface
    public boolean isNetworkOnline() { return page.isNetworkOnline(); }

    // ================= 原生 HTTP =================
    /** 发起一次原生 HTTP，返回请求 id；完成经 onHttpDone(json) 回推，json 带同一 id。 */
    @JavascriptInterface
    public String httpStart(String method, String url, String headersJson, String body, int timeoutMs) {
        // The id is returned at once; the result arrives later through the onHttpDone callback
        // wired in the constructor.
        return nativeHttp.start(method, url, headersJson, body, timeoutMs);
    }
    /** 取消指定请求的原生 HTTP。 */
    @JavascriptInterface
    public void httpCancel(String id) { nativeHttp.cancel(id); }

    // ================= APK 原生下载 =================
    /** 原生下载安装包，返回任务 id（被拒为 ""）；进度经 onApkProgress、完成经 onApkDone 回推。 */
    @JavascriptInterface
    public String apkDownload(String url, int versionCode, String sha256, long expectedSize) {
        return apkDownloader.start(url, versionCode, sha256, expectedSize);
    }

    /** 取消一个进行中的 APK 下载（按 id）。 */
    @JavascriptInterface
    public void apkCancel(String id) { apkDownloader.cancel(id); }

    /** 当前应用是否已获「安装未知应用」权限（Android 8+；低于 8 恒 true）。 */
    @JavascriptInterface
    public boolean apkCanInstall() {
        // canRequestPackageInstalls exists only from API 26, and the version test short-circuits
        // before calling it.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || appContext.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * 安装某版本已下载的安装包。权限未授予则拉起系统授权页并返回
     * {@code ok:false,needPermission:true}；已授予则发内部意图拉系统安装器，返回 {@code ok:true}。
     */
    @JavascriptInterface
    public String apkInstall(int versionCode) {
        // Zero or negative versions are rejected before any file lookup.
        if (versionCode <= 0) {
            return apkResult(false, false, "版本号不合法");
        }
        // The package is looked up at files/apk/<versionCode>.apk, so version 42 reads
        // files/apk/42.apk.
        File f = new File(new File(appContext.getFilesDir(), "apk"), versionCode + ".apk");
        if (!f.isFile()) {
            return apkResult(false, false, "安装包不存在，请重新下载");
        }
        // 仅安装本应用自身的安装包：包名一致时系统安装器会校验签名与已安装版本一致
        PackageInfo archive = appContext.getPackageManager()
                .getPackageArchiveInfo(f.getAbsolutePath(), 0);
        // getPackageArchiveInfo returns null for a file it cannot parse, and that is rejected the
        // same way as a foreign package name.
        if (archive == null || !appContext.getPackageName().equals(archive.packageName)) {
            Log.w(TAG, "安装包与本应用不符: " + f.getName());
            return apkResult(false, false, "安装包校验失败，请重新下载");
        }
        // The permission is checked only after the file has passed validation, so the user is
        // never sent to settings for a bad package.
        if (!apkCanInstall()) {
            // 引导用户去授权
            mainHandler.post(() -> {
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + appContext.getPackageName()));
                    // NEW_TASK lets startActivity be called from a context that is not an
                    // Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(intent);
                } catch (android.content.ActivityNotFoundException e) {
                    Log.w(TAG, "没有「安装未知应用」设置页", e);
                }
            });
            return apkResult(false, true, "");
        }
        try {
            Uri uri = FileProvider.getUriForFile(appContext, providerAuthority(), f);
            Intent install = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // ok:true only means the install intent was posted. A missing installer is reported
            // later through the onMqttError callback.
            mainHandler.post(() -> {
                try {
                    appContext.startActivity(install);
                } catch (android.content.ActivityNotFoundException e) {
                    Log.w(TAG, "没有可用的安装器", e);
                    pushError("没有可用的安装程序");
                }
            });
            return apkResult(true, false, "");
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "安装包取 URI 失败", e);
            return apkResult(false, false, "安装包路径未配置");
        }
    }

    /**
     * The needPermission key appears only when it is true, and error only when it is non-empty.
     * For example, (false, true, "") gives {"ok":false,"needPermission":true}.
     */
    private static String apkResult(boolean ok, boolean needPermission, String error) {
        try {
            JSONObject o = new JSONObject();
            o.put("ok", ok);
            if (needPermission) o.put("needPermission", true);
            if (error != null && !error.isEmpty()) o.put("error", error);
            return o.toString();
        } catch (JSONException e) {
            return "{\"ok\":false,\"error\":\"安装失败\"}";
        }
    }

    // ================= MqttListener 回调 =================
    @Override
    public void onStatus(String status, String message) {
        pushStatus(status, message);
    }

    @Override
    public void onMessage(String topic, String text) {
        // Both values become JS string literals, and a null text becomes "".
        push("onMqttMessage(" + JSONObject.quote(topic) + "," + JSONObject.quote(text == null ? "" : text) + ")");
    }

    @Override
    public void onError(String message) {
        pushError(message);
    }

    // ================= 回传辅助 =================
    private void pushStatus(String status, String message) {
        final String json;
        try {
            JSONObject o = new JSONObject();
            // A null status is reported as STATUS_DISCONNECTED.
            o.put("status", status == null ? MqttService.STATUS_DISCONNECTED : status);
            o.put("message", message == null ? "" : message);
            json = o.toString();
        } catch (JSONException e) {
            return;
        }
        // 网页未就绪前缓存（避免丢失首个状态导致判定连接失败）；就绪后直接下发
        mainHandler.post(() -> {
            if (!pageReady) { pendingStatusJson = json; return; }
            evaluate("onMqttStatus(" + JSONObject.quote(json) + ")");
        });
    }

    private void pushError(String message) {
        // Errors are never buffered; one pushed before the page is ready is lost unless its
        // callback already exists.
        final String msg = message == null ? "操作失败" : message;
        mainHandler.post(() -> evaluate("onMqttError(" + JSONObject.quote(msg) + ")"));
    }

    private void push(String js) {
        // The expression is posted as it is, so callers must quote any string arguments
        // themselves.
        mainHandler.post(() -> evaluate(js));
    }

    /** 仅在 window.ByteTong_HOST 存在时调用其回调。 */
    private void evaluate(String callExpr) {
        // The && guard makes the statement do nothing when the host object is not yet defined.
        page.evaluate("window.ByteTong_HOST && window.ByteTong_HOST." + callExpr + ";");
    }

    private static boolean isValidTopic(String topic) {
        return topic != null && TOPIC_PATTERN.matcher(topic).matches();
    }

    private static int clampQos(int qos) {
        // Keeps qos within 0 to 2, the QoS levels MQTT allows.
        return Math.max(0, Math.min(2, qos));
    }

    /** 页面侧能力接口：解耦 Activity 与 WebView。 */
    public interface Page {
        void evaluate(String js);
        void applyTheme(String theme);
        void requestCameraPermission();
        boolean isNetworkOnline();
    }
}
