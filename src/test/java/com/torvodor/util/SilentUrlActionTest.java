/*
 * Starts a loopback HTTP server on a free port that counts requests to /action. It fires a silent
 * URL call at that path through BrowserLauncher, stops the server and expects exactly one request.
 */
package com.torvodor.util;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** A worklist action button set to call its URL silently, as the action launcher calls it. */
public class SilentUrlActionTest {

    @Test
    public void theActionUrlIsCalledOnce() throws Exception {
        final AtomicInteger aCalls = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer aServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        aServer.createContext("/action", theExchange -> {
            aCalls.incrementAndGet();
            // A length of -1 sends the 200 status with no body.
            theExchange.sendResponseHeaders(200, -1);
            theExchange.close();
        });
        aServer.start();
        try {
            new BrowserLauncher().launchSilentUrlCall("MARKREAD", "study=1.2.3",
                "http://127.0.0.1:" + aServer.getAddress().getPort() + "/action");
        } finally {
            aServer.stop(0);
        }
        // The count is read only after launchSilentUrlCall has returned and the server has
        // stopped, so the request must already have been served by then.
        assertEquals(1, aCalls.get());
    }
}
