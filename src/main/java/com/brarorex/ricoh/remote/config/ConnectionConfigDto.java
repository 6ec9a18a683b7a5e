/*
 * Immutable connection settings for the remote server, plus the parameter names shared by the
 * servlet, the token check and the broadcast so all three use the same keys.
 */
package com.brarorex.ricoh.remote.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConnectionConfigDto {

    private static final Logger logger = LoggerFactory.getLogger(ConnectionConfigDto.class);
    /**
     * Each string serves as a request parameter name, a broadcast extra key and a prefix inside
     * the token input, so renaming one changes all three.
     */
    public static final String DEVICE_NAME = "deviceName";
    public static final String SERVER_PORT = "serverPort";
    public static final String SERVER_HOST_NAME = "serverHostName";
    public static final String TRUSTED_SERVER_FINGERPRINT = "trustedServerFingerprint";

    private final String deviceName;
    private final int serverPort;
    private final String serverHostName;
    private final String trustedServerFingerprint;


    public ConnectionConfigDto(String deviceName, int serverPort, String serverHostName, String trustedServerFingerprint) {
        this.deviceName = deviceName;
        this.serverPort = serverPort;
        this.serverHostName = serverHostName;
        this.trustedServerFingerprint = trustedServerFingerprint;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getServerPort() {
        return serverPort;
    }

    public String getServerHostName() {
        return serverHostName;
    }

    public String getTrustedServerFingerprint() {
        return trustedServerFingerprint;
    }

    /**
     * Port 0 is what the servlet produces for a missing or non-numeric port, so it counts as
     * absent. Device name and fingerprint are optional and are not checked.
     */
    public boolean isValidationSuccess() {
        boolean isSuccess = true;
        if (serverPort == 0 || serverHostName == null) {
            logger.debug("Invalid connection details. Host and port not specified.");
            isSuccess = false;
        }
        return isSuccess;
    }

    @Override
    public String toString() {
        return "ConnectionConfigDto{" +
                "deviceName='" + deviceName + '\'' +
                ", serverPort=" + serverPort +
                ", serverHostName='" + serverHostName + '\'' +
                ", trustedServerFingerprint='" + trustedServerFingerprint + '\'' +
                '}';
    }
}
