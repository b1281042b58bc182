package com.miverix.sdk;

import android.graphics.Bitmap;

import com.miverix.bean.DataPalmBean;
import com.miverix.bean.PalmInfo;

import java.util.ArrayList;

/**
 * Receives every result the palm SDK reports: registration, comparison test data, identification,
 * palm and gesture state for each frame, initialization outcome and device connection state.
 * Implementations must supply all methods, since none has a default.
 */
public interface PalmICallback {
    /**
     * 注册手掌回调
     * @param vcode code结果
     * @param palmId info结果
     */
    void registPalm(String vcode, String palmId);

    /**
     * 测试手掌 比对结果
     * @param data 界面需要呈现的结果
     */
    void testResult(ArrayList<DataPalmBean> data);

    /**
     * 识别结果
     * @param vcode code结果
     * @param palmId 识别结果
     */
    void identifyResult(String vcode, String palmId);

    /**
     * 返回手掌状态
     *
     * int  stateCode 手掌的状态代码
     * String stateMsg 手掌的状态描述
     * Bitmap bitmap 手掌原图
     * PalmInfo info 手掌关键帧检出信息
     */
    void palmState(int stateCode, String stateMsg, Bitmap bitmap, PalmInfo info);

    /**
     *
     * 返回手势状态
     * @param gestureIndex 手势的类型
     * @param state 手掌检出信息
     */
    void gestureState(int gestureIndex, int state);

    /**
     * 初始化成功
     */
    void initSuccess();

    /**
     * 初始化失败
     */
    void initFail();

    /**
     * 设备连接状态
     * @param state 设备连接状态
     */
    void deviceState(int state);

}
