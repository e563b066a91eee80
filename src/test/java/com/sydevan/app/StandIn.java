package com.sydevan.app;

import com.sydevan.stubs.StandInServer;

import java.io.IOException;

/** The stand-in server that the app's resource strings name, started once for all tests. */
public final class StandIn {
    private static StandInServer server;

    private StandIn() {
    }

    public static synchronized StandInServer server() throws IOException {
        if (server == null) {
            server = new StandInServer(StandInServer.DEFAULT_PORT);
            // the fixed ping hosts reach it as a proxy
            System.setProperty("http.proxyHost", "localhost");
            System.setProperty("http.proxyPort", String.valueOf(StandInServer.DEFAULT_PORT));
        }
        return server;
    }
}
