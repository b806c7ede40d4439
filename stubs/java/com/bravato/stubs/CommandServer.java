package com.bravato.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the command server of internet mode, on loopback. It takes the app's form POSTs to
 * /command, keeps each device's commands (by its BLE "name") in the order they came, and gives them
 * back as a JSON array on GET /command?name=NAME, as the hub would fetch them.
 */
public class CommandServer {
    private final HttpServer server;
    private final Map<String, List<Map<String, String>>> commands = new ConcurrentHashMap<>();

    public CommandServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/command", this::handle);
        server.start();
    }

    public String uri() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/command";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (exchange.getRequestMethod().equals("POST")) {
            Map<String, String> params = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (params.get("name") == null || params.get("command") == null) {
                respond(exchange, 400, "name and command are required");
                return;
            }
            commands.computeIfAbsent(params.get("name"), name -> new ArrayList<>()).add(params);
            respond(exchange, 200, "OK");
        } else {
            String name = parseForm(exchange.getRequestURI().getRawQuery()).get("name");
            JSONArray list = new JSONArray();
            for (Map<String, String> command : commands.getOrDefault(name, new ArrayList<>())) {
                list.put(new JSONObject(command));
            }
            respond(exchange, 200, list.toString());
        }
    }

    /** Decodes "a=1&b=2" (a form body or a query string). */
    static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<>();
        for (String pair : form == null ? new String[0] : form.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
