/*
 * Stand-in of the app's REST API for local runs and tests (stubs/api-server). It is not the real
 * backend: it keeps everything in memory and answers from what the app stored. Besides the API
 * under /api/v1/ it serves the uploaded media under /media/ (with HTTP Range) and a plain stand-in
 * of the LinkedIn sign-in service under /linkedin/.
 *
 * Alone:  java -cp <classes>:<gson jar> com.lorneza.stub.api.ApiStubServer [port]   (default 8080)
 * Tests:  ApiStubServer server = ApiStubServer.start(); ... server.apiUrl() ... server.stop();
 * The app reaches it through the system properties lorneza.api.url (= apiUrl()) and
 * lorneza.linkedin.url (= linkedinUrl()).
 */
package com.lorneza.stub.api;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

public final class ApiStubServer {

    static final Logger LOG = Logger.getLogger("api-stub");
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final StubApi api = new StubApi();
    private final StubLinkedin linkedin = new StubLinkedin();

    private ApiStubServer(InetSocketAddress address) throws IOException {
        server = HttpServer.create(address, 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts on a free port of the loopback address. */
    public static ApiStubServer start() throws IOException {
        return new ApiStubServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** e.g. http://127.0.0.1:8080 */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** The value for lorneza.api.url, e.g. http://127.0.0.1:8080/api/v1/ */
    public String apiUrl() {
        return baseUrl() + "/api/v1/";
    }

    /** The value for lorneza.linkedin.url, e.g. http://127.0.0.1:8080/linkedin */
    public String linkedinUrl() {
        return baseUrl() + "/linkedin";
    }

    /** Signs in (or signs up) the user of this mobile number as the app does, and returns its token. */
    public String signIn(String mobileNumber) {
        return api.signIn(mobileNumber);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ApiStubServer stub = new ApiStubServer(new InetSocketAddress(port));
        System.out.println("API stand-in running at " + stub.apiUrl()
                + " (LinkedIn stand-in at " + stub.linkedinUrl() + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String host = exchange.getRequestHeaders().getFirst("Host");
            String origin = "http://" + (host != null ? host : "127.0.0.1:" + port());
            byte[] body = StubRequest.readAll(exchange.getRequestBody());
            StubRequest request = new StubRequest(exchange.getRequestMethod(), path,
                    exchange.getRequestURI().getRawQuery(), origin,
                    exchange.getRequestHeaders().getFirst("Authorization"),
                    exchange.getRequestHeaders().getFirst("Content-Type"), body);
            if (path.startsWith("/api/v1/")) {
                send(exchange, 200, GSON.toJson(api.handle(request, path.substring(8))));
            } else if (path.startsWith("/media/")) {
                api.media(request, path.substring(7)).send(exchange);
            } else if (path.startsWith("/linkedin/")) {
                linkedin.handle(request, path.substring(9), exchange);
            } else {
                throw new StubRequest.ApiError(404, "Not found.");
            }
        } catch (StubRequest.ApiError e) {
            send(exchange, e.status, GSON.toJson(Collections.singletonMap("message", e.getMessage())));
        } catch (RuntimeException e) {
            LOG.warning("request failed: " + e);
            send(exchange, 500, GSON.toJson(Collections.singletonMap("message", "Server error.")));
        } finally {
            exchange.close();
        }
    }

    static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
