// Stand-in for the DaltaTo app's API, for local runs only: it serves the one call that the Android
// side makes, PUT /v1/me/safety-location, and keeps the last location it was sent.
// Run with the JDK alone: java stubs/SafetyLocationApi.java <port> <bearer token>
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SafetyLocationApi {
    private static final List<String> FIELDS = List.of("latitude", "longitude", "accuracy", "capturedAt");
    private static volatile Map<String, String> kept;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String authorization = "Bearer " + args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/me/safety-location", exchange -> {
            int status;
            if (!exchange.getRequestURI().getPath().equals("/v1/me/safety-location")) {
                status = 404;
            } else if (!exchange.getRequestMethod().equals("PUT")) {
                status = 405;
            } else if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
            } else {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Map<String, String> location = new LinkedHashMap<>();
                for (String field : FIELDS) {
                    // A number, or for capturedAt a string.
                    Matcher value = Pattern.compile("\"" + field + "\"\\s*:\\s*(\"[^\"]+\"|-?[0-9][0-9.eE+-]*)").matcher(body);
                    if (value.find()) location.put(field, value.group(1));
                }
                if (location.size() < FIELDS.size()) {
                    status = 400;
                } else {
                    kept = location;
                    System.out.println("kept safety location " + kept);
                    status = 204;
                }
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.println("safety-location API stand-in listening on http://127.0.0.1:" + port);
    }
}
