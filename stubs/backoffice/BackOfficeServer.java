// Stand-in for the shop's back-office HTTP service (the ".../sm.ut/hs/" services that MainActivity
// calls), which can't be had here. A small server on the JDK's com.sun.net.httpserver, listening on
// loopback, serving only the paths that the app calls, from one data file (stubs/backoffice.json).
// It checks the Basic auth account against the data's "account". Posted documents are kept in memory and printed to its output.
// Start: mvn -q compile exec:java -Dexec.mainClass=backoffice.BackOfficeServer -Dexec.args="PORT stubs/backoffice.json"
package backoffice;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackOfficeServer {
    static final String ROOT = "/sm.ut/hs/";

    /** account "user:password", units [{name, guid}], goods {unit guid: [goods to revalue]}, barcodes [{barcode, good, goodkind, guid}],
     *  invList and deliveryCheckList [{Представление, xmlid, Комментарий}]. */
    public final JsonObject data;
    /** Posted recounts and delivery checks by their "Ид"; posted revaluations in order. */
    public final Map<String, JsonObject> invLists = new ConcurrentHashMap<>();
    public final Map<String, JsonObject> deliveryChecks = new ConcurrentHashMap<>();
    public final List<JsonObject> revaluations = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public BackOfficeServer(JsonObject data) {
        this.data = data;
    }

    public static JsonObject readData(String file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public static void main(String[] args) throws IOException {
        BackOfficeServer server = new BackOfficeServer(readData(args[1]));
        int port = server.start(Integer.parseInt(args[0]));
        System.out.println("base_path: http://127.0.0.1:" + port + ROOT);
    }

    /** Starts on the loopback address; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(ROOT, this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring(ROOT.length());
        int status = 200;
        JsonObject body = null;
        if (exchange.getRequestMethod().equals("POST")) {
            body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        JsonElement answer;
        String account = "Basic " + Base64.getEncoder().encodeToString(data.get("account").getAsString().getBytes(StandardCharsets.UTF_8));
        if (!account.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            answer = error("Error", "ErrorDes", List.of("пользователь"));
        } else synchronized (this) {
            answer = answer(call, body);
        }
        if (answer == null) {
            status = 404;
            answer = error("Error", "ErrorDes", List.of("метод " + call));
        }
        byte[] bytes = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonElement answer(String call, JsonObject body) {
        switch (call) {
            case "GET retail/getUnitsList": {
                JsonObject answer = error("Error", "ErrorDes", List.of());
                answer.add("units", data.get("units"));
                return answer;
            }
            case "POST retail/getGoodsForRevaluation": {
                String unit = body.get("guid").getAsString();
                JsonArray goods = data.getAsJsonObject("goods").getAsJsonArray(unit);
                JsonObject answer = error("Error", "ErrorDes", goods == null ? List.of("подразделение " + unit) : List.of());
                answer.add("goods", goods == null ? new JsonArray() : goods);
                return answer;
            }
            case "POST getAllBarcodesCount":
                return barcodesAfter(body.get("barcode").getAsString(), body.get("count").getAsInt());
            case "GET stock/getInvList":
                return data.get("invList");
            case "POST stock/postInvList":
                return postStock(call, body, "invList", invLists);
            case "GET stock/getDeliveryCheckList":
                return data.get("deliveryCheckList");
            case "POST stock/postDeliveryCheckList":
                return postStock(call, body, "deliveryCheckList", deliveryChecks);
            case "POST retail/postRevaluatedGoods":
                return postRevaluatedGoods(call, body);
            default:
                return null;
        }
    }

    /** The barcodes that come after the given one in barcode order, at most count of them. */
    private JsonArray barcodesAfter(String barcode, int count) {
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("barcodes")) {
            if (e.getAsJsonObject().get("barcode").getAsString().compareTo(barcode) > 0) all.add(e.getAsJsonObject());
        }
        all.sort((a, b) -> a.get("barcode").getAsString().compareTo(b.get("barcode").getAsString()));
        JsonArray page = new JsonArray();
        for (int i = 0; i < Math.min(count, all.size()); i++) page.add(all.get(i));
        return page;
    }

    /** A recount or delivery check: {"Ид", "Пересчет": document xmlid, "товары": [{"xmlid", "Количество"}]}. */
    private JsonObject postStock(String call, JsonObject body, String documents, Map<String, JsonObject> kept) {
        List<String> unknown = new ArrayList<>();
        String document = body.get("Пересчет").getAsString();
        if (!values(data.getAsJsonArray(documents), "xmlid").contains(document)) unknown.add("документ " + document);
        Set<String> goods = values(data.getAsJsonArray("barcodes"), "guid");
        for (JsonElement item : body.getAsJsonArray("товары")) {
            String guid = item.getAsJsonObject().get("xmlid").getAsString();
            if (!goods.contains(guid)) unknown.add("товар " + guid);
        }
        if (unknown.isEmpty()) {
            kept.put(body.get("Ид").getAsString(), body);
            System.out.println(call + ": " + body);
        }
        return error("Ошибка", "ТекстОшибки", unknown);
    }

    /** {"unitname", "unitguid", "goods": [{"barCode", "countScanned"}]} */
    private JsonObject postRevaluatedGoods(String call, JsonObject body) {
        List<String> unknown = new ArrayList<>();
        String unit = body.get("unitguid").getAsString();
        JsonArray unitGoods = data.getAsJsonObject("goods").getAsJsonArray(unit);
        if (unitGoods == null) unknown.add("подразделение " + unit);
        Set<String> barcodes = unitGoods == null ? new HashSet<>() : values(unitGoods, "barCode");
        for (JsonElement item : body.getAsJsonArray("goods")) {
            String barcode = item.getAsJsonObject().get("barCode").getAsString();
            if (!barcodes.contains(barcode)) unknown.add("штрихкод " + barcode);
        }
        if (unknown.isEmpty()) {
            revaluations.add(body);
            System.out.println(call + ": " + body);
        }
        return error("Error", "ErrorDes", unknown);
    }

    private static Set<String> values(JsonArray array, String field) {
        Set<String> values = new HashSet<>();
        for (JsonElement e : array) values.add(e.getAsJsonObject().get(field).getAsString());
        return values;
    }

    /** {flag: whether anything is unknown, textField: what is unknown, or ""} */
    private static JsonObject error(String flag, String textField, List<String> unknown) {
        JsonObject answer = new JsonObject();
        answer.addProperty(flag, !unknown.isEmpty());
        answer.addProperty(textField, unknown.isEmpty() ? "" : "Неизвестный " + String.join(", ", unknown));
        return answer;
    }
}
