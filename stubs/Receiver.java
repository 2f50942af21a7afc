// Stand-in for the caller's own HTTP server: the server that an app sends its models to.
// Run: java stubs/Receiver.java <port>
// Listens on 127.0.0.1 only. For each POST it prints the body it received and answers 200
// with the number of bytes it received; any other method gets 405.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class Receiver {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!exchange.getRequestMethod().equals("POST")) {
                    exchange.sendResponseHeaders(405, -1);
                    exchange.close();
                    return;
                }
                byte[] body = exchange.getRequestBody().readAllBytes();
                System.out.println("received " + exchange.getRequestURI() + ": " + new String(body, "UTF-8"));
                byte[] answer = String.valueOf(body.length).getBytes("UTF-8");
                exchange.sendResponseHeaders(200, answer.length);
                OutputStream output = exchange.getResponseBody();
                output.write(answer);
                output.close();
            }
        });
        server.start();
        System.out.println("Receiver listening on 127.0.0.1:" + port);
    }
}
