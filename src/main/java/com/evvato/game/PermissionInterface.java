package com.evvato.game;

/**
 * Des:动态权限申请封装类接口
 */
public interface PermissionInterface {

    //得到权限
    String[] getPermissions();

    //权限申请成功则调用以下方法
    void requestPermissionsSuccess();

    //权限申请失败则调用以下方法(在onRequestPermissionResult中调用)
    void requestPermissionsFail();

    //设置权限申请请求CODE,不能与其他权限CODE冲突
    int getPermissionsRequestCode();

}
