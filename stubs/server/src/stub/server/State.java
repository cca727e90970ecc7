/*
 * Stand-in for the app's backend (the real server cannot be had here): its in-memory data.
 */
package stub.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Everything the server knows, loaded from the seed file at start and changed by requests: drivers and their tokens,
 * vehicles, routes, cargo, orders, contacts, shares, reports, banners, the boot image and uploaded files.
 * Records are the seed's JSON objects, kept as maps.
 */
final class State {

    final Regions regions;
    final Path filesDir;
    final Map<String, Object> boot;
    final List<Map<String, Object>> banners;
    final List<Map<String, Object>> drivers;
    final List<Map<String, Object>> vehicles;
    final List<Map<String, Object>> routes;
    final List<Map<String, Object>> cargo;
    final List<Map<String, Object>> orders;
    final List<Map<String, Object>> contacts;
    final List<Map<String, Object>> shares;
    final List<Map<String, Object>> accusations;
    final Map<String, Integer> tokens = new HashMap<String, Integer>();
    final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
    private int uploadCount;

    State(Path seedFile, Regions regions) throws IOException {
        this.regions = regions;
        Path parent = seedFile.toAbsolutePath().getParent();
        filesDir = parent.resolve("files");
        Map<String, Object> seed = Json.obj(Json.parse(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8)));
        boot = Json.obj(seed.get("boot"));
        banners = Json.list(seed.get("banners"));
        drivers = Json.list(seed.get("drivers"));
        vehicles = Json.list(seed.get("vehicles"));
        routes = Json.list(seed.get("routes"));
        cargo = Json.list(seed.get("cargo"));
        orders = Json.list(seed.get("orders"));
        contacts = Json.list(seed.get("contacts"));
        shares = Json.list(seed.get("shares"));
        accusations = Json.list(seed.get("accusations"));
        for (Map<String, Object> o : orders) {
            settle(o);
        }
    }

    static Map<String, Object> byId(List<Map<String, Object>> list, int id) {
        for (Map<String, Object> m : list) {
            if (Json.i(m, "id") == id) {
                return m;
            }
        }
        return null;
    }

    /** The records of the list whose field (e.g. driver_id) equals the value. */
    static List<Map<String, Object>> where(List<Map<String, Object>> list, String field, int value) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> m : list) {
            if (Json.i(m, field) == value) {
                out.add(m);
            }
        }
        return out;
    }

    /** One more than the highest id of the list, but at least min. */
    static int nextId(List<Map<String, Object>> list, int min) {
        int next = min;
        for (Map<String, Object> m : list) {
            next = Math.max(next, Json.i(m, "id") + 1);
        }
        return next;
    }

    static boolean isActive(Map<String, Object> order) {
        int s = Json.i(order, "status");
        return s >= 1 && s <= 7;
    }

    Map<String, Object> driverByToken(String token) {
        Integer id = token == null ? null : tokens.get(token);
        return id == null ? null : byId(drivers, id);
    }

    String issueToken(Map<String, Object> driver) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, Json.i(driver, "id"));
        return token;
    }

    /** The driver's active order (status 1..7), the newest if the seed holds several, or null. */
    Map<String, Object> activeOrder(int driverId) {
        Map<String, Object> found = null;
        for (Map<String, Object> o : where(orders, "driver_id", driverId)) {
            if (isActive(o) && (found == null || Json.i(o, "id") > Json.i(found, "id"))) {
                found = o;
            }
        }
        return found;
    }

    /** Open cargo still wants vehicles. */
    static boolean isOpen(Map<String, Object> c) {
        return Json.i(c, "vehicle_surplus") > 0;
    }

    /** Whether the cargo's send or take ("send"/"take") place lies in region id (any level); 0 matches all. */
    boolean cargoIn(Map<String, Object> c, String side, int id) {
        int county = Json.i(c, side + "_county_id");
        return id == 0 || regions.withAncestors(county != 0 ? county : Json.i(c, side + "_city_id")).contains(id);
    }

    /** Whether the cargo runs along the route: from its start (county, else city) to its end. */
    boolean onRoute(Map<String, Object> c, Map<String, Object> route) {
        int start = Json.i(route, "start_county_id");
        int end = Json.i(route, "end_county_id");
        return cargoIn(c, "send", start != 0 ? start : Json.i(route, "start_city_id"))
                && cargoIn(c, "take", end != 0 ? end : Json.i(route, "end_city_id"));
    }

    /** Km from the driver's last location to the cargo's loading place, or -1 when the driver sent none. */
    static double distance(Map<String, Object> driver, Map<String, Object> c) {
        if (Json.s(driver, "lat").isEmpty()) {
            return -1;
        }
        double lat1 = Math.toRadians(Json.d(driver, "lat"));
        double lat2 = Math.toRadians(Json.d(c, "send_lat"));
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(Json.d(c, "send_lng") - Json.d(driver, "lng"));
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    /** Open cargo within 50 km of the driver's last location. */
    int around(Map<String, Object> driver) {
        int n = 0;
        for (Map<String, Object> c : cargo) {
            double km = distance(driver, c);
            if (isOpen(c) && km >= 0 && km <= 50) {
                n++;
            }
        }
        return n;
    }

    /** Keeps an upload and returns its path on the server ("/files/<name>"). */
    String storeUpload(byte[] bytes) {
        String name = "upload" + (++uploadCount) + ".jpg";
        uploads.put(name, bytes);
        return "/files/" + name;
    }

    /** The bytes of an upload or of a seed file under files/, or null. */
    byte[] file(String name) throws IOException {
        if (uploads.containsKey(name)) {
            return uploads.get(name);
        }
        Path p = filesDir.resolve(name);
        return name.contains("/") || name.contains("..") || !Files.isRegularFile(p) ? null : Files.readAllBytes(p);
    }

    /**
     * The money of an order: loss_weight = max(0, load - unload) once unloaded (status 7 on), and when finished
     * (status 8) transport_total = unload_suttle x transport price of the cargo.
     */
    void settle(Map<String, Object> order) {
        double load = Json.d(order, "load_suttle");
        double unload = Json.d(order, "unload_suttle");
        int status = Json.i(order, "status");
        Map<String, Object> c = byId(cargo, Json.i(order, "cargo_id"));
        order.put("loss_weight", num(status >= 7 && status != 9 ? Math.max(0, load - unload) : 0));
        order.put("transport_total", num(status == 8 ? unload * Json.d(c, "transport_price") : 0));
    }

    /** A number as the app's numeric strings: at most two decimals, no trailing zeros ("30", "29.5"). */
    static String num(double d) {
        return new java.math.BigDecimal(d).setScale(2, java.math.RoundingMode.HALF_UP).stripTrailingZeros()
                .toPlainString();
    }
}
