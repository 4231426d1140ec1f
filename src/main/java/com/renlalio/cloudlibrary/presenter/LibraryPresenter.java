package com.renlalio.cloudlibrary.presenter;

public interface LibraryPresenter {
    void onStart();

    /**
     * 显示消息
     */
    void showMessage(String message);

    /**
     * 显示警告信息
     */
    void showWarning(String message);

    /**
     * 显示出错信息
     */
    void showError(String message);

    /**
     * 显示通知
     */
    void showNotice(String message);

    /**
     * 是否正在检查
     *
     * @return 是否正在检查
     */
    boolean isChecking();

    /**
     * 是否已取消
     */
    boolean isCancelled();

    /**
     * 绑定操作接口
     *
     * @param presenterView 操作接口实现
     */
    void bindListener(CloudDevicePresenter.PresenterView presenterView);

    /**
     * 取消操作
     */
    void cancel();

    /**
     * 提交信息
     */
    void submitForm(String upgrading, String s, String deviceId);
}
