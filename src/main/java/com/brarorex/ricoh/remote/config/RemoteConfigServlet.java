/*
 * Serves an HTTP endpoint for pushing remote-server connection settings to the device. init picks
 * up the Android Context stored under the servlet attribute org.mortbay.ijetty.context. doGet
 * answers a plain reachability check. doPost reads credentials, settings and a token from request
 * parameters and validates them, then verifies the token with RequestAuthentication. On success it
 * hands the settings to ConnectionConfigBroadcaster and reports the registered device name,
 * answering 401, 412 or 500 on the failure paths.
 */
package com.brarorex.ricoh.remote.config;

import static com.brarorex.ricoh.remote.auth.RequestAuthDto.ADMIN_PASSWORD;
import static com.brarorex.ricoh.remote.auth.RequestAuthDto.ADMIN_USER_NAME;
import static com.brarorex.ricoh.remote.config.ConnectionConfigDto.DEVICE_NAME;
import static com.brarorex.ricoh.remote.config.ConnectionConfigDto.SERVER_HOST_NAME;
import static com.brarorex.ricoh.remote.config.ConnectionConfigDto.SERVER_PORT;
import static com.brarorex.ricoh.remote.config.ConnectionConfigDto.TRUSTED_SERVER_FINGERPRINT;

import android.content.Context;

import com.brarorex.ricoh.remote.auth.RequestAuthDto;
import com.brarorex.ricoh.remote.auth.RequestAuthentication;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteConfigServlet extends HttpServlet {

    static {
        // define the property "logback.configurationFile” to point to logback.xml
        System.setProperty("logback.configurationFile","logback.xml");
    }
    private static final Logger logger = LoggerFactory.getLogger(RemoteConfigServlet.class);
    /**
     * Set only in init; it stays null when the attribute is missing or is not a Context.
     */
    private Context context;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        logger.debug("init method started");

        Object contextAttribute = config.getServletContext().getAttribute("org.mortbay.ijetty.context");

        // When this fails the servlet still starts; only the error is logged.
        if(contextAttribute != null && contextAttribute instanceof Context) {
            this.context = (Context) contextAttribute;
        } else {
            logger.error("Attribute org.mortbay.ijetty.context resulted in {}", contextAttribute);
        }
        logger.debug("init method ended");
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {

        logger.debug("GET request received from {}", request.getRemoteAddr());
        PrintWriter pw = response.getWriter();

        String responseBody = "GET request result: success\n" + "message: RemoteConfig Application is reachable";
        response.setContentLength(responseBody.length());
        response.setContentType("text/plain;charset=UTF-8");        //Send as Plain Text
        pw.println(responseBody);

        pw.flush();
        pw.close();
        logger.debug("doGet method end");
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        logger.debug("POST request received from {}", request.getRemoteAddr());

        // Must run before the first getParameter, because the container decodes parameters with
        // the encoding set at that point.
        request.setCharacterEncoding("utf-8");
        String adminUserName = request.getParameter(ADMIN_USER_NAME);
        String adminPassword = request.getParameter(ADMIN_PASSWORD);
        String sha2Token = request.getParameter("token");

        RequestAuthDto auth = new RequestAuthDto(adminUserName, adminPassword);
        String serverHostName = request.getParameter(SERVER_HOST_NAME);
        // A missing or non-numeric port becomes 0, which the ConnectionConfigDto check rejects.
        int serverPort = numericServerPort(request.getParameter(SERVER_PORT));
        String deviceName = request.getParameter(DEVICE_NAME);
        String trustedFingerPrint = request.getParameter(TRUSTED_SERVER_FINGERPRINT);
        ConnectionConfigDto connectionConfigDto = new ConnectionConfigDto(deviceName, serverPort, serverHostName, trustedFingerPrint);

        logger.debug("Requested connection config -  {}", connectionConfigDto);

        // Hashing happens only when a host and a non-zero port are given, both credentials are
        // non-null and a token is present; otherwise the reply is 412 with no body.
        if (connectionConfigDto.isValidationSuccess() && auth.isValidationSuccess() && sha2Token!=null) {

            RequestAuthentication requestAuth = new RequestAuthentication();
            /**
             * Verify the generated token with the input token
             */
            boolean requestVerified = requestAuth.verifySHA2Token(auth, sha2Token, connectionConfigDto);

            if(!requestVerified) {
                logger.debug("POST request result: Authentication failed");
                String message = "POST request result : failed \n" + "Request authentication failed";
                createResponseBody(response, HttpServletResponse.SC_UNAUTHORIZED, message);
            } else {

                ConnectionConfigBroadcaster connectionConfigBroadcaster = new ConnectionConfigBroadcaster();
                // Blocks until the device replies or the broadcaster's wait runs out.
                String registeredDeviceName = connectionConfigBroadcaster.sendBroadcast(this.context, connectionConfigDto);

                int responseCode;
                String message;
                // A null or empty name, which is what a timed-out reply yields, is reported as
                // 500.
                if (registeredDeviceName != null && !registeredDeviceName.isEmpty()) {
                    responseCode = HttpServletResponse.SC_OK;
                    message = "Registered Device name :" + registeredDeviceName;
                } else {
                    logger.error("POST request failed");
                    responseCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
                    message = "POST request result : failed \n" + " Please check device logs.";
                }
                createResponseBody(response, responseCode, message);
                logger.debug("doPost method ended");
            }
        } else{
        	logger.debug("POST request result: Invalid request");
            response.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);     //required request parameters or token missing
        }
    }

    /**
     * Content type, status and length are set before the body is written, and the writer is
     * flushed and closed even if writing fails. The length counts UTF-8 bytes, e.g. "é" counts as
     * 2.
     */
    private void createResponseBody(HttpServletResponse response, int statusCode, String message) throws IOException {

        response.setContentType("text/plain;charset=UTF-8");        //Send as Plain Text
        PrintWriter pw = response.getWriter();

        try {
            response.setStatus(statusCode);
            response.setContentLength(message.getBytes("UTF-8").length);
            pw.println(message);
        } finally {

            pw.flush();
            pw.close();
        }
    }

    /**
     * Returns 0 for null or unparsable input, e.g. "80a" logs an error and yields 0, while "8080"
     * yields 8080.
     */
    private int numericServerPort(String serverPort){
    	int retVal = 0;
    	if(serverPort != null)
    		try{
    			retVal = Integer.parseInt(serverPort);
    		}catch(Exception ex){
    			logger.error("invalid server port : {} ", serverPort);
    		}

    	return retVal;
    }

    @Override
    public void destroy() {
        super.destroy();
        logger.debug("destroy method ended");
    }

}
