// Stand-in for LTA DataMall's BusArrival service, which cannot be reached here. It answers
// GET /ltaodataservice/BusArrival?BusStopID=<stop> on 127.0.0.1:80 (the app's URL, pointed here by
// stubs/hosts) with an Atom feed of the next three buses of each service that timetable.csv gives
// for that stop, timed from now in Singapore time.
package datamall;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

public class DataMallServer {
    static final Path TIMETABLE = Paths.get("stubs/datamall/timetable.csv");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("DataMall stand-in on http://127.0.0.1:80/ltaodataservice/BusArrival");
    }

    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/ltaodataservice/BusArrival", exchange -> {
            String stop = "";
            for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
                if (pair.startsWith("BusStopID=")) stop = pair.substring("BusStopID=".length());
            }
            byte[] body = feed(stop, ZonedDateTime.now(ZoneId.of("Asia/Singapore")).withNano(0))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/atom+xml");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** Buses of a service leave every headway minutes from midnight; the next three after now are given. */
    static String feed(String stop, ZonedDateTime now) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n")
                .append("<feed xmlns=\"http://www.w3.org/2005/Atom\">\n<updated>")
                .append(TIME.format(now)).append("</updated>\n<entry><content type=\"application/xml\">\n");
        for (String line : Files.readAllLines(TIMETABLE)) {
            String[] field = line.split(",");
            if (!field[0].equals(stop)) continue;
            int headway = Integer.parseInt(field[2]);
            int minuteOfDay = now.getHour() * 60 + now.getMinute();
            ZonedDateTime bus = now.truncatedTo(ChronoUnit.DAYS).plusMinutes((minuteOfDay / headway + 1) * headway);
            xml.append("<element><ServiceNo>").append(field[1]).append("</ServiceNo>");
            for (int i = 0; i < 3; i++, bus = bus.plusMinutes(headway)) {
                xml.append("<EstimatedArrival>").append(TIME.format(bus)).append("</EstimatedArrival>")
                        .append("<Load>").append(field[3]).append("</Load>");
            }
            xml.append("</element>\n");
        }
        return xml.append("</content></entry>\n</feed>\n").toString();
    }
}
