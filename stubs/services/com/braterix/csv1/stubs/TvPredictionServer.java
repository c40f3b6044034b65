/*
 * Stand-in for the TV prediction service that GetResults asks (/cgi-bin/tvd.exe?...&OS=<postcode>...&CSV=Y).
 * A small working replacement: it finds the postcode's district in a small table, then works out the
 * distance, bearing and a signal figure to each transmitter of a small table, strongest first.
 * Its answer: records separated by <BR>, a header first, then one record a transmitter with 19 columns:
 * [0] name, [1] BBC channel, [3] ITV channel, [5] other channel, [10] latitude, [11] longitude,
 * [12] ERP kW, [14] polarisation, [16] signal dBuV (with * past 40 miles), [17] miles, [18] azimuth.
 * A postcode it does not know gets a short answer. The same postcode table serves ShadowPostcodeGeocoder.
 * Start: java stubs/services/com/braterix/csv1/stubs/TvPredictionServer.java [port]
 */
package com.braterix.csv1.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class TvPredictionServer {

    /** Postcode, latitude, longitude. */
    static final Object[][] POSTCODES = {
        {"LE9 6PH", 52.566, -1.316}, {"B1 1AA", 52.480, -1.903}, {"SW1A 1AA", 51.501, -0.142},
        {"M1 1AE", 53.480, -2.237}, {"LS1 4AP", 53.797, -1.548}, {"BS1 5TR", 51.454, -2.593},
        {"OX1 3BG", 51.752, -1.258}, {"PL1 2AA", 50.371, -4.143}, {"EH1 1YZ", 55.950, -3.190},
        {"CF10 1EP", 51.481, -3.179}, {"NE1 7RU", 54.972, -1.613}, {"LL55 4UR", 53.119, -4.129},
        {"LA22 9DB", 54.431, -2.962}, {"TR19 7AA", 50.066, -5.713}, {"PH33 6SY", 56.819, -5.105},
        {"YO22 4JT", 54.486, -0.615}, {"SY23 1DE", 52.415, -4.083}, {"NR23 1AF", 52.953, 0.851},
        {"TQ6 9BH", 50.351, -3.579}, {"KW1 4YT", 58.441, -3.094}, {"DE45 1FE", 53.214, -1.676},
        {"HR9 5AD", 51.914, -2.583}, {"PO38 1AA", 50.600, -1.290}, {"CA12 5AA", 54.601, -3.136},
        {"NE66 1AA", 55.413, -1.706}, {"IP17 1AA", 52.215, 1.492}, {"LE9 2AB", 52.600, -1.190},
    };

    /** Name, latitude, longitude, ERP kW, BBC, ITV and other channels, polarisation. */
    static final Object[][] TRANSMITTERS = {
        {"Sutton Coldfield", 52.600, -1.834, 200.0, 40, 43, 46, "H"},
        {"Crystal Palace", 51.424, -0.075, 200.0, 23, 26, 30, "H"},
        {"Winter Hill", 53.626, -2.514, 100.0, 50, 53, 49, "H"},
        {"Emley Moor", 53.612, -1.664, 174.0, 47, 44, 41, "H"},
        {"Waltham", 52.801, -0.951, 100.0, 35, 32, 38, "H"},
        {"Mendip", 51.236, -2.638, 100.0, 48, 45, 42, "H"},
        {"The Wrekin", 52.676, -2.550, 100.0, 26, 23, 29, "H"},
        {"Oxford", 51.790, -1.179, 100.0, 32, 35, 29, "H"},
        {"Sandy Heath", 52.127, -0.254, 180.0, 27, 24, 21, "H"},
        {"Rowridge", 50.676, -1.367, 200.0, 37, 34, 31, "H"},
        {"Caradon Hill", 50.510, -4.437, 100.0, 35, 32, 29, "H"},
        {"Redruth", 50.210, -5.236, 100.0, 24, 21, 28, "H"},
        {"Stockland Hill", 50.807, -3.098, 25.0, 33, 30, 36, "H"},
        {"Black Hill", 55.862, -3.872, 200.0, 43, 46, 40, "H"},
        {"Wenvoe", 51.459, -3.282, 100.0, 44, 41, 47, "H"},
        {"Pontop Pike", 54.871, -1.777, 100.0, 48, 45, 39, "H"},
        {"Bilsdale", 54.358, -1.149, 100.0, 29, 26, 23, "H"},
        {"Chatton", 55.541, -1.912, 40.0, 46, 43, 40, "H"},
        {"Llanddona", 53.296, -4.136, 100.0, 27, 24, 21, "H"},
        {"Preseli", 51.944, -4.744, 100.0, 46, 43, 40, "H"},
        {"Caldbeck", 54.768, -3.090, 100.0, 34, 31, 28, "H"},
        {"Tacolneston", 52.518, 1.137, 100.0, 31, 28, 34, "H"},
        {"Rumster Forest", 58.429, -3.335, 10.0, 41, 44, 47, "H"},
        {"Fort William", 56.807, -5.078, 0.5, 39, 42, 45, "V"},
    };

    static final double EARTH_MILES = 3958.8;

    /** The district of a postcode: all but its last three characters, once spaces are taken out. */
    static String district(String postcode) {
        String compact = postcode.replace(" ", "").toUpperCase();
        return compact.length() < 5 ? compact : compact.substring(0, compact.length() - 3);
    }

    /** The table row for a postcode: the same postcode, else the first of its district; null if unknown. */
    public static Object[] locate(String postcode) {
        Object[] sameDistrict = null;
        for (Object[] row : POSTCODES) {
            String known = (String) row[0];
            if (known.replace(" ", "").equalsIgnoreCase(postcode.replace(" ", ""))) return row;
            if (sameDistrict == null && district(known).equals(district(postcode))) sameDistrict = row;
        }
        return sameDistrict;
    }

    /** Up to max table rows, nearest to the position first. */
    public static List<Object[]> nearest(double lat, double lon, int max) {
        List<Object[]> rows = new ArrayList<>(List.of(POSTCODES));
        rows.sort(Comparator.comparingDouble(r -> miles(lat, lon, (Double) r[1], (Double) r[2])));
        return rows.subList(0, Math.min(max, rows.size()));
    }

    static double miles(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * EARTH_MILES * Math.asin(Math.sqrt(a));
    }

    /** Initial bearing in whole degrees (1 to 360) from the first point towards the second. */
    static int bearing(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dl) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        long deg = Math.round((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
        return deg == 0 ? 360 : (int) deg;
    }

    /** A plane-earth signal figure in dBuV: stronger with power, weaker with the fourth power of distance. */
    static int signal(double erpKw, double miles) {
        double km = Math.max(miles * 1.609, 1.0);
        return (int) Math.round(10 * Math.log10(erpKw) + 95 - 40 * Math.log10(km));
    }

    /** The service's answer for a postcode. */
    public static String answer(String postcode) {
        Object[] site = locate(postcode);
        if (site == null) return "Postcode " + postcode + " not found<BR>";
        double lat = (Double) site[1], lon = (Double) site[2];
        List<Object[]> heard = new ArrayList<>();
        for (Object[] tx : TRANSMITTERS) {
            double d = miles(lat, lon, (Double) tx[1], (Double) tx[2]);
            int s = signal((Double) tx[3], d);
            if (d <= 100 && s >= 25) heard.add(new Object[]{tx, d, s});
        }
        heard.sort(Comparator.comparingInt(h -> -(Integer) h[2]));
        StringBuilder out = new StringBuilder("Transmitter,BBC,Mode,ITV,Mode,Other,Mode,-,-,-,Lat,Long,ERP kW,-,Pol,Type,dBuV,Miles,Azimuth<BR>\n");
        for (Object[] h : heard.subList(0, Math.min(6, heard.size()))) {
            Object[] tx = (Object[]) h[0];
            double d = (Double) h[1];
            out.append(String.join(",", (String) tx[0], tx[4].toString(), "DVB-T", tx[5].toString(), "DVB-T",
                    tx[6].toString(), "DVB-T2", "-", "-", "-", tx[1].toString(), tx[2].toString(), tx[3].toString(),
                    "-", (String) tx[7], "Main", h[2] + (d > 40 ? "*" : ""), String.valueOf(Math.round(d)),
                    String.valueOf(bearing(lat, lon, (Double) tx[1], (Double) tx[2])))).append("<BR>\n");
        }
        return out.toString();
    }

    /** Starts the service on 127.0.0.1 at the port (0 picks a free one). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/cgi-bin/tvd.exe", exchange -> {
            String postcode = "";
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("OS=")) postcode = pair.substring(3);
            }
            byte[] body = answer(postcode).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("TV prediction stand-in on http://127.0.0.1:" + server.getAddress().getPort()
                + "/cgi-bin/tvd.exe (run the app with -Dtvd.host=127.0.0.1:" + server.getAddress().getPort() + ")");
    }
}
