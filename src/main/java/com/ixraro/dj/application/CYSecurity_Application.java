/*
 * Holds push state for the whole process in static fields and starts MqttPushService when the
 * process starts. Other components share the service object, its started flag, the reconnect count
 * and the registration flags only through these static getters and setters. The push registration
 * receiver, for one, clears the registering flag and reads the service through them.
 */
package com.ixraro.dj.application;

import android.app.Application;
import android.content.Intent;

import com.ixraro.dj.mqtt.MqttPushService;

public class CYSecurity_Application extends Application
{
    // service工作状态
    private static Boolean serviceStarted   =    false;
    // service重连次数
    private static int reconnectCount            = 0;
    // mqtt service
    private static MqttPushService pushService  = null;
    // push 注册状态
    private static Boolean registering      = false;
    // push 注册状态
    private static int registerStatus = 0;

    public static int getReconnectCount() {
        return reconnectCount;
    }

    public static void setReconnectCount(int reconnectCount) {
        CYSecurity_Application.reconnectCount = reconnectCount;
    }

    public static Boolean getServiceStarted() {
        return serviceStarted;
    }

    public static void setServiceStarted(Boolean serviceStarted) {
        CYSecurity_Application.serviceStarted = serviceStarted;
    }

    /**
     * May return null until other code calls setPushService, because nothing in this class assigns
     * the field.
     */
    public static MqttPushService getPushService()
    {
        return pushService;
    }

    public static void setPushService(MqttPushService pushService) {
        CYSecurity_Application.pushService = pushService;
    }

    public static Boolean getRegistering() { return registering; }

    public static void setRegistering(Boolean registering)
    {
        CYSecurity_Application.registering = registering;
    }

    public static int getRegisterStatus() {
        return registerStatus;
    }

    public static void setRegisterStatus(int registerStatus) {
        CYSecurity_Application.registerStatus = registerStatus;
    }

    @Override
    public void onCreate()
    {
        // super.onCreate runs first, and then the service is started with its start action once
        // each time the process is created, before any activity exists.
        super.onCreate();
        //start PushService when application create
        Intent i = new Intent(getApplicationContext(),
                MqttPushService.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setAction(MqttPushService.startAction);
        startService(i);
    }
}
