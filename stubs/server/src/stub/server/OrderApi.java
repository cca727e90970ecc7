/*
 * Stand-in for the app's backend (the real server cannot be had here): cargo, order, share and history endpoints.
 */
package stub.server;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The cargo market (lists, filters, nearby, detail, shipper contacts), the driver's side of the order state machine,
 * shares between contacts and the history of finished (status 8) orders.
 */
final class OrderApi {

    private final State st;

    OrderApi(State st) {
        this.st = st;
    }

    /** The answer for the request's path, or null when the path is not one of these. */
    Map<String, Object> handle(Request req, Views v) {
        Map<String, Object> me = req.driver;
        switch (req.path) {
            case "/cargo/lists":
                return cargoList(req, v);
            case "/cargo/show": {
                Map<String, Object> c = State.byId(st.cargo, req.intParam("id", -1));
                if (c == null && !req.param("cid").isEmpty()) {
                    for (Map<String, Object> x : st.cargo) {
                        c = String.valueOf(Json.l(x, "cid")).equals(req.param("cid")) ? x : c;
                    }
                }
                if (c == null) {
                    // success with no data: the detail screen shows its empty view
                    return StubServer.ok("货源不存在", null);
                }
                Map<String, Object> active = st.activeOrder(Json.i(me, "id"));
                boolean onIt = active != null && Json.i(active, "cargo_id") == Json.i(c, "id");
                return StubServer.ok("成功", v.detail(c, onIt ? active : null, me));
            }
            case "/cargo/contact": {
                Map<String, Object> c = State.byId(st.cargo, req.intParam("id", -1));
                if (c == null) {
                    throw new Refusal("货源不存在");
                }
                Map<String, Object> party = Json.obj(c.get(req.param("party").equals("consignee") ? "consignee" : "consignor"));
                String mobile = Json.s(party, req.param("type").equals("backup") ? "backup_mobile" : "mobile");
                return StubServer.ok("成功", Json.map("mobile", mobile));
            }
            case "/order/current": {
                Map<String, Object> o = st.activeOrder(Json.i(me, "id"));
                return StubServer.ok(o == null ? "当前没有订单" : "成功",
                        o == null ? null : v.detail(State.byId(st.cargo, Json.i(o, "cargo_id")), o, me));
            }
            case "/order/store":
                return store(req, me);
            case "/order/closeorder": {
                Map<String, Object> o = move(req, me, 9, "当前订单状态不能取消", 1, 2);
                Map<String, Object> c = State.byId(st.cargo, Json.i(o, "cargo_id"));
                c.put("vehicle_surplus", Json.i(c, "vehicle_surplus") + 1);
                return StubServer.ok("订单已取消", null);
            }
            case "/order/confirmload":
                move(req, me, 5, "只有已装货的订单才能确认装货", 4);
                return StubServer.ok("已确认装货", null);
            case "/order/loadweighterror":
                move(req, me, 3, "只有已装货的订单才能提出装货异议", 4);
                return StubServer.ok("已提交装货重量异议，请等待货主重新过磅", null);
            case "/order/confirmunload": {
                Map<String, Object> o = move(req, me, 8, "只有已卸货的订单才能确认卸货", 7);
                o.put("finished", LocalDate.now().toString());
                st.settle(o);
                return StubServer.ok("已确认卸货，订单完成", null);
            }
            case "/order/unloadweighterror":
                move(req, me, 6, "只有已卸货的订单才能提出卸货异议", 7);
                return StubServer.ok("已提交卸货重量异议，请等待收货方重新过磅", null);
            case "/order/historydetail": {
                Map<String, Object> o = State.byId(st.orders, req.intParam("id", -1));
                if (o == null || (Json.i(o, "driver_id") != Json.i(me, "id") && !sharedWithMe(me, o))) {
                    throw new Refusal("订单不存在");
                }
                return StubServer.ok("成功", v.detail(State.byId(st.cargo, Json.i(o, "cargo_id")), o, me));
            }
            case "/order/historytotal":
                return historyTotal(req, me, v);
            case "/order/historylist": {
                String type = req.param("find_type");
                List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> o : history(me, type.equals("share"), req)) {
                    rows.add(v.historyRow(o, type.equals("share") ? "share" : "self"));
                }
                return StubServer.paged(req, rows);
            }
            case "/order/sharelist": {
                List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
                List<Map<String, Object>> mine = State.where(st.shares, "to_id", Json.i(me, "id"));
                for (int k = mine.size() - 1; k >= 0; k--) {
                    Map<String, Object> s = mine.get(k);
                    Map<String, Object> row = v.cargo(State.byId(st.cargo, sharedCargoId(s)), me, "consignor");
                    Map<String, Object> from = State.byId(st.drivers, Json.i(s, "from_id"));
                    row.put("user", Json.map("name", Json.s(from, "name"), "avatar", v.url(Json.s(from, "avatar"))));
                    rows.add(row);
                }
                return StubServer.paged(req, rows);
            }
            case "/order/share":
                return share(req, me);
            default:
                return null;
        }
    }

    /**
     * Open cargo (plus the caller's current one) filtered by send/take region ids of any level and by route;
     * searchtype 2 keeps what lies within 50 km of the driver's last location, nearest first.
     */
    private Map<String, Object> cargoList(Request req, Views v) {
        final Map<String, Object> me = req.driver;
        Map<String, Object> route = null;
        if (req.intParam("route_id", 0) != 0) {
            route = AccountApi.mine(st.routes, req.intParam("route_id", 0), Json.i(me, "id"), "路线");
        }
        Map<String, Object> active = st.activeOrder(Json.i(me, "id"));
        boolean nearby = req.param("searchtype").equals("2");
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> c : st.cargo) {
            boolean current = active != null && Json.i(active, "cargo_id") == Json.i(c, "id");
            boolean keep = (State.isOpen(c) || current)
                    && (route == null || st.onRoute(c, route))
                    && (!nearby || State.distance(me, c) < 0 || State.distance(me, c) <= 50);
            for (String side : new String[] {"send", "take"}) {
                for (String level : new String[] {"_province_id", "_city_id", "_county_id"}) {
                    keep = keep && st.cargoIn(c, side, req.intParam(side + level, 0));
                }
            }
            if (keep) {
                found.add(c);
            }
        }
        if (nearby) {
            Collections.sort(found, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> a, Map<String, Object> b) {
                    return Double.compare(State.distance(me, a), State.distance(me, b));
                }
            });
        }
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> c : found) {
            rows.add(v.cargo(c, me, "consignor"));
        }
        Map<String, Object> env = StubServer.paged(req, rows);
        env.put("around", st.around(me));
        return env;
    }

    /** A new order (status 1) on open cargo with one of the driver's validated vehicles; one active order at a time. */
    private Map<String, Object> store(Request req, Map<String, Object> me) {
        int myId = Json.i(me, "id");
        if (Json.i(me, "status") != 4) {
            throw new Refusal(913, "身份未认证！");
        }
        Map<String, Object> c = State.byId(st.cargo, req.intParam("cargo_id", -1));
        if (c == null) {
            throw new Refusal("货源不存在");
        }
        if (st.activeOrder(myId) != null) {
            throw new Refusal("您还有未完成的订单，不能再抢单");
        }
        if (!State.isOpen(c)) {
            throw new Refusal("该货源车辆已满");
        }
        Map<String, Object> vehicle = State.byId(st.vehicles, req.intParam("vehicle_id", -1));
        if (vehicle == null || Json.i(vehicle, "driver_id") != myId) {
            throw new Refusal("请选择您自己的车辆");
        }
        if (Json.i(vehicle, "status") != 4) {
            throw new Refusal("该车辆尚未通过认证");
        }
        Map<String, Object> o = Json.map("id", State.nextId(st.orders, 9001), "cargo_id", Json.i(c, "id"),
                "driver_id", myId, "vehicle_id", Json.i(vehicle, "id"), "vehicle_number", Json.s(vehicle, "number"),
                "vehicle_mobile", req.param("vehicle_mobile"), "can_weight", req.param("can_weight"), "status", 1,
                "load_suttle", "0", "unload_suttle", "0", "created", LocalDate.now().toString(), "finished", "");
        st.settle(o);
        st.orders.add(o);
        c.put("vehicle_surplus", Json.i(c, "vehicle_surplus") - 1);
        return StubServer.ok("抢单成功", null);
    }

    /** Moves the caller's order named by id to status to, when its status is one of from. */
    private Map<String, Object> move(Request req, Map<String, Object> me, int to, String refusal, int... from) {
        Map<String, Object> o = State.byId(st.orders, req.intParam("id", -1));
        if (o == null) {
            throw new Refusal("订单不存在");
        }
        if (Json.i(o, "driver_id") != Json.i(me, "id")) {
            throw new Refusal("不能操作其他司机的订单");
        }
        int status = Json.i(o, "status");
        boolean allowed = false;
        for (int f : from) {
            allowed = allowed || status == f;
        }
        if (!allowed) {
            throw new Refusal(refusal + "（当前：" + Views.ORDER_STATUS[status] + "）");
        }
        o.put("status", to);
        return o;
    }

    private boolean sharedWithMe(Map<String, Object> me, Map<String, Object> order) {
        for (Map<String, Object> s : State.where(st.shares, "to_id", Json.i(me, "id"))) {
            if (Json.i(s, "order_id") == Json.i(order, "id")) {
                return true;
            }
        }
        return false;
    }

    private int sharedCargoId(Map<String, Object> share) {
        Map<String, Object> o = State.byId(st.orders, Json.i(share, "order_id"));
        return o != null ? Json.i(o, "cargo_id") : Json.i(share, "cargo_id");
    }

    /**
     * Finished (status 8) orders between stime and etime ("YYYY-M-D", either may be empty): the caller's own,
     * or those other drivers shared with the caller. Newest first.
     */
    private List<Map<String, Object>> history(Map<String, Object> me, boolean shared, Request req) {
        LocalDate from = date(req.param("stime"));
        LocalDate to = date(req.param("etime"));
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> o : st.orders) {
            boolean whose = shared ? sharedWithMe(me, o) : Json.i(o, "driver_id") == Json.i(me, "id");
            if (!whose || Json.i(o, "status") != 8) {
                continue;
            }
            LocalDate day = LocalDate.parse(Json.s(o, "finished"));
            if ((from == null || !day.isBefore(from)) && (to == null || !day.isAfter(to))) {
                out.add(o);
            }
        }
        Collections.sort(out, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return Json.s(b, "finished").compareTo(Json.s(a, "finished"));
            }
        });
        return out;
    }

    private static LocalDate date(String s) {
        if (s.isEmpty()) {
            return null;
        }
        String[] f = s.split("-");
        try {
            return LocalDate.of(Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()), Integer.parseInt(f[2].trim()));
        } catch (RuntimeException e) {
            throw new Refusal("日期格式有误：" + s);
        }
    }

    /** Totals over the ticked kinds (isself / isshare = "y") and the URLs of their lists. */
    private Map<String, Object> historyTotal(Request req, Map<String, Object> me, Views v) {
        double weight = 0;
        double money = 0;
        int count = 0;
        for (String kind : new String[] {"self", "share"}) {
            if (req.param("is" + kind).equals("y")) {
                for (Map<String, Object> o : history(me, kind.equals("share"), req)) {
                    weight += Json.d(o, "unload_suttle");
                    money += Json.d(o, "transport_total");
                    count++;
                }
            }
        }
        String range;
        try {
            range = "&stime=" + URLEncoder.encode(req.param("stime"), "UTF-8")
                    + "&etime=" + URLEncoder.encode(req.param("etime"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return StubServer.ok("成功", Json.map("total_weight", State.num(weight), "total_vehicle", String.valueOf(count),
                "transport_total", State.num(money),
                "self_list", v.url("/order/historylist?find_type=self" + range),
                "share_list", v.url("/order/historylist?find_type=share" + range)));
    }

    /** Shares the caller's order of that id, else the cargo of that id, with one of the caller's contacts. */
    private Map<String, Object> share(Request req, Map<String, Object> me) {
        int myId = Json.i(me, "id");
        int id = req.intParam("id", -1);
        int to = req.intParam("contact_id", -1);
        boolean isContact = false;
        for (Map<String, Object> c : State.where(st.contacts, "driver_id", myId)) {
            isContact = isContact || Json.i(c, "contact_id") == to;
        }
        if (!isContact) {
            throw new Refusal("请选择您的联系人");
        }
        Map<String, Object> o = State.byId(st.orders, id);
        Map<String, Object> s = Json.map("id", State.nextId(st.shares, 1), "from_id", myId, "to_id", to);
        if (o != null && Json.i(o, "driver_id") == myId) {
            s.put("order_id", id);
        } else if (State.byId(st.cargo, id) != null) {
            s.put("cargo_id", id);
        } else {
            throw new Refusal("要分享的订单不存在");
        }
        st.shares.add(s);
        return StubServer.ok("分享成功", null);
    }
}
