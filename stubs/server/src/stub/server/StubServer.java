/*
 * Stand-in for the app's backend (the real server cannot be had here): the HTTP server the app talks to.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

/**
 * The replacement for the app's backend on a loopback port: every answer is the envelope
 * {"code","desc","data"} (lists add page, pagenum and total), computed from the in-memory {@link State}.
 * Run alone with {@code java stub.server.StubServer port [seed.json] [regions.txt]}, or start it in-process.
 */
public final class StubServer {

    private final HttpServer server;
    private final State state;
    private final AccountApi accountApi;
    private final OrderApi orderApi;

    private StubServer(int port, Path seedFile, Path regionsFile) throws IOException {
        state = new State(seedFile, new Regions(regionsFile));
        accountApi = new AccountApi(state);
        orderApi = new OrderApi(state);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    serve(ex);
                } finally {
                    ex.close();
                }
            }
        });
        server.start();
    }

    public static StubServer start(int port, Path seedFile, Path regionsFile) throws IOException {
        return new StubServer(port, seedFile, regionsFile);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/server/seed.json");
        Path regions = Paths.get(args.length > 2 ? args[2] : "src/main/res/raw/regions.txt");
        StubServer s = start(port, seed, regions);
        System.out.println("Stub server on http://127.0.0.1:" + s.getPort());
    }

    private void serve(HttpExchange ex) throws IOException {
        Request req = new Request(ex, getPort());
        if (req.path.startsWith("/files/")) {
            byte[] bytes;
            synchronized (state) {
                bytes = state.file(req.path.substring(7));
            }
            if (bytes == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", req.path.endsWith(".png") ? "image/png" : "image/jpeg");
            send(ex, bytes);
            return;
        }
        Map<String, Object> answer;
        try {
            synchronized (state) {
                answer = answer(req);
            }
        } catch (Refusal r) {
            answer = Json.map("code", r.code, "desc", r.getMessage(), "data", null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer = Json.map("code", 1, "desc", "请求有误：" + e, "data", null);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, Json.write(answer).getBytes(StandardCharsets.UTF_8));
    }

    private Map<String, Object> answer(Request req) {
        boolean open = req.path.equals("/boot") || req.path.equals("/banner") || req.path.equals("/login")
                || req.path.equals("/register");
        if (!open) {
            req.driver = state.driverByToken(req.token);
            if (req.driver == null) {
                throw new Refusal(901, "请先登录");
            }
        }
        Views views = new Views(state, req.base);
        Map<String, Object> answer = accountApi.handle(req, views);
        if (answer == null) {
            answer = orderApi.handle(req, views);
        }
        if (answer == null) {
            throw new Refusal("没有这个接口：" + req.path);
        }
        return answer;
    }

    private static void send(HttpExchange ex, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(200, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** A success envelope. */
    static Map<String, Object> ok(String desc, Object data) {
        return Json.map("code", 0, "desc", desc, "data", data);
    }

    /** A success envelope with one page of the list (params page from 1, pagenum default 10) and its paging. */
    static Map<String, Object> paged(Request req, List<?> all) {
        int page = Math.max(1, req.intParam("page", 1));
        int pagenum = req.intParam("pagenum", 10);
        if (pagenum <= 0) {
            pagenum = 10;
        }
        int from = Math.min(all.size(), (page - 1) * pagenum);
        Map<String, Object> env = ok("成功", all.subList(from, Math.min(all.size(), from + pagenum)));
        env.put("page", page);
        env.put("pagenum", pagenum);
        env.put("total", all.size());
        return env;
    }
}
