/*
 * Stands in for the speed-test download host (SpeedTestRunable's URL, by default a large
 * installer on static.iqiyi.com): answers GET on any path with a large generated body, paced to a
 * given rate or as fast as the connection takes it, and HEAD with the headers alone.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Random;
import java.util.concurrent.Executors;

public class SpeedServer {

    /** Body length: more than the 20 MB a speed test reads at most. */
    static final long BODY_BYTES = 64L * 1024 * 1024;

    private static final int CHUNK = 16 * 1024;

    /** Starts an unpaced server on 127.0.0.1; port 0 takes any free port. */
    public static HttpServer start(int port) throws IOException {
        return start(port, 0);
    }

    /**
     * Starts a server on 127.0.0.1 sending at most kbPerSecond KB each second (0: no limit);
     * port 0 takes any free port.
     */
    public static HttpServer start(int port, int kbPerSecond) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        byte[] chunk = new byte[CHUNK];
        new Random(port).nextBytes(chunk);
        server.createContext("/", exchange -> serve(exchange, chunk, kbPerSecond));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "speed-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return server;
    }

    private static void serve(HttpExchange exchange, byte[] chunk, int kbPerSecond) throws IOException {
        try {
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(BODY_BYTES));
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            exchange.sendResponseHeaders(200, BODY_BYTES);
            OutputStream out = exchange.getResponseBody();
            long startTime = System.nanoTime();
            long sent = 0;
            while (sent < BODY_BYTES) {
                int length = (int) Math.min(chunk.length, BODY_BYTES - sent);
                out.write(chunk, 0, length);
                sent += length;
                if (kbPerSecond > 0) {
                    // Sleeps until the bytes sent so far are due at the given rate.
                    long dueMillis = sent * 1000 / (kbPerSecond * 1024L);
                    long waitMillis = dueMillis - (System.nanoTime() - startTime) / 1_000_000;
                    if (waitMillis > 0) {
                        Thread.sleep(waitMillis);
                    }
                }
            }
            out.flush();
        } catch (IOException e) {
            // The client closes the connection once it has measured enough.
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            exchange.close();
        }
    }

    /** Arguments: port [kbPerSecond]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        int kbPerSecond = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        HttpServer server = start(port, kbPerSecond);
        System.out.println("SpeedServer on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
