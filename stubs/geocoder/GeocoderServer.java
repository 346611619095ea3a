// Stand-in written for this project for the map service's reverse geocoding (which needs a key
// the project lacks): GET /geocoder?postStr={'lon':..,'lat':..}&type=geocode gets the nearest
// place of a small table within 20 km. Run: java GeocoderServer.java [port] (default 8765).
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers reverse-geocoding requests on loopback: main hands each connection to handle on its own
 * thread, handle reads the request line and skips headers, and answer parses the query and picks
 * the nearest table entry via distanceKm. Bad requests get HTTP 400 with status 1; valid ones get
 * HTTP 200 with status 0 plus city and poi, or status 101 if nothing lies within RADIUS_KM.
 */
public class GeocoderServer {
    private static final double RADIUS_KM = 20;
    // city, poi, lon, lat
    private static final Object[][] PLACES = {
            {"北京市", "天安门", 116.3975, 39.9087},
            {"上海市", "外滩", 121.4903, 31.2397},
            {"广州市", "广州塔", 113.3245, 23.1064},
            {"深圳市", "世界之窗", 113.9733, 22.5347},
            {"杭州市", "西湖", 120.1551, 30.2425},
            {"成都市", "天府广场", 104.0657, 30.6574},
    };

    public static void main(String[] args) throws Exception {
        // A non-numeric argument throws NumberFormatException and the server never starts.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        // A socket loop, since the request line carries braces and quotes unencoded.
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("Geocoder stand-in listening on http://127.0.0.1:" + port + "/geocoder");
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> handle(socket)).start();
        }
    }

    private static void handle(Socket socket) {
        try (Socket s = socket) {
            // A client that stalls for 5 s makes readLine throw; the catch below logs it and the
            // socket still closes.
            s.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line = in.readLine();
            String header;
            // Headers are read up to the blank line and discarded; any request body is never read.
            do {
                header = in.readLine();
            } while (header != null && !header.isEmpty());
            // Anything but a GET of /geocoder with a usable postStr and type=geocode gets 400.
            String body = line != null && line.startsWith("GET /geocoder?") ? answer(line.split(" ")[1]) : null;
            int code = body == null ? 400 : 200;
            if (body == null) body = "{\"status\":\"1\",\"msg\":\"参数错误\"}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            // Content-Length counts UTF-8 bytes, not characters, since each Chinese character here
            // encodes as three bytes.
            out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Bad Request")
                    + "\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: " + bytes.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(bytes);
            out.flush();
        } catch (Exception e) {
            System.err.println(e);
        }
    }

    // The JSON answer, or null when postStr or type is missing or unusable.
    private static String answer(String target) {
        String postStr = null;
        boolean geocode = false;
        // Only the text after the first '?' is parsed; a repeated postStr keeps the last one, and
        // type must equal exactly "geocode".
        for (String pair : target.substring(target.indexOf('?') + 1).split("&")) {
            if (pair.startsWith("postStr=")) postStr = pair.substring(8);
            if (pair.equals("type=geocode")) geocode = true;
        }
        if (postStr == null || !geocode) return null;
        try {
            // Turns '+' into a space and decodes %xx escapes; a malformed escape throws, so the
            // request gets 400.
            postStr = URLDecoder.decode(postStr, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // For {'lon':116.4,'lat':39.9} these give 116.4 and 39.9.
        Double lon = number(postStr, "lon");
        Double lat = number(postStr, "lat");
        if (lon == null || lat == null) return null;
        Object[] best = null;
        double bestKm = Double.MAX_VALUE;
        // The table stores lon before lat while distanceKm takes lat first, hence the swapped
        // indexes; ties keep the earlier place.
        for (Object[] place : PLACES) {
            double km = distanceKm(lat, lon, (Double) place[3], (Double) place[2]);
            if (km < bestKm) {
                bestKm = km;
                best = place;
            }
        }
        // Coordinates such as 1e400 parse to infinity, every distance comes out NaN, best stays
        // null and bestKm stays huge, so this branch returns 101 rather than failing.
        if (bestKm > RADIUS_KM) return "{\"status\":\"101\",\"msg\":\"无结果\"}";
        return "{\"status\":\"0\",\"result\":{\"addressComponent\":{\"city\":\"" + best[0]
                + "\",\"poi\":\"" + best[1] + "\"}}}";
    }

    private static Double number(String json, String key) {
        // \b keeps "xlon" from matching; quotes around the key or value are optional, and the
        // first match wins.
        Matcher m = Pattern.compile("\\b" + key + "['\"]?\\s*:\\s*['\"]?(-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?)").matcher(json);
        return m.find() ? Double.valueOf(m.group(1)) : null;
    }

    // Haversine distance.
    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        // With Earth radius 6371 km, one degree of latitude gives a = sin²(0.008727) and
        // 2·6371·0.008727 ≈ 111.2 km.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }
}
