/*
 * Holds the admin user name and password taken from a request, and reports whether both are
 * present so the servlet can reject a POST before any token check.
 */
package com.brarorex.ricoh.remote.auth;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestAuthDto {

    private static final Logger logger = LoggerFactory.getLogger(RequestAuthDto.class);
    public static final String ADMIN_USER_NAME = "adminUserName";
    public static final String ADMIN_PASSWORD = "adminPassword";

    private final String adminUserName;
    private final String adminPassword;

    public RequestAuthDto(String adminUserName, String adminPassword) {
        this.adminUserName = adminUserName;
        this.adminPassword = adminPassword;
    }

    public String getAdminUserName() {
        return adminUserName;
    }

    public String getAdminPassword() {
        return adminPassword;
    }

    /**
     * Returns false when either credential is null; an empty string still passes, because only
     * null is tested.
     */
    public boolean isValidationSuccess() {
        boolean isSuccess = true;
        if (adminUserName == null || adminPassword == null) {
            logger.debug("Invalid auth details. Username and password not specified");
            isSuccess = false;
        }
        return isSuccess;
    }
}
