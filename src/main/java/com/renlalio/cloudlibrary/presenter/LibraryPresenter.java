package com.renlalio.cloudlibrary.presenter;

public interface LibraryPresenter {
    void release();

    /**
     * 向云台设备发送指令
     */
    void sendDeviceCommand(String command);

    /**
     * 按 MAC 地址获取云台 IP，然后连接
     */
    void requestIp(String mac);

    /**
     * 连接指定 IP 的云台设备
     */
    void connectDevice(String ip);

    /**
     * 上传手绘图
     */
    void uploadHandDrawing(String filepath);

    /**
     * 云台设备是否已连接
     *
     * @return 云台设备是否已连接
     */
    boolean isDeviceConnected();

    /**
     * 任务通道（websocket）是否已连接
     */
    boolean isTaskChannelConnected();

    /**
     * 绑定操作接口
     *
     * @param presenterView 操作接口实现
     */
    void bindListener(CloudDevicePresenter.PresenterView presenterView);

    /**
     * 开始量房
     */
    void startMeasuring();

    /**
     * 连接任务通道（websocket）
     */
    void connectTaskChannel(String mac, String token, String taskId);
}
