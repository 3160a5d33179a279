/*
 * Stand-in for the Voodoo ad server (not available here). A plain HTTP server on 127.0.0.1 that
 * answers GET /ad?type=..&zone=.. with the first campaign of a JSON file (an array of campaigns)
 * whose "type" and "zone" match, else 204 (no fill), and 500 when the file can't be read; serves
 * the files of the JSON file's folder under /assets/; records every other request it receives
 * (the tracking hits).
 */
package io.voodoo.ads.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VoodooAdServer {

    private final File campaignFile;
    private final HttpServer server;
    private final List<String> adRequests = Collections.synchronizedList(new ArrayList<>());
    private final List<String> trackingHits = Collections.synchronizedList(new ArrayList<>());

    public VoodooAdServer(File campaignFile) throws IOException {
        this.campaignFile = campaignFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to give the SDK as its ad server. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The query strings of the ad requests received. */
    public List<String> adRequests() {
        return new ArrayList<>(adRequests);
    }

    /** Path and query of each tracking hit received. */
    public List<String> trackingHits() {
        return new ArrayList<>(trackingHits);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        try {
            if (path.equals("/ad")) {
                adRequests.add(query);
                String campaign = findCampaign(parse(query));
                reply(exchange, campaign == null ? 204 : 200, campaign == null ? null : campaign.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/assets/")) {
                File file = new File(campaignFile.getParentFile(), path.substring("/assets/".length()));
                reply(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : null);
            } else {
                trackingHits.add(query == null ? path : path + "?" + query);
                reply(exchange, 200, null);
            }
        } catch (Exception e) {
            reply(exchange, 500, null);
        }
    }

    private String findCampaign(Map<String, String> params) throws Exception {
        JSONArray campaigns = new JSONArray(new String(Files.readAllBytes(campaignFile.toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < campaigns.length(); i++) {
            JSONObject campaign = campaigns.optJSONObject(i);
            if (campaign != null
                    && campaign.optString("type").equalsIgnoreCase(params.getOrDefault("type", ""))
                    && campaign.optString("zone").equals(params.getOrDefault("zone", ""))) {
                return campaign.toString();
            }
        }
        return null;
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
