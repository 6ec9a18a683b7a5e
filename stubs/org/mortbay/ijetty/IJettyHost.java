/*
 * Stand-in for i-jetty, the Jetty servlet container that runs as an app on the Android device and
 * deploys this webapp. It is not i-jetty: it runs under Robolectric, whose application is the Android
 * Context, serves src/main/webapp at /remoteconfig with an embedded Jetty on 127.0.0.1, and starts
 * the stand-in for the device's app.
 * Start: mvn -B test -Dtest=IJettyHost [-Dremoteconfig.port=8080]; it serves until Ctrl-C.
 */
package org.mortbay.ijetty;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.brarorex.ricoh.device.DeviceApp;

import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RunWith(RobolectricTestRunner.class)
public class IJettyHost {

    private static final Logger logger = LoggerFactory.getLogger(IJettyHost.class);

    public Server server;
    public DeviceApp deviceApp;

    /**
     * Deploys the webapp as i-jetty does, with the Android Context in the servlet context.
     * @param port - port to bind on 127.0.0.1, 0 for a free one
     * @return the port bound
     */
    public int start(int port) throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        deviceApp = DeviceApp.register(application);

        WebAppContext webapp = new WebAppContext("src/main/webapp", "/remoteconfig");
        webapp.setParentLoaderPriority(true);
        webapp.setAttribute("org.mortbay.ijetty.context", application);

        server = new Server(new InetSocketAddress("127.0.0.1", port));
        server.setHandler(webapp);
        server.start();
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /**
     * Keeps the main looper, on which the broadcast receivers run, going until done.
     */
    public static void loopUntil(BooleanSupplier done) throws InterruptedException {
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void serve() throws Exception {
        int port = start(Integer.getInteger("remoteconfig.port", 8080));
        logger.info("serving http://127.0.0.1:{}/remoteconfig/ until Ctrl-C", port);
        loopUntil(() -> false);
    }
}
