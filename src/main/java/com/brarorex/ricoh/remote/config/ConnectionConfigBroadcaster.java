/*
 * Passes connection settings to another component on the device through an Android broadcast, then
 * blocks until a reply broadcast arrives. sendBroadcast registers a one-off receiver for the reply
 * action before sending the request, waits on it, and unregisters it afterwards. The reply's
 * extras carry the registered device name, which is returned to the caller.
 */
package com.brarorex.ricoh.remote.config;

import static com.brarorex.ricoh.remote.config.ConnectionConfigDto.DEVICE_NAME;
import static com.brarorex.ricoh.remote.config.ConnectionConfigDto.SERVER_HOST_NAME;
import static com.brarorex.ricoh.remote.config.ConnectionConfigDto.SERVER_PORT;
import static com.brarorex.ricoh.remote.config.ConnectionConfigDto.TRUSTED_SERVER_FINGERPRINT;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionConfigBroadcaster {

    private static final Logger logger = LoggerFactory.getLogger(ConnectionConfigBroadcaster.class);
    private static final String ACTION_WEBAPP_REQ_CONFIG_CHANGED = "com.brarorex.ricoh.remote.config.req.CONFIG_CHANGED";
    private static final String ACTION_WEBAPP_RES_CONFIG_CHANGED = "com.brarorex.ricoh.remote.config.res.CONFIG_CHANGED";
    private static final String REGISTERED_DEVICE_NAME = "REGISTERED_DEVICE_NAME";


    /**
     * Sends a broadcast request with the provided server connection details.
     * The result is returned in a bundle which is retrieved by a BroadcastReceiver.
     * @param context - Application instance
     * @param connectionConfigDto - connection details
     * @return Name of the registered device
     */
    public String sendBroadcast(Context context, ConnectionConfigDto connectionConfigDto) {

    	logger.debug("sendBroadcast start");
		ResultReceiver br = new ResultReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_WEBAPP_RES_CONFIG_CHANGED);
        // Registered before sending, so a fast reply cannot arrive unheard.
        context.registerReceiver(br, filter);

        Intent intent = new Intent(ACTION_WEBAPP_REQ_CONFIG_CHANGED);
        intent.putExtra(SERVER_HOST_NAME, connectionConfigDto.getServerHostName());
        intent.putExtra(SERVER_PORT, connectionConfigDto.getServerPort());
        intent.putExtra(DEVICE_NAME, connectionConfigDto.getDeviceName());
        intent.putExtra(TRUSTED_SERVER_FINGERPRINT, connectionConfigDto.getTrustedServerFingerprint());

        logger.debug("::sendBroadcast {}", intent.getAction());
        context.sendBroadcast(intent);

        String retVal = "";
        // Blocks the calling thread; the reply is delivered on the context's main thread, so
        // calling this from that thread keeps onReceive from running until the wait ends.
        Bundle bundle = br.getResult();
        if (bundle != null) {
            // This can still be null if the reply lacks the extra, despite the empty default.
            retVal = bundle.getString(REGISTERED_DEVICE_NAME);
        }

		logger.debug("::receive device name: {}", retVal);
		context.unregisterReceiver(br);

        return retVal;
    }

    /**
	 * Receives the result of the sent broadcast.
	 * The device name (or error) is taken from the extras of the result intent.
	 */
	private static class ResultReceiver extends BroadcastReceiver {

		/**
		 * Written by onReceive and read by getResult, both under lockObj.
		 */
		private Bundle mResultExtras = null;
		private final Object lockObj = new Object();

		@Override
		public void onReceive(Context context, Intent intent) {
			synchronized (lockObj) 	{
				// If the reply carries no extras this stays null, and getResult keeps waiting.
				mResultExtras = intent.getExtras();
				lockObj.notifyAll();
			}
		}

		/**
		 * Each round checks the field before waiting, so a result that is already set returns at
		 * once. An interrupt only starts the next round, and null comes back once all rounds pass.
		 */
		public Bundle getResult() {
			synchronized (lockObj) {
				// wait for broadcast result transferred within 500 sec
				for (int i = 0; i < 100; i++) {
	                if(mResultExtras != null) {
	                    return mResultExtras;
	                }
	                try {
	                    lockObj.wait(5000);
	                } catch (InterruptedException e) {
	                }
	            }
				logger.warn("cannot receive broadcast result");
			}
			return null;
		}
	}
}
