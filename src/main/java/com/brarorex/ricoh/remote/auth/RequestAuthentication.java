/*
 * Checks a request token by rebuilding the expected SHA-256 digest from the admin credentials and
 * connection settings, then comparing it with the token the caller sent. Each field is appended as
 * its parameter name, then its value, then a shared passphrase, in a fixed order. The client must
 * build exactly the same string to match. The digest is turned into upper-case hex before the
 * comparison.
 */
package com.brarorex.ricoh.remote.auth;

import static com.brarorex.ricoh.remote.auth.RequestAuthDto.ADMIN_PASSWORD;
import static com.brarorex.ricoh.remote.auth.RequestAuthDto.ADMIN_USER_NAME;
import static com.brarorex.ricoh.remote.config.ConnectionConfigDto.DEVICE_NAME;
import static com.brarorex.ricoh.remote.config.ConnectionConfigDto.SERVER_HOST_NAME;
import static com.brarorex.ricoh.remote.config.ConnectionConfigDto.SERVER_PORT;
import static com.brarorex.ricoh.remote.config.ConnectionConfigDto.TRUSTED_SERVER_FINGERPRINT;

import com.brarorex.ricoh.remote.config.ConnectionConfigDto;

import java.security.MessageDigest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestAuthentication {

    private static final Logger logger = LoggerFactory.getLogger(RequestAuthentication.class);

    public boolean verifySHA2Token(RequestAuthDto requestAuthDto, String inputSha2token, ConnectionConfigDto connectionConfigDto) {

        StringBuilder data = new StringBuilder();
        // Appended after every field, so the client must use the same value for its token to
        // match.
        String passphrase = "<PASSPHRASE>";

        data.append(ADMIN_USER_NAME).append(requestAuthDto.getAdminUserName()).append(passphrase);
        data.append(ADMIN_PASSWORD).append(requestAuthDto.getAdminPassword()).append(passphrase);

        // Device name and fingerprint are added only when non-blank after trimming, so a blank
        // value gives the same token as an absent one; credentials and host are appended
        // untrimmed.
        String deviceName = trimToEmpty(connectionConfigDto.getDeviceName());
        if (!deviceName.isEmpty()) {
            data.append(DEVICE_NAME).append(deviceName).append(passphrase);
        }

        data.append(SERVER_HOST_NAME).append(connectionConfigDto.getServerHostName()).append(passphrase);
        // The port is appended in decimal, e.g. 8080 contributes "serverPort8080" followed by the
        // passphrase.
        data.append(SERVER_PORT).append(connectionConfigDto.getServerPort()).append(passphrase);

        String trustedServerFingerPrint = trimToEmpty(connectionConfigDto.getTrustedServerFingerprint());
        if (!trustedServerFingerPrint.isEmpty()) {
            data.append(TRUSTED_SERVER_FINGERPRINT).append(trustedServerFingerPrint).append(passphrase);
        }

        String generatedSHA2token = getSHAEncryptedString(data.toString(), "SHA-256");

        // The comparison is case-sensitive, so the caller's token must be upper-case hex.
        return generatedSHA2token.equals(inputSha2token);
    }

    /**
     * Each digest byte becomes two upper-case hex digits, so SHA-256 gives 64 characters. Any
     * exception is logged, and whatever was built so far, normally an empty string, is returned.
     */
    private String getSHAEncryptedString(String data, String algorithm) {
        StringBuilder response = new StringBuilder();
        try {
            MessageDigest crypt = MessageDigest.getInstance(algorithm);
            crypt.reset();
            byte[] result = crypt.digest(data.getBytes("UTF-8"));
            for (int i = 0; i < result.length; i++) {
                response.append(String.format("%02X", result[i]));
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return response.toString();
    }

    private String trimToEmpty(String str) {
        return str == null ? "" : str.trim();
    }
}
