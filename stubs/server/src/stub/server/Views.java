/*
 * Stand-in for the app's backend (the real server cannot be had here): the JSON shapes it answers.
 */
package stub.server;

import java.util.Map;

/**
 * Builds the JSON objects the app reads from the server's records, with every URL made absolute on the base
 * the request came in on.
 */
final class Views {

    static final String[] ORDER_STATUS = {"", "等待货主确认", "货主已同意", "车辆已到场", "已装货待确认", "运输中",
            "已到达卸货地", "已卸货待确认", "已完成", "已关闭"};
    static final String[] CHECK_STATUS = {"", "未认证", "待审核", "审核未通过", "已认证"};

    private final State st;
    private final String base;

    Views(State st, String base) {
        this.st = st;
        this.base = base;
    }

    /** A server path ("/files/a.png") made absolute; absolute URLs and empty values stay as they are. */
    String url(String path) {
        return path == null || !path.startsWith("/") ? (path == null ? "" : path) : base + path;
    }

    private static String checkName(int status) {
        return status >= 1 && status <= 4 ? CHECK_STATUS[status] : "";
    }

    /** The login user: vehicle.status is the best status among the driver's vehicles, 1 when there is none. */
    Map<String, Object> user(Map<String, Object> d, String token) {
        int best = 1;
        for (Map<String, Object> v : State.where(st.vehicles, "driver_id", Json.i(d, "id"))) {
            best = Math.max(best, Json.i(v, "status"));
        }
        int status = Json.i(d, "status");
        return Json.map("id", Json.i(d, "id"), "name", Json.s(d, "name"), "phone", Json.s(d, "mobile"),
                "avatar", url(Json.s(d, "avatar")), "status", status, "status_name", checkName(status),
                "token", token, "vehicle", Json.map("status", best));
    }

    Map<String, Object> driver(Map<String, Object> d) {
        int status = Json.i(d, "status");
        return Json.map("id", Json.i(d, "id"), "name", Json.s(d, "name"), "phone", Json.s(d, "mobile"),
                "avatar", url(Json.s(d, "avatar")), "status", status, "status_name", checkName(status),
                "remark", Json.s(d, "remark"), "realname", Json.s(d, "realname"), "licence", Json.s(d, "licence"),
                "image", url(Json.s(d, "image")));
    }

    Map<String, Object> vehicle(Map<String, Object> v) {
        int status = Json.i(v, "status");
        return Json.map("id", Json.i(v, "id"), "number", Json.s(v, "number"), "brand", Json.s(v, "brand"),
                "engine", Json.s(v, "engine"), "type", Json.i(v, "type"), "length", Json.s(v, "length"),
                "weight", Json.s(v, "weight"), "height", Json.s(v, "height"), "image", url(Json.s(v, "image")),
                "avatar", url(Json.s(v, "avatar")), "status", status, "status_name", checkName(status));
    }

    /** A route; notice_amount counts the open cargo along it. */
    Map<String, Object> route(Map<String, Object> r) {
        int amount = 0;
        for (Map<String, Object> c : st.cargo) {
            if (State.isOpen(c) && st.onRoute(c, r)) {
                amount++;
            }
        }
        return Json.map("id", Json.i(r, "id"),
                "start_name", st.regions.label(Json.i(r, "start_city_id"), Json.i(r, "start_county_id")),
                "end_name", st.regions.label(Json.i(r, "end_city_id"), Json.i(r, "end_county_id")),
                "notice_amount", amount, "is_notice", Json.b(r, "is_notice"),
                "start_city_id", Json.i(r, "start_city_id"), "start_county_id", Json.i(r, "start_county_id"),
                "end_city_id", Json.i(r, "end_city_id"), "end_county_id", Json.i(r, "end_county_id"));
    }

