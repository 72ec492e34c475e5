package com.renbevan.template;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The provider stand-in of stubs/, started once per test JVM on a free loopback port, and the
 * stored settings that point the app at it, as Settings' "SUNUCU GÜNCELLE" would.
 */
final class StubServer {
    static final String USER = "demo";
    static final String PASS = "demo1234";
    private static String url;

    private StubServer() {
    }

    static synchronized String url() throws Exception {
        if (url != null) return url;
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/XtreamStub.java",
                String.valueOf(port), "stubs/xtream-data.txt")
                .redirectErrorStream(true).redirectOutput(new File("target/xtream-stub.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", port), 200);
                url = "http://127.0.0.1:" + port;
                return url;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("XtreamStub did not start; see target/xtream-stub.log");
    }

    /** Points the stored server address at the stub; signs the demo account in when asked. */
    static Context useStub(boolean signedIn) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ApiClient.saveServerUrl(context, url());
        if (signedIn) ApiClient.saveCredentials(context, USER, PASS);
        ApiClient.loadCredentials(context);
        return context;
    }
}
