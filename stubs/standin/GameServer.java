/*
 * Each request is counted in inFlight and dispatched by path: unknown paths get 404 and a thrown
 * exception gets 500. Form bodies are parsed into a map that is appended to requests and logged
 * with the keys of SHOWN. The check body and the replies of check, token and user-info pass
 * through AppConfig.xorBytes, while pay replies are plain mtpara text. Accounts and orders are
 * numbered per server instance in synchronized methods: the first new user gets account 10001, and
 * the first order gets 900001 with its fee at the price times 100, rounded (6 gives 600). tokenFor
 * is shared with the User stub, so its sign-in tokens pass checkToken. isQuiet lets a driver wait
 * until inFlight is 0 and lastActivity is older than the given time.
 */
package standin;

import com.brivador.AppConfig;
import com.brivador.FileUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the game's server, on 127.0.0.1 at a free port, for runs and tests: the hot-update
 * check and its files (from a folder that the run names), the QuickSDK token check, the user info,
 * and the one endpoint for reports, orders and order queries. Every answer is computed from the
 * request; replies of the check, token and user-info calls are encoded as the app decodes them.
 */
public class GameServer {

    private static final List<String> SHOWN = Arrays.asList("wcmd", "tag", "content", "cmdType", "orderid",
            "payType", "reason", "3rd_userid", "3rd_uid", "3rd_bindInfo", "appv", "binv");

    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> accounts = new HashMap<>();
    private final Set<String> bound = new HashSet<>();
    private final Map<String, String> orders = new HashMap<>();
    private final AtomicInteger inFlight = new AtomicInteger();
    private volatile long lastActivity = System.currentTimeMillis();
    private final File updateDir;
    private final HttpServer server;

    public GameServer(File updateDir) throws IOException {
        this.updateDir = updateDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** True when no request is under way and none came in for the given time. */
    public boolean isQuiet(long millis) {
        return inFlight.get() == 0 && System.currentTimeMillis() - lastActivity > millis;
    }

    public static String tokenFor(String uid) {
        return FileUtils.bytesMd5(("standin-token:" + uid).getBytes(StandardCharsets.UTF_8)).substring(0, 16);
    }

    private void handle(HttpExchange exchange) throws IOException {
        inFlight.incrementAndGet();
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            byte[] reply;
            if (path.startsWith("/upd/") || path.startsWith("/updb/")) {
                System.out.println("SERVER <- " + path);
                reply = updateFile(path.substring(path.indexOf('/', 1) + 1));
            } else if (path.equals("/m/f/chk.jsp")) {
                reply = AppConfig.xorBytes(check(received(path, new String(AppConfig.xorBytes(body), StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/g/sdkv2/qkuser.jsp")) {
                reply = AppConfig.xorBytes(checkToken(received(path, new String(body, StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/g/sg/csg.jsp")) {
                reply = AppConfig.xorBytes(userInfo(received(path, new String(body, StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/g/sg/pt.jsp")) {
                reply = payOrReport(received(path, new String(body, StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8);
            } else {
                reply = null;
            }
            exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
            if (reply != null) {
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(reply);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
            lastActivity = System.currentTimeMillis();
            inFlight.decrementAndGet();
        }
    }

    private Map<String, String> received(String path, String form) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("path", path);
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        requests.add(params);
        Map<String, String> shown = new LinkedHashMap<>();
        for (String key : SHOWN) {
            if (params.containsKey(key)) {
                shown.put(key, params.get(key));
            }
        }
        System.out.println("SERVER <- " + path + " " + shown);
        return params;
    }

    /** Offers the folder's files, at a main and a backup url, when its res/res_ver is newer than the app's. */
    private String check(Map<String, String> params) throws Exception {
        long resv = updateDir == null ? 0 : version("res_ver");
        if (resv <= AppConfig.parseLong(params.get("appv"))) {
            return "{}";
        }
        return new JSONObject().put("update_by_manifest", new JSONObject()
                .put("binv", String.valueOf(version("bin_ver")))
                .put("resv", String.valueOf(resv))
                .put("url", baseUrl() + "/upd/")
                .put("urlb", baseUrl() + "/updb/")).toString();
    }

    private long version(String name) throws IOException {
        File file = new File(updateDir, "res/" + name);
        return file.isFile() ? AppConfig.parseLong(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim()) : 0;
    }

    /** A file of the folder; list.dat is the folder's own when it has one, else made from its files. */
    private byte[] updateFile(String name) throws Exception {
        File file = new File(updateDir, name);
        if (!file.getCanonicalPath().startsWith(updateDir.getCanonicalPath() + File.separator)) {
            return null;
        }
        if (file.isFile()) {
            return Files.readAllBytes(file.toPath());
        }
        if (!name.equals("list.dat")) {
            return null;
        }
        JSONArray detail = new JSONArray();
        listFiles(updateDir, "", detail);
        return new JSONObject().put("detail", detail).toString().getBytes(StandardCharsets.UTF_8);
    }

    private void listFiles(File dir, String subDir, JSONArray detail) throws IOException {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                listFiles(file, subDir.isEmpty() ? file.getName() : subDir + "/" + file.getName(), detail);
            } else {
                byte[] data = Files.readAllBytes(file.toPath());
                detail.put("file," + file.getName() + "," + subDir + "," + FileUtils.bytesMd5(data) + "," + data.length);
            }
        }
    }

    private String checkToken(Map<String, String> params) throws Exception {
        String uid = params.get("3rd_userid");
        if (uid == null || !tokenFor(uid).equals(params.get("3rd_token"))) {
            return new JSONObject().put("code", "1").put("data", "TOKEN_INVALID").toString();
        }
        return new JSONObject().put("code", "0").put("id", "qk" + uid).toString();
    }

    /**
     * A QuickSDK user seen for the first time gets a game account to create; later, its account.
     * A bind (with 3rd_bindInfo) succeeds once for each user and is refused after that (gec).
     */
    private synchronized String userInfo(Map<String, String> params) throws Exception {
        String uid = params.get("3rd_uid");
        if (params.containsKey("3rd_bindInfo")) {
            return new JSONObject().put("gec", bound.add(uid) ? "" : "E_BOUND").toString();
        }
        String account = accounts.get(uid);
        if (account == null) {
            accounts.put(uid, String.valueOf(10001 + accounts.size()));
            return new JSONObject().put("usage", "create").put("cpid", "quick").put("cpuid", uid).toString();
        }
        return new JSONObject().put("u", account).put("p", tokenFor(account)).put("nickname", "player" + account).toString();
    }

    /** cmdType 205 makes an order routed to QuickSDK, 206 queries one; anything else is a report. */
    private synchronized String payOrReport(Map<String, String> params) {
        String cmdType = String.valueOf(params.get("cmdType"));
        if (cmdType.equals("205")) {
            String orderId = String.valueOf(900001 + orders.size());
            String fee;
            try {
                fee = String.valueOf(Math.round(Double.parseDouble(params.get("reason")) * 100));
            } catch (RuntimeException e) {
                return "error: the price is not a number";
            }
            orders.put(orderId, fee);
            return "mtpara:route=\"ref_quick\"&orderid=\"" + orderId + "\"&fee=\"" + fee
                    + "\"&queryFlag=\"1\"&queryTimes=\"3\"&queryTimeout=\"30\"&";
        }
        if (cmdType.equals("206")) {
            return "mtpara:query_rslt=[" + (orders.containsKey(params.get("orderid")) ? "success" : "not_found") + "]";
        }
        return "ok";
    }
}
