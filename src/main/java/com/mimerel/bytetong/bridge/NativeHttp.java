package com.mimerel.bytetong.bridge;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * 原生 HTTP 请求模块：请求在后台线程池里执行，结果组成 JSON 字符串后经 {@link Callback} 投回主线程。
 *
 * <h3>回调协议</h3>
 * 每次 {@link #start} 恰好对应一次 {@link Callback#onResult}：
 * <ul>
 *   <li>拿到响应（含 4xx/5xx）：{@code {id, ok:true, status, text}}</li>
 *   <li>网络失败（连接/超时/握手失败等）：{@code {id, ok:false, status:0, text:"", error}}</li>
 * </ul>
 * {@link #cancel} 只断开连接、清理状态，不触发回调。
 */
public class NativeHttp {

    private static final String TAG = "NativeHttp";

    /** 后台线程池——HTTP 可以并发（一个页面可能同时发多条请求），用缓存线程池而不是单线程 */
    private final ExecutorService worker = Executors.newCachedThreadPool();

    /**
     * 进行中的请求：requestId → 连接，供 {@link #cancel} 查找。
     * 请求完成或失败后立即移除。
     */
    private final Map<String, HttpURLConnection> live = new ConcurrentHashMap<>();

    /** 请求 seq——只用于生成 requestId，不做业务含义 */
    private final AtomicInteger seq = new AtomicInteger();

    /** 唯一一条到调用方的出口——回包 JSON，见类注释"回调协议" */
    private final Callback callback;

    /** 主线程 handler——callback 一定投到主线程执行 */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 回调协议 */
    public interface Callback {
        /**
         * 请求结束（成功或失败）。
         *
         * @param callbackPayload 回包 JSON 字符串，字段见类注释"回调协议"
         */
        void onResult(String callbackPayload);
    }

    /** @param callback 整个模块唯一一条出口 */
    public NativeHttp(Callback callback) {
        this.callback = callback;
    }

    /**
     * 后台发起 HTTP 请求——立即返回 requestId（不等结果）。结果走 {@link Callback#onResult}，主线程投递。
     *
     * @param method  HTTP 方法——null/空串按 GET，其余原样透传给 HttpURLConnection
     * @param url     完整 URL
     * @param headersJson 请求头 JSON 字符串（{@code {"Accept":"application/json"}}）——null/空串=无，逐个键值对设上
     * @param body    请求体字符串——null/空串=无，非空时按 UTF-8 发送；Content-Type 由 headersJson 给出
     * @param timeoutMs 连接/读超时（毫秒）——0 或负数=用默认值 12s
     * @return 本次请求的 requestId，和回包里的 id 对应
     */
    public String start(String method, String url, String headersJson, String body, int timeoutMs) {
        // Ids run "h1", "h2", … per instance. incrementAndGet keeps them unique even when start is
        // called from several threads at once.
        final String requestId = "h" + seq.incrementAndGet();
        // Example: timeoutMs 5000 gives 5 s each for connect and read. A value of 0 or -1 gives
        // 12000.
        final int effectiveTimeout = timeoutMs > 0 ? timeoutMs : 12_000;
        worker.execute(() -> {
            HttpURLConnection conn = null;
            boolean ok = false;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                // 连接创建后立即登记，cancel 才能找到它；结束时在 finally 里移除
                live.put(requestId, conn);
                conn.setRequestMethod(method != null && !method.isEmpty() ? method : "GET");
                conn.setConnectTimeout(effectiveTimeout);
                conn.setReadTimeout(effectiveTimeout);
                conn.setUseCaches(false);
                conn.setInstanceFollowRedirects(false); // 不跟重定向——由调用方自己看 status 和 Location
                applyHeaders(conn, headersJson);
                if (body != null && !body.isEmpty()) {
                    conn.setDoOutput(true);
                    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                    // Content-Length is the UTF-8 byte count, not the character count. For
                    // example, "中文" is 2 characters but 6 bytes.
                    conn.setFixedLengthStreamingMode(bytes.length);
                    // 定长模式下写完 body 后关闭输出流
                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(bytes);
                    }
                }

                // Any status code counts as ok:true, including 3xx since redirects are not
                // followed. Only a thrown exception produces ok:false.
                int status = conn.getResponseCode();
                // 错误响应（status ≥ 400）也要读走——调用方能拿到响应体里的错误信息，而不是只有裸状态码
                InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
                // getErrorStream can return null when the error response has no body, so text
                // falls back to "".
                String text = in != null ? readAll(in) : "";
                // Set before send so the finally block does not disconnect a connection whose
                // response was read.
                ok = true;
                send(requestId, true, status, text, null);
            } catch (Exception e) {
                Log.w(TAG, "请求失败 " + method + " " + url + "：" + e);
                // cancel 已把连接移出 live：被取消的请求不回调
                if (conn == null || live.containsKey(requestId)) send(requestId, false, 0, "", describe(e));
            } finally {
                // Runs on every path, so a later cancel with this id finds nothing and does
                // nothing.
                live.remove(requestId);
                if (conn != null && !ok) {
                    conn.disconnect();
                }
            }
        });
        return requestId;
    }

    /** 取消进行中的请求——断开连接，不触发回调。已完成/不存在=no-op */
    public void cancel(String requestId) {
        // Removing first means the request's own finally block, or a second cancel, finds nothing
        // left for this id.
        HttpURLConnection conn = live.remove(requestId);
        if (conn != null) conn.disconnect();
    }

    /** 把 headersJson 逐个键值对写到请求头——null/空串=no-op；解析失败只记日志，按没带请求头处理 */
    private static void applyHeaders(HttpURLConnection conn, String headersJson) {
        if (headersJson == null || headersJson.isEmpty()) return;
        try {
            JSONObject headers = new JSONObject(headersJson);
            for (Iterator<String> it = headers.keys(); it.hasNext(); ) {
                String k = it.next();
                // Non-string values are sent as their text form, e.g. 1 becomes "1".
                conn.setRequestProperty(k, headers.optString(k, ""));
            }
        } catch (Exception e) {
            Log.w(TAG, "请求头解析失败，当没带处理：" + e);
        }
    }

    /** 按 UTF-8 读完输入流为字符串，读完后关闭输入流 */
    private static String readAll(InputStream in) throws Exception {
        try (InputStream src = in; ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = src.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            // The bytes are collected first and decoded once, so a multi-byte character split
            // across two 8192-byte reads stays intact.
            return bos.toString("UTF-8");
        }
    }

    /** 把异常转成简短描述：异常类名，有 message 时再接上 message */
    private static String describe(Exception e) {
        String cls = e.getClass().getSimpleName();
        String msg = e.getMessage();
        // Example: a SocketTimeoutException with message "timeout" gives "SocketTimeoutException:
        // timeout". Without a message it gives just the class name.
        return (msg == null || msg.isEmpty()) ? cls : cls + ": " + msg;
    }

    /** 组装回包 JSON（id/ok/status/text，失败时带 error）并投到主线程交给 callback */
    private void send(String requestId, boolean ok, int status, String data, String error) {
        String payload;
        try {
            JSONObject obj = new JSONObject();
            obj.put("id", requestId);
            obj.put("ok", ok);
            obj.put("status", status);
            obj.put("text", data != null ? data : "");
            if (error != null) obj.put("error", error);
            payload = obj.toString();
        } catch (Exception e) {
            Log.w(TAG, "回包构造失败：" + e);
            // If the payload cannot be built, this request gets no callback at all.
            return;
        }
        // The payload is built on the worker thread, and only the callback itself runs on the main
        // thread.
        mainHandler.post(() -> callback.onResult(payload));
    }
}
