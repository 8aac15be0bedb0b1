/*
 * A stand-in for a Jira server, not Jira: it serves the two REST endpoints this tool calls,
 * /rest/api/latest/field and /rest/api/latest/search?jql=..., from a JSON data file, to a user
 * whose HTTP Basic credentials match the file's. Its JQL is clauses "name = value" joined by AND.
 */
package jira;

import java.io.FileReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import com.sun.net.httpserver.HttpServer;

@SuppressWarnings("unchecked")
public class JiraStub {

    private static final Pattern CLAUSE = Pattern.compile("\\s*(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|(\\S+))\\s*");

    public static void main(String[] args) throws Exception {
        HttpServer server = start(args[0], Integer.parseInt(args[1]));
        System.out.println("Jira stand-in on http://localhost:" + server.getAddress().getPort());
    }

    /**
     * Starts the stand-in on the given port (0 for a free one) with the data of the given file
     * @return the started server
     */
    public static HttpServer start(String dataFile, int port) throws Exception {
        JSONObject data = (JSONObject) new JSONParser().parse(new FileReader(dataFile));
        String credentials = data.get("username") + ":" + data.get("password");
        String authorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes());

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/rest/api/latest/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String body = null;
            int status = 200;
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
            } else if (path.equals("/rest/api/latest/field")) {
                body = ((JSONArray) data.get("fields")).toJSONString();
            } else if (path.equals("/rest/api/latest/search") && query != null && query.startsWith("jql=")) {
                JSONArray issues = search((JSONArray) data.get("issues"),
                        URLDecoder.decode(query.substring(4), StandardCharsets.UTF_8));
                if (issues == null) {
                    status = 400;
                } else {
                    JSONObject result = new JSONObject();
                    result.put("issues", issues);
                    // The reply holds only issues, with every match at once, unlike Jira, which
                    // pages results and adds startAt, maxResults and total.
                    body = result.toJSONString();
                }
            } else {
                status = 404;
            }
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    /**
     * @return the issues whose fields match every clause of the JQL, or null when it can't be read
     */
    private static JSONArray search(JSONArray issues, String jql) {
        JSONArray found = new JSONArray();
        found.addAll(issues);
        // Only equality clauses joined by AND are read. OR or ORDER BY gives 400 here, though Jira
        // accepts them.
        for (String clause : jql.split("(?i)\\s+AND\\s+")) {
            Matcher matcher = CLAUSE.matcher(clause);
            if (!matcher.matches()) {
                return null;
            }
            String value = matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
            found.removeIf(issue -> !value.equals(((JSONObject) ((JSONObject) issue).get("fields")).get(matcher.group(1))));
        }
        return found;
    }
}
