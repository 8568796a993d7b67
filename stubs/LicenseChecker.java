/*
 * Stand-in for the vendor's licence checker, which can't be had here; not the vendor's server.
 * It listens on the loopback port given on its command line (0 takes a free one), prints its
 * address, and answers every POST to /checker3 with "false": a licence server's stand-in always
 * refuses.
 *
 * Run: java stubs/LicenseChecker.java <port>
 */
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public class LicenseChecker {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/checker3", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            byte[] body = "false".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("http://localhost:" + server.getAddress().getPort() + "/checker3");
    }
}
