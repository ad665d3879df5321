/*
 * Stand-in for the Wangsu APM connection probe, which no registry serves.
 * The APM service is not rebuilt: the connection is handed back untouched.
 */
package com.wangsu.apm.agent.impl.instrumentation;

import java.net.URLConnection;

public final class WsURLConnectionInstrumentation {
    private WsURLConnectionInstrumentation() {
    }

    public static URLConnection openConnection(URLConnection connection) {
        return connection;
    }
}
