/*
 * Stand-in for the phone API server, which can't be had here: a small working replacement.
 * POST /phone-credentials/get with the app's JSON {"shortCode", "androidUserName", "identifier"}:
 * a short code given at the start and not used yet gets a new credential for that phone, an id
 * (4 bytes) and a secret (32 bytes), both in hex; anything else gets 404.
 * Run: java stubs/phoneapi/PhoneApiStub.java PORT CODE [CODE ...]
 */
package phoneapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneApiStub {
    private final HttpServer server;
    private final Set<String> issuedCodes;
    private final SecureRandom random = new SecureRandom();

    public PhoneApiStub(int port, Collection<String> issuedCodes) throws IOException {
        this.issuedCodes = new HashSet<>(issuedCodes);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/phone-credentials/get", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String shortCode = field(body, "shortCode");
        String identifier = field(body, "identifier");
        int status = 404;
        String answer = "{\"error\":\"unknown or used short code\"}";
        if (exchange.getRequestMethod().equals("POST") && identifier != null && issuedCodes.remove(shortCode)) {
            status = 200;
            answer = "{\"id\":\"" + hex(4) + "\",\"secret\":\"" + hex(32) + "\"}";
            System.out.println("Credential for " + identifier + " (" + field(body, "androidUserName") + "): " + answer);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    private String hex(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    public static void main(String[] args) throws IOException {
        PhoneApiStub stub = new PhoneApiStub(Integer.parseInt(args[0]), Arrays.asList(args).subList(1, args.length));
        System.out.println("Phone API stand-in on http://127.0.0.1:" + stub.getPort() + ", issued codes: " + stub.issuedCodes);
    }
}
