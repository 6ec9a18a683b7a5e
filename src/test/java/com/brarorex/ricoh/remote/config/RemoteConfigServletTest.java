/*
 * Tests the remote-config webapp over HTTP: before each test an embedded host binds a free port,
 * each test sends a GET or a form POST to /remoteconfig/ and compares the reply as "status body".
 * POST tokens come from sha256, which hashes the field names and values together with a shared
 * passphrase. The registered name comes back through broadcast receivers that run on the main
 * looper. For that reason, call makes the request on another thread while the test thread keeps
 * that looper running.
 */
package com.brarorex.ricoh.remote.config;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mortbay.ijetty.IJettyHost;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives the webapp over HTTP as the i-jetty stand-in serves it.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigServletTest {

    /**
     * Mixed into every token by sha256, so the tests that expect 200 depend on the webapp using
     * the same passphrase.
     */
    private static final String PASSPHRASE = "<PASSPHRASE>";
    /**
     * Fields most POSTs share; each test appends serverPort, token and its own extra fields.
     */
    private static final String AUTH = "adminUserName=admin&adminPassword=secret&serverHostName=config.example";

    private final IJettyHost host = new IJettyHost();
    /**
     * Set in start before each test and read by call to build the URL.
     */
    private int port;

    @Before
    public void start() throws Exception {
        // Port 0 lets the host pick a free port, and start returns the one actually bound.
        port = host.start(0);
    }

    @After
    public void stop() throws Exception {
        host.server.stop();
    }

    @Test
    public void getAnswersReachable() throws Exception {
        assertEquals("200 GET request result: success\nmessage: RemoteConfig Application is reachable", call(null));
    }

    @Test
    public void postWithoutFieldOrNumericPortIsPreconditionFailed() throws Exception {
        // Three failing forms: adminPassword missing, a serverPort that is not a number, and no
        // token. Each gives 412 with no body, so only the space that call inserts follows the
        // status.
        assertEquals("412 ", call("adminUserName=admin&serverHostName=config.example&serverPort=8443&token=00"));
        assertEquals("412 ", call(AUTH + "&serverPort=84x3&token=00"));
        assertEquals("412 ", call(AUTH + "&serverPort=8443"));
    }

    @Test
    public void postWithWrongTokenIsUnauthorized() throws Exception {
        // The form sends deviceName=MFP-1 but the token leaves it out, so the hashes differ and
        // authentication fails.
        String token = sha256("adminUserNameadmin", "adminPasswordsecret", "serverHostNameconfig.example", "serverPort8443");
        assertEquals("401 POST request result : failed \nRequest authentication failed",
                call(AUTH + "&serverPort=8443&deviceName=MFP-1&token=" + token));
    }

    @Test
    public void postRegistersDeviceName() throws Exception {
        // Each part is a field name directly followed by its value, in the order given here. The
        // joined string is hashed, so it has to match the server's order exactly.
        String token = sha256("adminUserNameadmin", "adminPasswordsecret", "deviceNameMFP-1",
                "serverHostNameconfig.example", "serverPort8443");
        assertEquals("200 Registered Device name :MFP-1", call(AUTH + "&serverPort=8443&deviceName=MFP-1&token=" + token));
    }

    @Test
    public void postWithoutDeviceNameRegistersModelName() throws Exception {
        // The empty deviceName is left out of the token while the fingerprint is put in. DeviceApp
        // answers an empty name with Build.MODEL.
        String token = sha256("adminUserNameadmin", "adminPasswordsecret", "serverHostNameconfig.example",
                "serverPort8443", "trustedServerFingerprintAB:CD");
        assertEquals("200 Registered Device name :" + Build.MODEL,
                call(AUTH + "&serverPort=8443&deviceName=&trustedServerFingerprint=AB:CD&token=" + token));
    }

    @Test
    public void postWithoutRegisteredNameIsServerError() throws Exception {
        Context application = RuntimeEnvironment.getApplication();
        // The host's receiver is removed so that only the receiver below answers the request, with
        // an empty registered name.
        application.unregisterReceiver(host.deviceApp);
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                context.sendBroadcast(new Intent("com.brarorex.ricoh.remote.config.res.CONFIG_CHANGED")
                        .putExtra("REGISTERED_DEVICE_NAME", ""));
            }
        }, new IntentFilter("com.brarorex.ricoh.remote.config.req.CONFIG_CHANGED"));
        // This token matches the fields sent, so the request passes authentication, and the 500
        // can only come from the empty name.
        String token = sha256("adminUserNameadmin", "adminPasswordsecret", "serverHostNameconfig.example", "serverPort8443");
        assertEquals("500 POST request result : failed \n Please check device logs.", call(AUTH + "&serverPort=8443&token=" + token));
    }

    /** GET when form is null, else POST of the form; answers the status and the body. */
    private String call(String form) throws Exception {
        // The request runs on its own thread because the receivers only run when the main looper
        // is idled. If the test thread blocked on the connection, no reply would arrive until the
        // read timeout.
        FutureTask<String> request = new FutureTask<>(() -> {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/remoteconfig/").openConnection();
            // Bounds a hung request to 30 seconds instead of letting the test wait forever.
            connection.setReadTimeout(30000);
            if (form != null) {
                // Turning on output makes HttpURLConnection send a POST; without it the request
                // stays a GET.
                connection.setDoOutput(true);
                connection.getOutputStream().write(form.getBytes(UTF_8));
            }
            int status = connection.getResponseCode();
            // For 4xx and 5xx getInputStream throws, so the error stream is read instead. That
            // stream is null when there is no body, which gives the empty text after the status.
            InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            return status + " " + (body == null ? "" : new String(body.readAllBytes(), UTF_8));
        });
        new Thread(request).start();
        // Idles the main looper every 10 ms until the request thread has finished.
        IJettyHost.loopUntil(request::isDone);
        // Rethrows any failure of the request wrapped in an ExecutionException, which fails the
        // test.
        return request.get();
    }

    /**
     * Hashes the parts with PASSPHRASE between each pair and once more at the end: parts "a" and
     * "b" hash "a" + PASSPHRASE + "b" + PASSPHRASE as UTF-8. The result is 64 uppercase hex
     * digits.
     */
    private static String sha256(String... parts) throws Exception {
        StringBuilder token = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest((String.join(PASSPHRASE, parts) + PASSPHRASE).getBytes(UTF_8))) {
            // %02X prints a negative byte as its unsigned value, so -1 becomes "FF" and 10 becomes
            // "0A".
            token.append(String.format("%02X", b));
        }
        return token.toString();
    }
}
