/*
 * Runs a foreground service that holds one Paho MQTT connection and reports state, messages and
 * errors to a single MqttListener. Callers bind through LocalBinder, set a listener and call
 * connect. Client work from connect, subscribe, unsubscribe, publish and disconnect is handed to a
 * single-thread worker, so client teardown and creation happen in call order. Connect failures and
 * lost connections go to scheduleRetry, which posts retryTask on the main looper with growing
 * delays, and retryTask calls connect again with lastConfig. connectComplete resets the backoff
 * and resubscribes every topic in the subscriptions map; that map outlives individual clients but
 * is cleared by disconnect.
 */
package com.mimerel.bytetong.mqtt;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.mimerel.bytetong.R;
import com.mimerel.bytetong.config.MqttConfig;
import com.mimerel.bytetong.web.H5Activity;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * MQTT 客户端前台服务：维持一条 MQTT 连接，把连接状态、收到的消息和错误经 {@link MqttListener} 回传。
 *
 * <ul>
 *   <li>前台服务挂一条常驻通知，不打开应用时也能保持连接、收消息。</li>
 *   <li>连接、断开、订阅、取消订阅、发布都投到单线程 {@link #worker} 上执行，Paho 调用串行。</li>
 *   <li>不用 Paho 自带的自动重连：断线或连接失败后由 {@link #retryHandler} 按 3→30 秒指数退避重连，
 *       主动 {@link #disconnect} 后不再重连；连接成功后按订阅表补订。</li>
 *   <li>TLS 使用系统默认 {@link SSLSocketFactory} 和默认主机名校验。</li>
 * </ul>
 */
public class MqttService extends Service {

    /**
     * 连接状态常量——{@link MqttListener#onStatus} 的 status 参数。
     */
    public static final String STATUS_CONNECTED = "connected";
    public static final String STATUS_CONNECTING = "connecting";
    public static final String STATUS_RECONNECTING = "reconnecting";
    public static final String STATUS_DISCONNECTED = "disconnected";
    public static final String STATUS_ERROR = "error";

    // ============ 自适应退避参数 ============
    /** 首次失败后重试间隔：3 秒 */
    private static final long RETRY_BASE_MS = 3_000L;
    /** 退避上限：30 秒封顶 */
    private static final long RETRY_MAX_MS = 30_000L;
    /** 移位上限：{@code RETRY_BASE_MS << RETRY_MAX_SHIFT} 已超过上限，再往后都封顶 30s */
    private static final int RETRY_MAX_SHIFT = 4;

    /** 前台服务通知 id */
    private static final int NOTIF_ID = 1;
    /** 后台保活通知频道 id */
    private static final String CHANNEL_ID = "mqtt_status";

    /**
     * 报警通知频道——和 {@link #CHANNEL_ID}（后台保活、最低级别）分开，
     * 用户在系统设置里能按频道分别管理静音/开关。
     */
    private static final String ALERT_CHANNEL_ID = "bytetong_alert";

    /**
     * 报警通知 id 起点——和 {@link #NOTIF_ID}（前台保活通知）分开号段，互不覆盖。
     */
    private static final int ALERT_NOTIF_ID_BASE = 100;

    /**
     * 报警通知 id 序列。
     * 每条报警取 id = 起点 + (seq % 1000)：连续到达的报警各占一条通知，而不是覆盖旧的一条。
     */
    private final AtomicInteger alertSeq = new AtomicInteger();

    /** 本地 Binder——bind 后拿本类实例直接调方法 */
    private final IBinder binder = new LocalBinder();

    /** 当前状态快照——listener 装上之前可直接读这个值 */
    private volatile String currentStatus = STATUS_DISCONNECTED;
    /**
     * Starts as "not connected", so getStatus and getStatusMessage return a value before any
     * connect runs.
     */
    private volatile String currentMessage = "未连接";

    /**
     * setState, notifyError and messageArrived copy this into a local before the null check. A
     * setListener(null) arriving between the check and the call therefore cannot cause a null
     * dereference.
     */
    private MqttListener listener;
    /**
     * Only doConnect and doDisconnect replace or close this, and both run on the worker. publish
     * reads it on the caller's thread to decide whether to queue a send.
     */
    private MqttAsyncClient client;

    /** 单线程 worker——所有 Paho 调用（connect/disconnect/subscribe/publish）都在这上面跑 */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /** 重连定时器——在主线程延时 post 下一次 connect */
    private final Handler retryHandler = new Handler(Looper.getMainLooper());

    /** 连续失败次数——用于计算下次重连延迟，连接成功时清零；Paho 线程、worker 和主线程都会改它 */
    private final AtomicInteger retryCount = new AtomicInteger();

    /**
     * 主动 {@link #disconnect} 的标志——为 true 时不再重连。
     */
    private volatile boolean manualDisconnect = false;

    /** 最近一次连接用的配置——重连时复用 */
    private MqttConfig lastConfig;

    /**
     * 重连任务——未主动断开且有配置时，用上次的配置重新 connect。
     */
    private final Runnable retryTask = new Runnable() {
        @Override public void run() {
            // 主动断开或没有配置时不重连
            MqttConfig cfg = lastConfig;
            // Runs on the main looper when posted by scheduleRetry, or on the caller's thread from
            // retryNow. The local copy keeps the null check and the connect call on the same
            // config object.
            if (manualDisconnect || cfg == null) return;
            connect(cfg);
        }
    };

    /** 订阅列表：topic → qos。连接成功后据此补订；可能被多个线程读写，用 ConcurrentHashMap。 */
    private final Map<String, Integer> subscriptions = new ConcurrentHashMap<>();

    // ============ 生命周期 ============

    /** 本地 Binder——只暴露 getService()。 */
    public class LocalBinder extends Binder {
        public MqttService getService() { return MqttService.this; }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createChannel();
        // 前台服务必须挂通知；createChannel 先把频道建好
        startForeground(buildNotification());
    }

    @Override
    public void onDestroy() {
        // disconnect only queues doDisconnect. ExecutorService.shutdown still runs tasks that are
        // already queued, so the client is closed on the worker after this method returns.
        disconnect();
        worker.shutdown();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    /** 设置事件监听器；传 null 解除。 */
    public void setListener(MqttListener l) { this.listener = l; }

    // ============ 公开方法（Paho 调用统一投给 worker 顺序执行） ============

    /** 只读：当前状态及说明。 */
    public String getStatus() { return currentStatus; }
    public String getStatusMessage() { return currentMessage; }

    /**
     * 连接到配置里的 broker。配置会保存下来供重连复用；已在连接中时只更新配置，不重复发起（其间已主动断开的除外）。
     */
    public void connect(MqttConfig cfg) {
        // An attempt still CONNECTING when disconnect was called is closed by the queued
        // doDisconnect, so it does not count for the reentry check below.
        boolean disconnectQueued = manualDisconnect;
        // The flag is cleared before the reentry check, so retries are allowed again for this
        // config. lastConfig is stored even when the call returns early. Example: connect(A), then
        // connect(B) while A is still connecting: A's attempt continues, but a later retry uses B.
        manualDisconnect = false;
        lastConfig = cfg;
        // 重入保护：已经在连就别重复跑
        if (STATUS_CONNECTING.equals(currentStatus) && !disconnectQueued) return;

        // Drops any pending retry so that retryTask cannot start a second doConnect right behind
        // this one.
        retryHandler.removeCallbacks(retryTask);
        setState(STATUS_CONNECTING, "正在连接 " + cfg.brokerUri());
        worker.execute(() -> doConnect(cfg));
    }

    /**
     * 主动断开：置标志阻止重连、取消已排的重连、清空订阅表，再在 worker 上关闭客户端。
     */
    public void disconnect() {
        // The flag is set before doDisconnect is queued. A connect failure that arrives while
        // doDisconnect waits therefore finds scheduleRetry doing nothing.
        manualDisconnect = true;
        retryHandler.removeCallbacks(retryTask);
        // 清订阅表——下一次连接后由调用方重新订阅
        subscriptions.clear();
        worker.execute(this::doDisconnect);
    }

    /** 订阅。先记入订阅表；未连接时等连接成功后由 resubscribeAll 补订。 */
    public void subscribe(String topic, int qos) {
        // The entry is recorded even while offline. A later call for the same topic replaces its
        // qos, and resubscribeAll uses whatever qos is stored when the connection completes.
        subscriptions.put(topic, qos);
        worker.execute(() -> {
            // This runs on the worker after any earlier queued doConnect. A client that is created
            // but not yet connected is skipped here and left to resubscribeAll.
            if (client == null || !client.isConnected()) return; // 没连=等连接成功后 resubscribeAll 接管
            try {
                client.subscribe(topic, qos, null, new IMqttActionListener() {
                    @Override public void onFailure(IMqttToken t, Throwable e) {
                        notifyError("订阅失败: " + reasonText(e)); // reasonText 把异常翻译成可读原因
                    }
                    @Override public void onSuccess(IMqttToken t) {}
                });
            } catch (Exception e) {
                notifyError("订阅异常: " + e.getMessage());
            }
        });
    }

    /** 取消订阅——同时从订阅表移除，之后补订时不再订它 */
    public void unsubscribe(String topic) {
        // Removed from the map immediately, so the next resubscribeAll skips this topic even if no
        // client is connected now.
        subscriptions.remove(topic);
        worker.execute(() -> {
            if (client == null || !client.isConnected()) return; // 没连就只移除订阅表
            try {
                client.unsubscribe(topic);
            } catch (Exception e) {
                notifyError("取消订阅异常: " + e.getMessage());
            }
        });
    }

    /** 发布。未连接时只报错，不排队。 */
    public void publish(String topic, String payload, int qos, boolean retained) {
        // Checked on the caller's thread. The message is dropped rather than queued, and the
        // listener receives onError instead.
        if (client == null || !client.isConnected()) {
            notifyError("未连接，无法下发命令");
            return;
        }
        worker.execute(() -> {
            try {
                // Encodes the payload as UTF-8, which matches the decoding in messageArrived.
                MqttMessage m = new MqttMessage(payload.getBytes(StandardCharsets.UTF_8));
                m.setQos(qos);
                m.setRetained(retained);
                // Only exceptions that publish throws synchronously reach the catch below; the
                // returned delivery token is not awaited.
                client.publish(topic, m);
            } catch (Exception e) {
                notifyError("发布失败: " + e.getMessage());
            }
        });
    }

    // ============ worker 内部执行 ============

    /** 在 worker 上关掉旧客户端、新建客户端并异步连接；结果在 {@link IMqttActionListener} 和 {@link #callback} 里回来。 */
    private void doConnect(MqttConfig cfg) {
        try {
            if (client != null) {
                // 先撕掉旧客户端：同一个 ClientId 在 broker 上只能有一条连接
                client.setCallback(null);
                // 强制断开（静默等待和断开超时各 1 秒）
                client.disconnectForcibly(1000, 1000);
                client.close();
                // Cleared before the new client is built. If the constructor throws, the catch
                // sees no stale reference, and a later doDisconnect skips the closed client.
                client = null;
            }

            // MemoryPersistence：不写文件，未完成的消息只存在内存里
            client = new MqttAsyncClient(cfg.brokerUri(), cfg.clientId, new MemoryPersistence());
            // The same callback object is attached to each new client, so connectComplete and
            // connectionLost always act on whichever client is current.
            client.setCallback(callback);

            MqttConnectOptions opts = new MqttConnectOptions();
            opts.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
            opts.setAutomaticReconnect(false); // 不用 Paho 自带的重连——由 scheduleRetry 负责
            opts.setConnectionTimeout(10);     // 连接超时 10 秒
            opts.setKeepAliveInterval(30);     // 30 秒心跳
            opts.setCleanSession(true);
            if (cfg.useTls) {
                opts.setSocketFactory(SSLSocketFactory.getDefault());
                opts.setSSLHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            }
            if (cfg.username != null && !cfg.username.isEmpty()) {
                opts.setUserName(cfg.username);
                // When a username is set and the password is null, an empty password is sent.
                char[] pwd = cfg.password != null ? cfg.password.toCharArray() : new char[0];
                opts.setPassword(pwd);
            }

            // connect returns at once. onFailure later runs on a Paho thread, not on the worker,
            // so setState and scheduleRetry are called from there.
            client.connect(opts, null, new IMqttActionListener() {
                @Override public void onSuccess(IMqttToken token) {
                    // 连接成功的状态由 connectComplete 回调统一设置
                }
                @Override public void onFailure(IMqttToken token, Throwable exception) {
                    // 不管是拒绝、超时还是网络不通，一律进入退避重连
                    Log.e("MqttService", "连接失败", exception);
                    setState(STATUS_ERROR, "连接失败: " + reasonText(exception));
                    scheduleRetry();
                }
            });
        } catch (Exception e) {
            // 建客户端或发起连接时抛异常——走 ERROR 路径并排重连
            setState(STATUS_ERROR, "连接异常: " + e.getMessage());
            // The reentry guard in connect keys off CONNECTING, so setting ERROR here lets the
            // next retryTask start a new attempt.
            scheduleRetry();
        }
    }

    /** 在 worker 上关闭客户端，并置为已断开。 */
    private void doDisconnect() {
        if (client != null) {
            try {
                client.setCallback(null); // 不再接收回调
                client.disconnectForcibly(1000, 1000);
                client.close();
            } catch (Exception e) {
                // 断开失败也算断开——吞掉异常，继续清理
            }
            // The field is set to null even when teardown threw, so the next doConnect does not
            // try to close this client again.
            client = null;
        }
        setState(STATUS_DISCONNECTED, "已断开");
    }

    // ============ 重连调度 ============

    /**
     * 安排下一次重连——指数退避：3s、6s、12s、24s，之后封顶 30s。主动断开或没有配置时不排。
     */
    private void scheduleRetry() {
        // lastConfig is null only before the first connect. manualDisconnect blocks every retry
        // once disconnect has been called.
        if (manualDisconnect || lastConfig == null) return;
        // 指数退避：BASE << 失败次数——3s, 6s, 12s, 24s, 30s, 30s, ...
        // 移位次数 clamp 到 RETRY_MAX_SHIFT，之后一律取封顶 30s
        // Read and incremented in one step, so the first failure waits 3 s.
        int shift = Math.min(retryCount.getAndIncrement(), RETRY_MAX_SHIFT);
        long delay = Math.min(RETRY_BASE_MS << shift, RETRY_MAX_MS);

        // 先取消已排的重连，避免两次重连叠在一起
        retryHandler.removeCallbacks(retryTask);
        // Posted on the main looper, so retryTask, and connect through it, run on the main thread
        // after the delay.
        retryHandler.postDelayed(retryTask, delay);
    }

    /** 立即重连一次，并清零失败计数。主动断开或没有配置时不做任何事。 */
    public void retryNow() {
        if (!manualDisconnect && lastConfig != null) {
            retryHandler.removeCallbacks(retryTask);
            retryCount.set(0); // 手动触发，之前的失败次数不再计入退避
            // Runs directly on the caller's thread. connect may still return early if an attempt
            // is already CONNECTING.
            retryTask.run();
        }
    }

    /**
     * 连接成功后把订阅表里的 topic 逐个重新订阅；客户端为空时停止。
     * 单个订阅失败忽略，继续下一个。
     */
    private void resubscribeAll() {
        worker.execute(() -> {
            // ConcurrentHashMap iteration does not throw when subscribe or unsubscribe change the
            // map meanwhile. Entries changed during the loop may or may not be visited.
            for (Map.Entry<String, Integer> e : subscriptions.entrySet()) {
                try {
                    // 补订不挂 listener，失败直接跳过
                    if (client == null) break;
                    // No action listener is attached, so asynchronous subscribe failures never
                    // reach onError.
                    client.subscribe(e.getKey(), e.getValue());
                } catch (Exception ignored) {
                }
            }
        });
    }

    // ============ listener 回调辅助 ============

    private void setState(String status, String message) {
        // The snapshot fields are written before the listener call, so a listener that reads
        // getStatus sees the new value. This can run on the main thread, the worker or a Paho
        // thread.
        this.currentStatus = status;
        this.currentMessage = message;
        MqttListener l = listener;
        if (l != null) l.onStatus(status, message);
    }

    private void notifyError(String message) {
        MqttListener l = listener;
        if (l != null) l.onError(message);
    }

    // ============ Paho 回调 ============

    private final MqttCallbackExtended callback = new MqttCallbackExtended() {
        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            // Both the connect options and retryTask lead here on success, so a fresh backoff
            // sequence begins from shift 0 after any successful connect.
            retryCount.set(0); // 成功=归零，下次失败从 3 秒起算
            retryHandler.removeCallbacks(retryTask); // 已连上，取消待执行的重连
            setState(STATUS_CONNECTED, "已连接 " + serverURI);
            // cleanSession 下 broker 端订阅已清空——按订阅表补订一次
            resubscribeAll();
        }

        @Override
        public void connectionLost(Throwable cause) {
            // The state stays RECONNECTING through the backoff delay; the next connect call
            // changes it to CONNECTING.
            setState(STATUS_RECONNECTING, "连接断开，正在重连...");
            scheduleRetry(); // Paho 自己不重连——由 scheduleRetry 按退避排下一次 connect
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            MqttListener l = listener;
            if (l != null) {
                // Runs on a Paho thread, so the listener has to switch threads itself before
                // touching UI.
                l.onMessage(topic, new String(message.getPayload(), StandardCharsets.UTF_8));
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            // 不关心送达确认
        }
    };

    // ============ 辅助 ============

    /** Paho 异常的可读原因——认证类 reason code 映射成中文，其余用异常 message，没有时给出错误码。 */
    private String reasonText(Throwable t) {
        boolean isMqtt = t instanceof MqttException;
        if (isMqtt) {
            int code = ((MqttException) t).getReasonCode();
            if (code == MqttException.REASON_CODE_FAILED_AUTHENTICATION) return "用户名或密码错误";
            if (code == MqttException.REASON_CODE_NOT_AUTHORIZED) return "认证被拒（未授权）";
        }
        String m = t.getMessage();
        // A message that is just the bare text "MqttException" is treated as uninformative.
        // Non-Paho throwables without a message end up as "错误码 ?".
        if (m != null && !m.equals("MqttException")) return m;
        return "错误码 " + (isMqtt ? String.valueOf(((MqttException) t).getReasonCode()) : "?");
    }

    private void createChannel() {
        // Channels exist only on API 26+. On older versions the channel ids given to the builders
        // are ignored, and the PRIORITY_* values take effect instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // IMPORTANCE_MIN：保活通知安静地一直挂着
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID, "后台运行", NotificationManager.IMPORTANCE_MIN);
            ch.setShowBadge(false);
            ch.setDescription("保证不打开应用时也能收到设备报警。系统要求前台服务必须挂一条通知，这条不能关。");
            // Creating a channel whose id already exists keeps the user's settings for it, so this
            // runs again on every onCreate without resetting them.
            nm.createNotificationChannel(ch);

            // 报警频道：IMPORTANCE_HIGH——设备报警要及时弹出
            NotificationChannel alertCh = new NotificationChannel(
                    ALERT_CHANNEL_ID, "设备报警与申请", NotificationManager.IMPORTANCE_HIGH);
            alertCh.setDescription("设备报警、有人申请加入设备时的提醒");
            nm.createNotificationChannel(alertCh);
        }
    }

    private Notification buildNotification() {
        // 点击通知回 App——PendingIntent 包一个 H5Activity
        Intent intent = new Intent(this, H5Activity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // 已在栈顶就复用，不重建
        // Same target class and request code 0 as in showAlert, so both notifications share one
        // PendingIntent. FLAG_IMMUTABLE meets the mutability-flag requirement on API 31+.
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification) // 单色状态栏小图标
                .setContentTitle(getString(R.string.app_name))
                .setContentText("后台监控中")
                .setContentIntent(pi)
                .setOngoing(true)           // 常驻，用户滑不走
                .setOnlyAlertOnce(true)     // 后续刷新静默
                .setShowWhen(false)         // 常驻通知不显示时间
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();
    }

    /**
     * 弹报警通知，点击回到 App。
     *
     * @param title 提示标题；空串时用 app 名
     * @param text  提示正文
     */
    public void showAlert(String title, String text) {
        // 标题和正文都空时不弹
        if (title.isEmpty() && text.isEmpty()) return;
        // 点通知回 App：和保活通知同逻辑（singleTop 复用已有 H5Activity）
        Intent intent = new Intent(this, H5Activity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, ALERT_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title.isEmpty() ? getString(R.string.app_name) : title)
                .setContentText(text)
                // BigTextStyle：展开后能看全长正文
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(pi)
                .setAutoCancel(true) // 点开后自动消失
                .setPriority(NotificationCompat.PRIORITY_HIGH) // 老版本兼容（Android 8+ 走 channel importance）
                .build();

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Example: seq 0 gives id 100, seq 999 gives 1099, and seq 1000 wraps to 100 and replaces
        // that alert. Ids repeat every 1000 alerts while the counter stays non-negative.
        int id = ALERT_NOTIF_ID_BASE + (alertSeq.getAndIncrement() % 1000);
        nm.notify(id, notification);
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        // 前台服务运行时长达到系统上限：置为已断开，撤下前台通知并停止服务
        Log.w("MqttService", "前台服务运行时长达到系统上限，停止服务以避免崩溃");
        setState(STATUS_DISCONNECTED, "前台服务时长已达上限，连接已断开，请重新打开应用");
        stopForeground(STOP_FOREGROUND_REMOVE);
        // The client is not closed here. stopSelf lets the system destroy the service once no
        // client is bound, and onDestroy then queues disconnect.
        stopSelf();
    }

    /** 以前台服务启动；API 29+ 带上 dataSync 类型。 */
    private void startForeground(Notification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On API 29+ the typed overload declares the dataSync type, and the system requires
            // that type to be one the manifest declares for this service.
            startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            return;
        }
        startForeground(NOTIF_ID, notification);
    }
}
