// Stands in for a BroadWorks Xsi server, which cannot be had here: serves one user's enterprise directory on loopback.
package xsi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * A loopback HTTP server answering the Xsi-Actions enterprise directory request
 * (GET /com.broadsoft.xsi-actions/v2.0/user/{userId}/directories/Enterprise?start=S&amp;results=N)
 * for one user, checked by Basic authentication. The directory is read from a data file of
 * "first name,last name" lines; lines starting with '#' are comments. Point the
 * BroadWorksXsiServer setting at getUrl().
 */
public class XsiServer {

    private static final String PATH = "/com.broadsoft.xsi-actions/v2.0/user/";

    private final HttpServer mServer;
    private final List<String[]> mDirectory = new ArrayList<>();
    private final String mUserId;
    private final String mAuthorization;

    public XsiServer(File directoryFile, String userId, String password) throws IOException {
        for (String line : Files.readAllLines(directoryFile.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                mDirectory.add(line.split(",", 2));
            }
        }
        mUserId = userId;
        mAuthorization = "Basic " + Base64.getEncoder().encodeToString((userId + ":" + password).getBytes(StandardCharsets.UTF_8));
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext(PATH, this::handle);
        mServer.start();
    }

    /**
     * The server's base address, for the BroadWorksXsiServer setting.
     */
    public String getUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostName() + ":" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!mAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            respond(exchange, 401, "");
        } else if (!exchange.getRequestURI().getPath().equals(PATH + mUserId + "/directories/Enterprise")) {
            respond(exchange, 404, "");
        } else {
            int start = Math.max(1, queryInt(exchange, "start", 1));
            // Only paging is read from the query; the search parameters a real Xsi directory
            // accepts, such as name filters, are ignored here.
            int results = queryInt(exchange, "results", mDirectory.size());
            int from = Math.min(start - 1, mDirectory.size());
            int to = Math.min(from + results, mDirectory.size());
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Enterprise>")
                    .append("<startIndex>").append(start).append("</startIndex>")
                    .append("<numberOfRecords>").append(to - from).append("</numberOfRecords>")
                    .append("<totalAvailableRecords>").append(mDirectory.size()).append("</totalAvailableRecords>")
                    .append("<enterpriseDirectory>");
            for (String[] entry : mDirectory.subList(from, to)) {
                // Each entry carries just a first and last name, while a real Xsi enterprise
                // directory entry also carries details such as numbers and user id.
                xml.append("<directoryDetails><firstName>").append(escape(entry[0])).append("</firstName><lastName>")
                        .append(escape(entry.length > 1 ? entry[1] : "")).append("</lastName></directoryDetails>");
            }
            respond(exchange, 200, xml.append("</enterpriseDirectory></Enterprise>").toString());
        }
    }

    private static int queryInt(HttpExchange exchange, String name, int fallback) {
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                try {
                    return Integer.parseInt(pair.substring(name.length() + 1));
                } catch (NumberFormatException e) {
                    return fallback;
                }
            }
        }
        return fallback;
    }

    private static String escape(String text) {
        return text.trim().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
