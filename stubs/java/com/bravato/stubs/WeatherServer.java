package com.bravato.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the weather server, on loopback. GET /weather?lat=LAT&lon=LON answers
 * {"lat":…,"lon":…,"temp_c":…} from the readings file it is started with (lines "lat,lon,°C", within
 * 0.01° of the place asked), and 404 when the file has no reading there.
 */
public class WeatherServer {
    private final HttpServer server;
    private final List<String> readings;

    public WeatherServer(String readingsFile) throws IOException {
        readings = Files.readAllLines(Paths.get(readingsFile));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/weather", this::handle);
        server.start();
    }

    public String uri() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/weather";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = CommandServer.parseForm(exchange.getRequestURI().getRawQuery());
        try {
            double lat = Double.parseDouble(query.get("lat"));
            double lon = Double.parseDouble(query.get("lon"));
            for (String reading : readings) {
                String[] fields = reading.split(",");
                if (fields.length == 3 && Math.abs(Double.parseDouble(fields[0]) - lat) < 0.01
                        && Math.abs(Double.parseDouble(fields[1]) - lon) < 0.01) {
                    CommandServer.respond(exchange, 200, "{\"lat\":" + lat + ",\"lon\":" + lon + ",\"temp_c\":" + fields[2].trim() + "}");
                    return;
                }
            }
            CommandServer.respond(exchange, 404, "{}");
        } catch (NullPointerException | NumberFormatException e) {
            CommandServer.respond(exchange, 400, "{}");
        }
    }
}
