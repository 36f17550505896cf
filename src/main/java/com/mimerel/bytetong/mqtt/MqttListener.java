package com.mimerel.bytetong.mqtt;

/**
 * MQTT 事件监听器：MqttService 把连接状态变化、收到的消息、错误信息通过它回传给上层。
 *
 * <p>参数全用 String：Paho 的 {@code MqttMessage} 在这一层就转成 topic/payload，
 * 上层不依赖 Paho 类型。</p>
 */
public interface MqttListener {

    /**
     * 连接状态变化。
     *
     * @param status 状态常量：{@code MqttService.STATUS_CONNECTED/_CONNECTING/_RECONNECTING/_DISCONNECTED/_ERROR}。
     * @param msg    人类可读说明，例："已连接 tcp://broker.example:1883"；"连接断开，正在重连..."。
     */
    void onStatus(String status, String msg);

    /**
     * 收到消息。
     *
     * @param topic   消息 Topic。
     * @param payload 按 UTF-8 解码后的消息内容。
     */
    void onMessage(String topic, String payload);

    /**
     * 错误提示（例："订阅失败"、"未连接，无法下发命令"）。
     *
     * <p>默认 no-op——不关心错误的实现方不用写空方法。</p>
     */
    default void onError(String msg) {}
}
