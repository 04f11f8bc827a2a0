package com.velnodex.qts.androidapp;

import com.velnodex.qts.stubserver.StubSyncServer;

import java.io.File;

/**
 * The stub sync server (stubs/server) for the tests: one per test JVM, on a free port of
 * 127.0.0.1, with its state in target/stub-server (where surefire's trust store points).
 */
public final class SyncServer {

    public static final File STATE = new File("target/stub-server");
    private static StubSyncServer server;

    private SyncServer() {
    }

    /** Starts the server once and returns the address that the log-in screen's server field takes. */
    public static synchronized String address() throws Exception {
        if (server == null) {
            server = new StubSyncServer(0, new File("../stubs/server/data"), STATE);
            server.start();
        }
        return "127.0.0.1:" + server.getPort();
    }
}
