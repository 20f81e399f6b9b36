/*
 * Stand-in launcher: starts this machine's replacements for the app's outside services on
 * 127.0.0.1 (the REST backend, the LinkedIn sign-in, the Parse installation store and the Pusher
 * channel authorisation on one HTTP port; the Pusher live chat WebSocket on the next port) and
 * points the app at them through the "lorberix.server" setting.
 */
package com.lorberix.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.Executors;

public class Stubs {

    public static final String PUSHER_KEY = "YOUR_PUSHER_APP_KEY";
    public static final String PUSHER_SECRET = "stand-in-pusher-secret";

    private final int mPort;
    private HttpServer mHttp;
    private BackendServer mBackend;
    private final PusherServer mPusher;

    private Stubs(int port) throws IOException {
        mPort = port;
        startHttp();
        mPusher = new PusherServer(new InetSocketAddress("127.0.0.1", port + 1));
        mPusher.start();
        System.setProperty("lorberix.server", "127.0.0.1:" + port);
    }

    private void startHttp() throws IOException {
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", mPort), 0);
        mBackend = new BackendServer();
        mBackend.register(mHttp);
        new LinkedInServer().register(mHttp);
        mHttp.setExecutor(Executors.newCachedThreadPool());
        mHttp.start();
    }

    /**
     * Starts the HTTP stand-ins again on the same port with no stored data.
     */
    public void reset() throws IOException {
        mHttp.stop(0);
        startHttp();
    }

    /**
     * Starts the stand-ins on port and port + 1; port 0 picks a free pair.
     */
    public static Stubs start(int port) throws IOException {
        return new Stubs(port != 0 ? port : freePair());
    }

    private static int freePair() throws IOException {
        while (true) {
            int port;
            try (ServerSocket first = new ServerSocket(0)) {
                port = first.getLocalPort();
            }
            if (free(port + 1)) {
                return port;
            }
        }
    }

    public int port() {
        return mPort;
    }

    public BackendServer backend() {
        return mBackend;
    }

    public void stop() {
        mHttp.stop(0);
        try {
            mPusher.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static boolean free(int port) {
        try (ServerSocket socket = new ServerSocket(port)) {
            return true;
        } catch (IOException taken) {
            return false;
        }
    }

    public static void main(String[] args) throws IOException {
        Stubs stubs = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-ins listening on 127.0.0.1:" + stubs.port() + " (HTTP) and "
                + (stubs.port() + 1) + " (live chat); start the app with -Dlorberix.server=127.0.0.1:" + stubs.port());
    }
}
