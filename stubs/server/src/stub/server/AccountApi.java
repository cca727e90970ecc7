/*
 * Stand-in for the app's backend (the real server cannot be had here): account, vehicle, route and misc endpoints.
 */
package stub.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Login and register, the driver's profile and real-name validation, avatar, vehicles (at most 2), routes,
 * contacts, location, reports, notice counts, banners and the boot image.
 */
final class AccountApi {

    private final State st;

    AccountApi(State st) {
        this.st = st;
    }

    /** The answer for the request's path, or null when the path is not one of these. */
    Map<String, Object> handle(Request req, Views v) {
        Map<String, Object> me = req.driver;
        int myId = me == null ? 0 : Json.i(me, "id");
        switch (req.path) {
            case "/boot":
                return StubServer.ok("成功", Json.map("image", v.url(Json.s(st.boot, "image"))));
            case "/banner": {
                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> b : st.banners) {
                    list.add(Json.map("image", v.url(Json.s(b, "image")), "url", v.url(Json.s(b, "url"))));
                }
                return StubServer.paged(req, list);
            }
            case "/login":
                return login(req, v);
            case "/register":
                return register(req, v);
            case "/user/info":
                return StubServer.ok("成功", v.user(me, req.token));
            case "/driver/show":
                return StubServer.ok("成功", v.driver(me));
            case "/driver/auth":
                return auth(req, me);
            case "/uploadavatar": {
                byte[] file = req.files.get("avatar");
                if (file == null || file.length == 0) {
                    throw new Refusal("请选择头像图片");
                }
                me.put("avatar", st.storeUpload(file));
                return StubServer.ok("头像上传成功", Json.map("avatar", v.url(Json.s(me, "avatar"))));
            }
            case "/myinfo":
                return myInfo(me, v);
            case "/notice": {
                int current = 0;
                for (Map<String, Object> o : State.where(st.orders, "driver_id", myId)) {
                    current += State.isActive(o) ? 1 : 0;
                }
                return StubServer.ok("成功", Json.map("current_order", current));
            }
            case "/location": {
                try {
                    me.put("lat", State.num(Double.parseDouble(req.param("lat"))));
                    me.put("lng", State.num(Double.parseDouble(req.param("lng"))));
                } catch (NumberFormatException e) {
                    throw new Refusal("位置坐标无效");
                }
                return StubServer.ok("位置已更新", null);
            }
            case "/contact": {
                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> c : State.where(st.contacts, "driver_id", myId)) {
                    Map<String, Object> d = State.byId(st.drivers, Json.i(c, "contact_id"));
                    list.add(Json.map("id", Json.i(d, "id"), "name", Json.s(d, "name"), "mobile", Json.s(d, "mobile"),
                            "avatar", v.url(Json.s(d, "avatar"))));
                }
                return StubServer.paged(req, list);
            }
            case "/accuse/store": {
                String type = req.param("type");
                if (!type.equals("1") && !type.equals("2")) {
                    throw new Refusal("请选择举报类型");
                }
                st.accusations.add(Json.map("id", State.nextId(st.accusations, 1), "driver_id", myId,
                        "cargo_id", req.param("cargo_id"), "type", Integer.parseInt(type), "content", req.param("content")));
                return StubServer.ok("举报成功！", null);
            }
            case "/vehicle": {
                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> x : State.where(st.vehicles, "driver_id", myId)) {
                    list.add(v.vehicle(x));
                }
                return StubServer.paged(req, list);
            }
            case "/vehicle/show":
                return StubServer.ok("成功", v.vehicle(mine(st.vehicles, req.intParam("id", -1), myId, "车辆")));
            case "/vehicle/store":
                return storeVehicle(req, myId);
            case "/vehicle/destroy":
                st.vehicles.remove(mine(st.vehicles, req.intParam("id", -1), myId, "车辆"));
                return StubServer.ok("删除成功", null);
            case "/route": {
                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> r : State.where(st.routes, "driver_id", myId)) {
                    list.add(v.route(r));
                }
                return StubServer.paged(req, list);
            }
            case "/route/store":
                return storeRoute(req, myId, v);
            case "/route/update": {
                Map<String, Object> r = mine(st.routes, req.intParam("id", -1), myId, "路线");
                String status = req.param("status");
                if (!status.equals("start") && !status.equals("stop")) {
                    throw new Refusal("无效的提醒状态");
                }
                r.put("is_notice", status.equals("start"));
                return StubServer.ok(status.equals("start") ? "已开启提醒" : "已关闭提醒", null);
            }
            case "/route/destroy":
                st.routes.remove(mine(st.routes, req.intParam("id", -1), myId, "路线"));
                return StubServer.ok("删除成功", null);
            default:
                return null;
        }
    }

    /** The record of that id, refused when it is unknown or belongs to another driver. */
    static Map<String, Object> mine(List<Map<String, Object>> list, int id, int myId, String what) {
        Map<String, Object> m = State.byId(list, id);
        if (m == null) {
            throw new Refusal(what + "不存在");
        }
        if (Json.i(m, "driver_id") != myId) {
            throw new Refusal("不能操作其他司机的" + what);
        }
        return m;
    }

    private Map<String, Object> login(Request req, Views v) {
        for (Map<String, Object> d : st.drivers) {
            if (Json.s(d, "mobile").equals(req.param("mobile")) && Json.s(d, "password").equals(req.param("password"))) {
                return StubServer.ok("登录成功", v.user(d, st.issueToken(d)));
            }
        }
        throw new Refusal("手机号或密码错误");
    }

    private Map<String, Object> register(Request req, Views v) {
        String mobile = req.param("mobile");
        if (mobile.isEmpty() || req.param("password").isEmpty()) {
            throw new Refusal("请填写手机号和密码");
        }
        for (Map<String, Object> d : st.drivers) {
            if (Json.s(d, "mobile").equals(mobile)) {
                throw new Refusal("该手机号已注册");
            }
        }
        Map<String, Object> d = Json.map("id", State.nextId(st.drivers, 1), "mobile", mobile,
                "password", req.param("password"), "name", req.param("name"), "status", 1);
        st.drivers.add(d);
        return StubServer.ok("注册成功", v.user(d, st.issueToken(d)));
    }

    /** Real-name validation: stores name, licence number and photo, and puts the driver up for review (2). */
    private Map<String, Object> auth(Request req, Map<String, Object> me) {
        int status = Json.i(me, "status");
        if (status == 2 || status == 4) {
            throw new Refusal(status == 2 ? "认证资料审核中，请耐心等待" : "您已通过实名认证");
        }
        if (req.param("realname").isEmpty() || req.param("licence").isEmpty()) {
            throw new Refusal("请填写真实姓名和驾驶证号");
        }
        me.put("realname", req.param("realname"));
        me.put("licence", req.param("licence"));
        byte[] image = req.files.get("image");
        if (image != null && image.length > 0) {
            me.put("image", st.storeUpload(image));
        }
        me.put("status", 2);
        me.put("remark", "");
        return StubServer.ok("提交成功，请等待审核", null);
    }

    /** The profile with the counts of accepted (all), completed (8) and given-up (9) orders. */
    private Map<String, Object> myInfo(Map<String, Object> me, Views v) {
        int acquire = 0;
        int complete = 0;
        int giveup = 0;
        for (Map<String, Object> o : State.where(st.orders, "driver_id", Json.i(me, "id"))) {
            acquire++;
            complete += Json.i(o, "status") == 8 ? 1 : 0;
            giveup += Json.i(o, "status") == 9 ? 1 : 0;
        }
        Map<String, Object> info = v.driver(me);
        info.put("orders", Json.map("acquire", acquire, "complete", complete, "giveup", giveup));
        return StubServer.ok("成功", info);
    }

    /** A new vehicle, up for review (2), with its two photos: image (certificate) and avatar (vehicle head). */
    private Map<String, Object> storeVehicle(Request req, int myId) {
        if (State.where(st.vehicles, "driver_id", myId).size() >= 2) {
            throw new Refusal("每位司机最多添加2辆车");
        }
        if (req.param("number").isEmpty()) {
            throw new Refusal("请填写车牌号");
        }
        byte[] image = req.files.get("image");
        byte[] avatar = req.files.get("avatar");
        if (image == null || avatar == null) {
            throw new Refusal("请上传行驶证和车头照片");
        }
        st.vehicles.add(Json.map("id", State.nextId(st.vehicles, 1), "driver_id", myId, "number", req.param("number"),
                "brand", req.param("brand"), "engine", req.param("engine"), "type", req.intParam("type", 0),
                "length", req.param("length"), "weight", req.param("weight"), "height", req.param("height"),
                "image", st.storeUpload(image), "avatar", st.storeUpload(avatar), "status", 2));
        return StubServer.ok("提交成功！", null);
    }

    /** A route between two regions of the table: a city, or a county under its city. Notices start on. */
    private Map<String, Object> storeRoute(Request req, int myId, Views v) {
        int startCity = req.intParam("start_city_id", 0);
        int startCounty = req.intParam("start_county_id", 0);
        int endCity = req.intParam("end_city_id", 0);
        int endCounty = req.intParam("end_county_id", 0);
        if (!st.regions.exists(startCity) || !st.regions.exists(endCity)
                || (startCounty != 0 && !st.regions.exists(startCounty))
                || (endCounty != 0 && !st.regions.exists(endCounty))) {
            throw new Refusal("请选择出发地和目的地");
        }
        Map<String, Object> r = Json.map("id", State.nextId(st.routes, 1), "driver_id", myId,
                "start_city_id", startCity, "start_county_id", startCounty, "end_city_id", endCity,
                "end_county_id", endCounty, "is_notice", true);
        st.routes.add(r);
        return StubServer.ok("路线添加成功", v.route(r));
    }
}
