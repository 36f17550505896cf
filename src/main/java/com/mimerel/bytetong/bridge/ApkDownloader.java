/*
 * Downloads an APK over HTTP(S) on a cached thread pool and hashes it with SHA-256 while writing
 * it to a hidden partial file. The file is renamed to <versionCode>.apk only after the digest, and
 * the size when one was given, match. start checks its input and returns a task id, or an empty
 * string when it rejects the input. cancel and the worker coordinate through the live and
 * cancelled collections keyed by that id. Progress and completion are posted to the main looper,
 * so Sink callbacks run on the main thread, with progress throttled to one report per 200 ms.
 */
package com.mimerel.bytetong.bridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ApkDownloader {
  /**
   * Callbacks always arrive on the main thread; percent is -1 when the total size is unknown, and
   * onDone's apk is non-null only on success.
   */
  public interface Sink {

    void onProgress(String taskId, long bytesDownloaded, long totalBytes, int percent);

    void onDone(String taskId, boolean success, boolean cancelled, File apk, String error);
  }

  private static final String TAG = "ApkDownloader";
  private static final long PROGRESS_INTERVAL_MS = 200L;
  /**
   * 150 MiB cap, checked against the declared size before reading and against the running byte
   * count during reading.
   */
  private static final long MAX_DOWNLOAD_BYTES = 150L * 1024 * 1024;

  private final ExecutorService worker = Executors.newCachedThreadPool();
  private final Map<String, HttpURLConnection> live = new ConcurrentHashMap<>();
  private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
  private final AtomicInteger seq = new AtomicInteger();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  private final File apkDir;
  private final Sink sink;

  public ApkDownloader(Context context, Sink sink) {
    this.sink = sink;
    this.apkDir = new File(context.getFilesDir(), "apk");
  }

  /**
   * Rejects a non-http(s) url, a versionCode of 0 or less, or a sha256 that is not 64 hex
   * characters after trim and lowercase, so "AB…" is compared in the same case hex() produces; an
   * expectedSize of 0 or less skips the size check.
   */
  public String start(String url, int versionCode, String sha256, long expectedSize) {
    String u = url == null ? "" : url.trim();
    if (!u.startsWith("http://") && !u.startsWith("https://")) {
      return "";
    }
    if (versionCode <= 0) {
      return "";
    }
    String sha = sha256 == null ? "" : sha256.trim().toLowerCase(Locale.ROOT);
    if (!sha.matches("^[0-9a-f]{64}$")) {
      return "";
    }

    // Ids run "a1", "a2", … and are unique within one instance.
    String taskId = "a" + seq.incrementAndGet();
    worker.execute(() -> download(taskId, u, versionCode, sha, expectedSize));
    return taskId;
  }

  /**
   * The id is marked before disconnecting, so the worker sees the cancellation when the disconnect
   * makes its blocked read fail into the catch, which reports cancelled=true.
   */
  public void cancel(String taskId) {
    cancelled.add(taskId);
    HttpURLConnection conn = live.get(taskId);
    if (conn != null) {
      conn.disconnect();
    }
  }

  private void download(String taskId, String url, int versionCode, String sha256, long expectedSize) {
    File part = null;
    HttpURLConnection conn = null;
    try {
      if (!apkDir.exists() && !apkDir.mkdirs()) {
        throw new IOException("安装包目录创建失败");
      }

      // The partial file's name depends only on versionCode, so leftovers from an earlier attempt
      // are removed before writing.
      File target = new File(apkDir, versionCode + ".apk");
      part = new File(apkDir, "." + versionCode + ".apk.part");
      //noinspection ResultOfMethodCallIgnored
      part.delete();

      conn = (HttpURLConnection) new URL(url).openConnection();
      live.put(taskId, conn);
      conn.setConnectTimeout(30_000);
      conn.setReadTimeout(30_000);
      conn.setUseCaches(false);
      conn.setInstanceFollowRedirects(true);
      conn.setRequestProperty("Connection", "close");

      int code = conn.getResponseCode();
      if (code < 200 || code >= 300) {
        throw new IOException("服务器返回 HTTP " + code);
      }

      long knownTotal = conn.getContentLengthLong();
      // Falls back to the caller's expectedSize when the server sends no length; if both are
      // absent, total stays at 0 or below and progress reports -1.
      long total = knownTotal > 0 ? knownTotal : expectedSize;
      if (total > MAX_DOWNLOAD_BYTES) {
        throw new IOException("安装包超过大小上限");
      }

      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      long downloaded = 0;
      long lastReport = 0;
      byte[] buf = new byte[64 * 1024];

      try (InputStream in = conn.getInputStream();
           FileOutputStream fos = new FileOutputStream(part)) {
        int n;
        while ((n = in.read(buf)) > 0) {
          if (isCancelled(taskId)) {
            throw new IOException("已取消");
          }
          fos.write(buf, 0, n);
          digest.update(buf, 0, n);
          downloaded += n;
          if (downloaded > MAX_DOWNLOAD_BYTES) {
            throw new IOException("安装包超过大小上限");
          }
          long now = System.currentTimeMillis();
          // lastReport starts at 0, so the first chunk always produces a report.
          if (now - lastReport >= PROGRESS_INTERVAL_MS) {
            lastReport = now;
            report(taskId, downloaded, total, percentOf(downloaded, total));
          }
        }
        fos.flush();
      }

      String actual = hex(digest.digest());
      if (!actual.equals(sha256)) {
        throw new IOException("安装包校验失败（sha256 不一致）");
      }
      if (expectedSize > 0 && downloaded != expectedSize) {
        throw new IOException("安装包大小不一致（收到 " + downloaded + " 字节）");
      }
      // When the total is unknown, the final report uses the received byte count as the total.
      report(taskId, downloaded, total > 0 ? total : downloaded, 100);

      // The old file is deleted first, because renameTo may fail when the target already exists.
      if (target.exists() && !target.delete()) {
        throw new IOException("无法覆盖旧安装包");
      }
      if (!part.renameTo(target)) {
        throw new IOException("保存安装包失败");
      }
      live.remove(taskId);
      cancelled.remove(taskId);
      conn.disconnect();
      finish(taskId, true, false, target, null);
    } catch (Exception e) {
      // Cancellation is read before the set is cleared below, otherwise it would always be false.
      boolean userCancelled = isCancelled(taskId);
      String err = describe(e);
      live.remove(taskId);
      cancelled.remove(taskId);
      if (conn != null) {
        conn.disconnect();
      }
      if (part != null && part.exists()) {
        //noinspection ResultOfMethodCallIgnored
        part.delete();
      }
      finish(taskId, false, userCancelled, null, err);
    } catch (Throwable t) {
      live.remove(taskId);
      cancelled.remove(taskId);
      if (conn != null) {
        conn.disconnect();
      }
      if (part != null && part.exists()) {
        //noinspection ResultOfMethodCallIgnored
        part.delete();
      }
      finish(taskId, false, false, null, null);
      throw t;
    }
  }

  private boolean isCancelled(String taskId) {
    return cancelled.contains(taskId);
  }

  private void report(String taskId, long downloaded, long total, int percent) {
    mainHandler.post(() -> sink.onProgress(taskId, downloaded, total, percent));
  }

  private void finish(String taskId, boolean success, boolean isCancelled, File apk, String error) {
    mainHandler.post(() -> sink.onDone(taskId, success, isCancelled, apk, error));
  }

  /**
   * For example, 50 of 200 bytes gives 25; the min keeps it at 100 if more bytes arrive than the
   * total declared.
   */
  private static int percentOf(long downloaded, long total) {
    if (total <= 0) {
      return -1;
    }
    return (int) Math.min(100, downloaded * 100 / total);
  }

  /**
   * %02x on a byte yields its unsigned value, so -1 becomes "ff"; a 32-byte digest gives 64
   * lowercase characters.
   */
  private static String hex(byte[] bytes) {
    StringBuilder sb = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) {
      sb.append(String.format(Locale.ROOT, "%02x", b));
    }
    return sb.toString();
  }

  /**
   * Uses the exception message, or the class's simple name when the message is null or empty.
   */
  private static String describe(Exception e) {
    String name = e.getClass().getSimpleName();
    String msg = e.getMessage();
    return msg == null || msg.isEmpty() ? name : msg;
  }
}
