/*
 * Stand-in for the device's own app, which takes the server connection config that the webapp
 * broadcasts and registers the device. It keeps no store and calls no server: it answers each request
 * with the name the device registers under, the requested device name or else the device's model name.
 */
package com.brarorex.ricoh.device;

import static com.brarorex.ricoh.remote.config.ConnectionConfigDto.DEVICE_NAME;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class DeviceApp extends BroadcastReceiver {

    private static final String ACTION_WEBAPP_REQ_CONFIG_CHANGED = "com.brarorex.ricoh.remote.config.req.CONFIG_CHANGED";
    private static final String ACTION_WEBAPP_RES_CONFIG_CHANGED = "com.brarorex.ricoh.remote.config.res.CONFIG_CHANGED";

    public static DeviceApp register(Context context) {
        DeviceApp deviceApp = new DeviceApp();
        context.registerReceiver(deviceApp, new IntentFilter(ACTION_WEBAPP_REQ_CONFIG_CHANGED));
        return deviceApp;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String deviceName = intent.getStringExtra(DEVICE_NAME);
        Intent result = new Intent(ACTION_WEBAPP_RES_CONFIG_CHANGED);
        result.putExtra("REGISTERED_DEVICE_NAME", deviceName == null || deviceName.isEmpty() ? Build.MODEL : deviceName);
        context.sendBroadcast(result);
    }
}