    /**
     * A cargo, as list row and as detail. Its contact URLs reach the consignor, or the consignee when party says so;
     * current is true when the viewer has an active order on it.
     */
    Map<String, Object> cargo(Map<String, Object> c, Map<String, Object> viewer, String party) {
        int id = Json.i(c, "id");
        Map<String, Object> active = st.activeOrder(Json.i(viewer, "id"));
        Map<String, Object> consignor = Json.obj(c.get("consignor"));
        Map<String, Object> consignee = Json.obj(c.get("consignee"));
        String contact = base + "/cargo/contact?id=" + id + "&party=" + party + "&type=";
        return Json.map("id", id, "cid", Json.l(c, "cid"),
                "current", active != null && Json.i(active, "cargo_id") == id,
                "type_name", Json.s(c, "type_name"), "weight", c.get("weight"),
                "send_name", st.regions.label(Json.i(c, "send_city_id"), Json.i(c, "send_county_id")),
                "take_name", st.regions.label(Json.i(c, "take_city_id"), Json.i(c, "take_county_id")),
                "start_time", Json.s(c, "start_time"), "end_time", Json.s(c, "end_time"),
                "vehicle_surplus", Json.i(c, "vehicle_surplus"), "transport_price", c.get("transport_price"),
                "load_price", c.get("load_price"), "unload_price", c.get("unload_price"),
                "consult_price", c.get("consult_price"), "remark", Json.s(c, "remark"),
                "send_city_id", Json.i(c, "send_city_id"), "send_county_id", Json.i(c, "send_county_id"),
                "take_city_id", Json.i(c, "take_city_id"), "take_county_id", Json.i(c, "take_county_id"),
                "send_address", Json.s(c, "send_address"), "take_address", Json.s(c, "take_address"),
                "send_lat", Json.s(c, "send_lat"), "send_lng", Json.s(c, "send_lng"),
                "take_lat", Json.s(c, "take_lat"), "take_lng", Json.s(c, "take_lng"),
                "consignor", Json.map("name", Json.s(consignor, "name"), "avatar", url(Json.s(consignor, "avatar"))),
                "consignee", Json.map("name", Json.s(consignee, "name")),
                "user", Json.map("avatar", url(Json.s(consignor, "avatar"))),
                "contact_url", Json.map("usually", contact + "usually", "backup", contact + "backup"));
    }

    /** The driver's last location as numeric strings ("0" when none was sent). */
    static Map<String, Object> location(Map<String, Object> d) {
        String lat = d == null ? "" : Json.s(d, "lat");
        String lng = d == null ? "" : Json.s(d, "lng");
        return Json.map("lat", lat.isEmpty() ? "0" : lat, "lng", lng.isEmpty() ? "0" : lng);
    }

    Map<String, Object> order(Map<String, Object> o) {
        int status = Json.i(o, "status");
        Map<String, Object> c = State.byId(st.cargo, Json.i(o, "cargo_id"));
        return Json.map("id", Json.i(o, "id"), "status", status, "status_name", ORDER_STATUS[status],
                "cargo_id", Json.i(o, "cargo_id"), "vehicle_id", Json.i(o, "vehicle_id"),
                "can_weight", Json.s(o, "can_weight"), "vehicle_number", Json.s(o, "vehicle_number"),
                "vehicle_mobile", Json.s(o, "vehicle_mobile"),
                "load_suttle", State.num(Json.d(o, "load_suttle")), "unload_suttle", State.num(Json.d(o, "unload_suttle")),
                "loss_weight", Json.s(o, "loss_weight"), "transport_total", Json.s(o, "transport_total"),
                "consult_price", State.num(Json.d(c, "consult_price")),
                "location", location(State.byId(st.drivers, Json.i(o, "driver_id"))),
                "created", Json.s(o, "created"), "finished", Json.s(o, "finished"),
                "confirmload_url", base + "/order/confirmload", "loaderror_url", base + "/order/loadweighterror",
                "unloaderror_url", base + "/order/unloadweighterror");
    }

    /** The detail of a cargo with an order of it (or null): /cargo/show, /order/current, /order/historydetail. */
    Map<String, Object> detail(Map<String, Object> c, Map<String, Object> o, Map<String, Object> viewer) {
        int status = o == null ? 0 : Json.i(o, "status");
        return Json.map("status", status, "location", location(viewer),
                "cargo", cargo(c, viewer, status > 4 ? "consignee" : "consignor"),
                "order", o == null ? null : order(o));
    }

    /** A finished order as a row of the history lists; find_type is "self" or "share". */
    Map<String, Object> historyRow(Map<String, Object> o, String findType) {
        Map<String, Object> c = State.byId(st.cargo, Json.i(o, "cargo_id"));
        return Json.map("id", Json.i(o, "id"), "status", Json.i(o, "status"), "type_name", Json.s(c, "type_name"),
                "unload_suttle", State.num(Json.d(o, "unload_suttle")), "load_suttle", State.num(Json.d(o, "load_suttle")),
                "transport_total", Json.s(o, "transport_total"), "finished", Json.s(o, "finished"),
                "send_name", st.regions.label(Json.i(c, "send_city_id"), Json.i(c, "send_county_id")),
                "take_name", st.regions.label(Json.i(c, "take_city_id"), Json.i(c, "take_county_id")),
                "send_address", Json.s(c, "send_address"), "take_address", Json.s(c, "take_address"),
                "send_city_id", Json.i(c, "send_city_id"), "send_county_id", Json.i(c, "send_county_id"),
                "take_city_id", Json.i(c, "take_city_id"), "take_county_id", Json.i(c, "take_county_id"),
                "find_type", findType, "detail_url", base + "/order/historydetail?id=" + Json.i(o, "id"));
    }
}
