package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the chat site's /public/call endpoint, which can't be had here. It listens on
 * 127.0.0.1, keeps each POSTed JSON body for its caller and answers 200. On its own:
 * java stubs/ChatSite.java [port], which prints each body it receives.
 */
public class ChatSite {

    public final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public ChatSite(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/public/call", exchange -> {
            calls.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        ChatSite site = new ChatSite(port);
        System.out.println("Chat site stand-in on http://127.0.0.1:" + port);
        while (true) System.out.println(site.calls.take());
    }
}
