// Stands in for the app's backend, answering the calls the app makes: the seller, product and
// sellorder services, the version check and download, merchant feedback, the photo upload and the image URLs
// it hands out. All state is in memory, seeded from orders.json and products.json in the data dir; seed images
// (/files/seed-*) are the data dir's files of that name.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    /**
     * Fields copied from a seller into the login and register replies; backgroundUrl, address,
     * location and city never appear in them.
     */
    private static final String[] ACCOUNT_KEYS = {"nickName", "gender", "headImgUrl", "tradeAccount",
            "tradeAccountName", "tradeAccountStatus"};
    /**
     * Product fields that seeding sets to empty strings when missing, and that add and edit
     * overwrite from the request, with an absent field becoming empty.
     */
    private static final String[] PRODUCT_KEYS = {"goodsName", "goodsType", "goodsSpec", "goodsPrice",
            "marketPrice", "inventoryCount", "goodsTechnic", "firstCategoryCode", "firstCategory",
            "secondCategoryCode", "secondCategory", "buyLimit", "goodsDes"};
    /**
     * Order fields that seeding sets to empty strings when missing; sortId is not among them, so
     * sellorder/list depends on every seeded order carrying one.
     */
    private static final String[] ORDER_KEYS = {"orderNum", "orderStatus", "isPayed", "orderCreateTime",
            "payTime", "sendTime", "receiveTime", "receiveName", "receivePhone", "receiveAddress", "goodsName",
            "goodsType", "goodsDes", "goodsPrice", "buyCount", "orderMessage", "payPrice", "expressCompany",
            "expressNo", "comments", "commentsReply", "contactName", "contactPhoneNum", "problem", "feedback"};

    private final File dataDir;
    /**
     * Sellers keyed by phone, created from the seed files' keys and by register; the values are
     * the live records that the service calls change.
     */
    private final Map<String, JsonObject> sellers = new HashMap<>();
    /**
     * Insertion order is kept so myShop lists seeded products first, then added ones, in the order
     * they arrived.
     */
    private final Map<String, JsonObject> products = new LinkedHashMap<>();
    private final Map<String, JsonObject> orders = new LinkedHashMap<>();
    /**
     * The latest code sent to each phone; register removes it, so each code works only once.
     */
    private final Map<String, String> codes = new HashMap<>();
    /**
     * Uploaded bytes under their generated names, served back through /files/.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<String> feedback = new ArrayList<>();
    private final Random random = new Random();
    private HttpServer server;
    /**
     * Text of the latest verification message, so tests can read the code from it through
     * lastSms().
     */
    private String lastSms;

    /**
     * Orders are seeded before products, and both add every phone they name as a seller, so those
     * sellers exist before any request; image paths stay relative until start().
     */
    public BackendServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        seed("orders.json", orders, "orderId", ORDER_KEYS);
        seed("products.json", products, "goodsId", PRODUCT_KEYS);
    }

    /** Seed files map a seller phone to its items; the seller exists from the start. */
    private void seed(String file, Map<String, JsonObject> into, String idKey, String[] keys) throws IOException {
        for (Map.Entry<String, JsonElement> e : read(file).entrySet()) {
            // computeIfAbsent keeps the first record, so a phone that appears in both files gets
            // one seller.
            sellers.computeIfAbsent(e.getKey(), BackendServer::newSeller);
            for (JsonElement item : e.getValue().getAsJsonArray()) {
                JsonObject o = item.getAsJsonObject();
                for (String k : keys) {
                    // Filling missing keys lets handlers and the app read every listed field as a
                    // string.
                    if (!o.has(k)) o.addProperty(k, "");
                }
                // phoneNum is overwritten with the owning phone, which myShop and sellorder/list
                // filter on.
                o.addProperty("phoneNum", e.getKey());
                // If two items share an id, the later one replaces the earlier.
                into.put(o.get(idKey).getAsString(), o);
            }
        }
    }

    /**
     * A blank profile: empty text fields, gender 1 and tradeAccountStatus 0; the phone is only the
     * map key.
     */
    private static JsonObject newSeller(String phone) {
        JsonObject s = new JsonObject();
        for (String k : new String[]{"nickName", "headImgUrl", "tradeAccount", "tradeAccountName",
                "backgroundUrl", "address", "lat", "lng", "city"}) {
            s.addProperty(k, "");
        }
        s.addProperty("gender", "1");
        s.addProperty("tradeAccountStatus", "0");
        return s;
    }

    /**
     * The file is read fresh on every call, so an edit to version.json counts from the next
     * request, with no restart.
     */
    private JsonObject read(String file) throws IOException {
        return JsonParser.parseString(Files.readString(new File(dataDir, file).toPath())).getAsJsonObject();
    }

    /**
     * Binds to loopback only; a port of 0 lets the system pick a free one, which getPort then
     * reports.
     */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        // seed image paths ("/files/...") become URLs of this server
        String base = "http://127.0.0.1:" + getPort();
        for (Map<String, JsonObject> m : List.of(orders, products)) {
            for (JsonObject o : m.values()) {
                for (String k : new String[]{"goodsImageUrl", "thumbnailUrls"}) {
                    // An item without the array gets a detached empty one, so nothing is added to
                    // it.
                    JsonArray a = o.has(k) ? o.getAsJsonArray(k) : new JsonArray();
                    for (int i = 0; i < a.size(); i++) {
                        String url = a.get(i).getAsString();
                        if (url.startsWith("/")) a.set(i, new JsonPrimitive(base + url));
                    }
                }
            }
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The accessors for tests share the server's lock with handle, so they never see half a
     * request's changes. seller, product and order return deep copies, or null for an unknown key,
     * so callers cannot change server state.
     */
    public synchronized String lastSms() {
        return lastSms;
    }

    public synchronized JsonObject seller(String phone) {
        return copy(sellers.get(phone));
    }

    public synchronized JsonObject product(String goodsId) {
        return copy(products.get(goodsId));
    }

    public synchronized JsonObject order(String orderId) {
        return copy(orders.get(orderId));
    }

    public synchronized List<String> feedback() {
        return new ArrayList<>(feedback);
    }

    private static JsonObject copy(JsonObject o) {
        return o == null ? null : o.deepCopy();
    }

    /**
     * Synchronized, so requests are handled one at a time and the maps need no other locking. The
     * body is read before routing, so it is consumed even on paths that ignore it.
     */
    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        try {
            if (path.startsWith("/files/")) {
                String name = path.substring(7);
                File seed = new File(dataDir, name);
                // Names starting with seed- come from the data dir when such a file exists; other
                // names come from uploads, and an unknown name reaches send as null, which gives
                // 404.
                send(ex, name.startsWith("seed-") && seed.isFile() ? Files.readAllBytes(seed.toPath()) : files.get(name),
                        "image/jpeg");
            } else if (path.equals("/tea/version/downLoadB.do")) {
                // Serves whatever file version.json names at request time; if the file is missing
                // the reply is 404.
                File apk = new File(dataDir, read("version.json").get("file_name").getAsString());
                send(ex, apk.isFile() ? Files.readAllBytes(apk.toPath()) : null, "application/vnd.android.package-archive");
            } else if (path.equals("/tea/version/checkBVersion.do")) {
                JsonObject newest = read("version.json");
                // For example, versionCode 1 against version_code 2 gives isUpdate 1, with the
                // whole version.json object as lastVersion; an equal or higher code gives 0 and no
                // lastVersion. A versionCode that is not a number throws NumberFormatException, an
                // IllegalArgumentException, so the reply is ERROR with that exception's message.
                boolean update = Integer.parseInt(str(form(body), "versionCode")) < newest.get("version_code").getAsInt();
                JsonObject res = new JsonObject();
                res.addProperty("isUpdate", update ? "1" : "0");
                if (update) res.add("lastVersion", newest);
                json(ex, res);
            } else if (path.equals("/tea/common/commitMerchSuggest.do")) {
                JsonObject req = form(body);
                String text = opt(req, "suggestContent");
                JsonObject res = new JsonObject();
                // This path answers with result codes rather than code and content: blank text
                // gets 001 and a message, anything else gets 000 and is stored with its phone for
                // feedback().
                res.addProperty("result", text.trim().isEmpty() ? "001" : "000");
                if (text.trim().isEmpty()) res.addProperty("content", "反馈内容为空");
                else feedback.add(opt(req, "phoneNum") + ": " + text);
                json(ex, res);
            } else if (path.equals("/upload/document")) {
                json(ex, upload(ex, body));
            } else if (path.startsWith("/service/teabubble/")) {
                // Service calls carry plain JSON, unlike the URL-encoded bodies of the version and
                // feedback paths.
                JsonObject req = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                JsonObject res = new JsonObject();
                res.addProperty("code", "GOOD");
                // The operation is the path after /service/teabubble/ (19 characters) joined to
                // the methods query value, so /service/teabubble/seller?methods=login becomes
                // seller/login.
                res.add("content", api(path.substring(19) + "/" + query(ex, "methods"), req));
                json(ex, res);
            } else {
                send(ex, null, null);
            }
        } catch (IllegalArgumentException | IllegalStateException | JsonParseException e) {
            JsonObject res = new JsonObject();
            res.addProperty("code", "ERROR");
            res.addProperty("content", e instanceof IllegalArgumentException ? e.getMessage() : "请求格式错误");
            json(ex, res);
        }
    }

    /**
     * Runs one service operation and returns the content of the reply, an empty string for
     * operations with no data. It throws IllegalArgumentException with a message for the user to
     * turn the reply into ERROR.
     */
    private JsonElement api(String op, JsonObject req) {
        switch (op) {
            case "seller/getVerifyCode": {
                String phone = str(req, "phoneNum");
                // Eleven digits, the first of them 1.
                if (!phone.matches("1\\d{10}")) throw new IllegalArgumentException("手机号码格式不正确");
                // %04d keeps leading zeros, so a draw of 42 becomes 0042; a new request replaces
                // the phone's earlier code.
                String code = String.format("%04d", random.nextInt(10000));
                codes.put(phone, code);
                // Nothing is sent: the text is kept in lastSms and printed.
                lastSms = "【茶泡泡】您的验证码：" + code + "，请勿告诉他人。";
                System.out.println("SMS to " + phone + " from 1069012345: " + lastSms);
                return new JsonPrimitive("");
            }
            case "seller/register": {
                String phone = str(req, "phoneNum");
                // With no code on record, equals compares against null and fails, so register
                // always needs a getVerifyCode first.
                if (!str(req, "verifyCode").equals(codes.get(phone))) throw new IllegalArgumentException("验证码错误");
                codes.remove(phone);
                // Registering a phone that already has a seller keeps its profile and returns it.
                return account(sellers.computeIfAbsent(phone, BackendServer::newSeller));
            }
            case "seller/login":
                // Only the phone is checked, with no code or password; an unknown phone gets
                // 该手机号尚未注册.
                return account(seller(req));
            case "seller/setInfo":
                // Every key listed is required, and str throws on a missing one.
                store(req, "nickName", "gender", "headImgUrl");
                return new JsonPrimitive("");
            case "seller/bindAccount":
                // Binding an account always sets tradeAccountStatus back to 0.
                store(req, "tradeAccount", "tradeAccountName").addProperty("tradeAccountStatus", "0");
                return new JsonPrimitive("");
            case "seller/setBackground":
                store(req, "backgroundUrl");
                return new JsonPrimitive("");
            case "seller/shopLocation":
                // city is optional and stored as empty when absent, unlike the three required
                // keys.
                store(req, "lng", "lat", "address").addProperty("city", opt(req, "city"));
                return new JsonPrimitive("");
            case "product/myShop": {
                String phone = str(req, "phoneNum");
                JsonObject shop = new JsonObject();
                for (String k : new String[]{"backgroundUrl", "address", "lat", "lng"}) {
                    // seller(req) gives the live record, so shop fields are read as they currently
                    // stand; the product objects go into the reply themselves.
                    shop.add(k, seller(req).get(k));
                }
                JsonArray list = new JsonArray();
                for (JsonObject p : products.values()) {
                    if (p.get("phoneNum").getAsString().equals(phone)) list.add(p);
                }
                shop.add("productList", list);
                return shop;
            }
            case "product/get":
                return find(products, req, "goodsId", "商品不存在");
            case "product/add": {
                // Checks that the seller exists before anything is created.
                seller(req);
                JsonObject p = new JsonObject();
                // Ids carry on from 101 by count: with three products seeded, the next id is 104.
                // Products are never removed here.
                String id = String.valueOf(101 + products.size());
                p.addProperty("goodsId", id);
                p.addProperty("phoneNum", str(req, "phoneNum"));
                p.addProperty("goodsStatus", "0");
                p.addProperty("orderedCount", "0");
                p.addProperty("evaluateScore", "0");
                // fill throws on missing images before put, so a refused add leaves no product
                // behind.
                products.put(id, fill(p, req));
                JsonObject res = new JsonObject();
                res.addProperty("goodsId", id);
                return res;
            }
            case "product/edit":
                // Fields missing from the request are cleared to empty, not kept, and images are
                // required again.
                fill(find(products, req, "goodsId", "商品不存在"), req);
                return new JsonPrimitive("");
            case "product/setStatus":
                find(products, req, "goodsId", "商品不存在").addProperty("goodsStatus", str(req, "goodsStatus"));
                return new JsonPrimitive("");
            case "sellorder/list": {
                String phone = str(req, "phoneNum");
                seller(req);
                String status = str(req, "orderStatus");
                // Paging runs newest first by sortId: beginId 0 starts at the top, and any other
                // value keeps only sortIds below it. For example, sortIds 5, 4, 3, 2 with beginId
                // 4 and count 2 give 3 and 2.
                long begin = Long.parseLong(str(req, "beginId"));
                int count = Integer.parseInt(str(req, "count"));
                List<JsonObject> hits = new ArrayList<>();
                for (JsonObject o : orders.values()) {
                    long sort = o.get("sortId").getAsLong();
                    // orderStatus 8 matches orders of every status.
                    if (o.get("phoneNum").getAsString().equals(phone) && (begin == 0 || sort < begin)
                            && (status.equals("8") || o.get("orderStatus").getAsString().equals(status))) {
                        hits.add(o);
                    }
                }
                hits.sort((a, b) -> Long.compare(b.get("sortId").getAsLong(), a.get("sortId").getAsLong()));
                JsonArray list = new JsonArray();
                hits.stream().limit(count).forEach(list::add);
                return list;
            }
            case "sellorder/detail":
                return find(orders, req, "orderId", "订单不存在");
            case "sellorder/deliver": {
                JsonObject o = find(orders, req, "orderId", "订单不存在");
                // All checks come before any change: only status 2 can be delivered, photos are
                // required, and express() validates company and number before it sets them.
                if (!o.get("orderStatus").getAsString().equals("2")) throw new IllegalArgumentException("订单不是待发货状态");
                if (!req.has("expressImgUrls")) throw new IllegalArgumentException("请上传快递单照片");
                express(o, req);
                o.add("expressImgUrls", req.getAsJsonArray("expressImgUrls"));
                // The time is formatted in the server's default time zone, and the order moves to
                // status 3.
                o.addProperty("sendTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                o.addProperty("orderStatus", "3");
                return new JsonPrimitive("");
            }
            case "sellorder/modifyExpress":
                // Unlike deliver, this accepts an order in any status.
                express(find(orders, req, "orderId", "订单不存在"), req);
                return new JsonPrimitive("");
            case "sellorder/reply": {
                JsonObject o = find(orders, req, "orderId", "订单不存在");
                String reply = str(req, "replyContent");
                if (reply.trim().isEmpty()) throw new IllegalArgumentException("回复内容为空");
                // A new reply replaces any earlier one.
                o.addProperty("commentsReply", reply);
                return new JsonPrimitive("");
            }
            default:
                throw new IllegalArgumentException("未知操作 " + op);
        }
    }

    /**
     * Unlike the public seller(String), this returns the live record, not a copy, so changes made
     * through it go straight into server state.
     */
    private JsonObject seller(JsonObject req) {
        JsonObject s = sellers.get(str(req, "phoneNum"));
        if (s == null) throw new IllegalArgumentException("该手机号尚未注册");
        return s;
    }

    private static JsonObject account(JsonObject seller) {
        JsonObject a = new JsonObject();
        for (String k : ACCOUNT_KEYS) a.add(k, seller.get(k));
        return a;
    }

    private JsonObject store(JsonObject req, String... keys) {
        JsonObject s = seller(req);
        for (String k : keys) s.addProperty(k, str(req, k));
        return s;
    }

    private static JsonObject find(Map<String, JsonObject> m, JsonObject req, String key, String missing) {
        JsonObject o = m.get(str(req, key));
        if (o == null) throw new IllegalArgumentException(missing);
        return o;
    }

    /**
     * thumbnailUrls serve as both the thumbnail list and the image list; the deep copy keeps the
     * two arrays separate.
     */
    private static JsonObject fill(JsonObject p, JsonObject req) {
        JsonArray urls = req.getAsJsonArray("thumbnailUrls");
        if (urls == null || urls.isEmpty()) throw new IllegalArgumentException("请上传商品图片");
        for (String k : PRODUCT_KEYS) p.addProperty(k, opt(req, k));
        p.add("thumbnailUrls", urls);
        p.add("goodsImageUrl", urls.deepCopy());
        return p;
    }

    private static void express(JsonObject o, JsonObject req) {
        String company = str(req, "expressCompany"), no = str(req, "expressNo");
        // Both values are required and must not be empty; neither is stored unless both pass.
        if (company.isEmpty() || no.isEmpty()) throw new IllegalArgumentException("请填写快递公司和单号");
        o.addProperty("expressCompany", company);
        o.addProperty("expressNo", no);
    }

    /**
     * A required value: missing or JSON null throws with the key's name, an empty string is
     * accepted, and numbers and booleans come back as their text.
     */
    private static String str(JsonObject req, String key) {
        JsonElement v = req.get(key);
        if (v == null || v.isJsonNull()) throw new IllegalArgumentException("缺少参数 " + key);
        return v.getAsString();
    }

    private static String opt(JsonObject req, String key) {
        JsonElement v = req.get(key);
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }

    /** `post` bodies: the JSON text URL-encoded as a whole. */
    private static JsonObject form(byte[] body) {
        // Decoding the bytes as ISO-8859-1 keeps each byte as one char, so URLDecoder sees the
        // escapes unchanged and rebuilds the UTF-8 text; %7B%22versionCode%22%3A%221%22%7D becomes
        // {"versionCode":"1"}, and a + becomes a space.
        return JsonParser.parseString(URLDecoder.decode(new String(body, StandardCharsets.ISO_8859_1),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * Returns the raw, still-encoded value of the first matching pair, or empty when there is
     * none; an empty methods value leaves the operation ending in a slash, which api rejects as
     * unknown.
     */
    private static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        for (String pair : q == null ? new String[0] : q.split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return "";
    }

    /** One multipart part (the app sends field img, file head.jpg); answered as {file name: URL}. */
    private JsonObject upload(HttpExchange ex, byte[] body) {
        JsonObject res = new JsonObject();
        // A missing header becomes the text "null", which has no boundary, so the reply is the
        // format error.
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        // ISO-8859-1 maps bytes to chars one to one, so indexes into text are also byte offsets
        // into body.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int boundaryAt = type.indexOf("boundary=");
        int head = text.indexOf("\r\n\r\n");
        Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(text.substring(0, Math.max(head, 0)));
        // The data runs from the blank line after the part headers up to CRLF, two dashes and the
        // boundary; headers ending at 100 and the delimiter at 1104 give data from 104 to 1104,
        // 1000 bytes.
        int end = boundaryAt < 0 || head < 0 ? -1 : text.indexOf("\r\n--" + type.substring(boundaryAt + 9), head + 4);
        if (end < 0 || !name.find()) {
            res.addProperty("success", "false");
            res.addProperty("content", "上传数据格式错误");
            return res;
        }
        // Stored under a random name ending in .jpg whatever was sent, while the reply is keyed by
        // the filename the client gave.
        String file = UUID.randomUUID() + ".jpg";
        byte[] data = new byte[end - head - 4];
        System.arraycopy(body, head + 4, data, 0, data.length);
        files.put(file, data);
        JsonObject urls = new JsonObject();
        // The URL is built from the request's Host header, so it names whatever address the client
        // used.
        urls.addProperty(name.group(1), "http://" + ex.getRequestHeaders().getFirst("Host") + "/files/" + file);
        res.addProperty("success", "true");
        res.add("content", urls);
        return res;
    }

    private static void json(HttpExchange ex, JsonObject res) throws IOException {
        send(ex, res.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
    }

    /**
     * null gives 404 with no body, an empty array gives 200 with length -1 (no body for the JDK
     * server), and anything else gives its exact Content-Length; close ends the exchange in every
     * case.
     */
    private static void send(HttpExchange ex, byte[] bytes, String type) throws IOException {
        if (bytes == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }

    public static void main(String[] args) throws IOException {
        // Arguments are the port, then an optional data dir that defaults to stubs/server; port 0
        // picks a free port, which is printed.
        BackendServer s = new BackendServer(new File(args.length > 1 ? args[1] : "stubs/server"));
        s.start(Integer.parseInt(args[0]));
        System.out.println("Backend replacement at http://127.0.0.1:" + s.getPort());
    }
}
