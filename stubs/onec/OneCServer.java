/*
 * Stand-in for a 1C base's web publication, which cannot be had here: the standard OData interface
 * under E/odata/standard.odata/ and the HTTP service E/hs/inventory/ that the app calls, for an
 * endpoint E = http://127.0.0.1:<port>/<base>. It serves the data of a seed file (stubs/onec/seed.json)
 * held in memory: Basic authentication against the seed's users, $filter, $orderby, $select,
 * $top and $skip evaluated on the rows, documents limited to the user's allowed warehouses, and
 * the ETag of a document equal to its DataVersion. A seed date written "@N" means N days from
 * today. Start it with: mvn -q test-compile exec:java -Dexec.args="8765"
 */
package onec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OneCServer {
    static final String DOC = "Document_ИнвентаризацияЗапасов";
    private static final Pattern ENTITY = Pattern.compile("([^(]+)\\(guid'([0-9a-fA-F-]{36})'\\)");

    final JSONObject seed;
    final JSONObject collections;
    private final HttpServer server;
    private final String base;

    public OneCServer(Path seedFile, int port) throws Exception {
        seed = new JSONObject(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8));
        collections = seed.getJSONObject("collections");
        base = "/" + seed.getString("base") + "/";
        for (Iterator<String> names = collections.keys(); names.hasNext(); ) datesFromToday(collections.getJSONArray(names.next()));
        datesFromToday(seed.optJSONArray("movements"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(base, this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        OneCServer server = new OneCServer(Paths.get(args.length > 1 ? args[1] : "stubs/onec/seed.json"),
                args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("1C stand-in: " + server.endpoint());
        JSONArray users = server.seed.getJSONArray("users");
        for (int i = 0; i < users.length(); i++)
            System.out.println("  " + users.getJSONObject(i).getString("login") + " / " + users.getJSONObject(i).getString("password"));
    }

    public String endpoint() { return "http://127.0.0.1:" + server.getAddress().getPort() + base.substring(0, base.length() - 1); }

    public void stop() { server.stop(0); }

    private static void datesFromToday(JSONArray rows) throws Exception {
        for (int i = 0; rows != null && i < rows.length(); i++) {
            String date = rows.getJSONObject(i).optString("Date");
            if (date.startsWith("@"))
                rows.getJSONObject(i).put("Date", LocalDate.now().plusDays(Integer.parseInt(date.substring(1))) + "T10:00:00");
        }
    }

    /** An answer with its status; thrown to end a request early. */
    static final class Answer extends Exception {
        final int code; final JSONObject body; final String etag;

        Answer(int code, JSONObject body, String etag) { super(null, null, false, false); this.code = code; this.body = body; this.etag = etag; }
    }

    static Answer error(int code, String message) throws Exception {
        return new Answer(code, new JSONObject().put("odata.error", new JSONObject().put("code", String.valueOf(code))
                .put("message", new JSONObject().put("lang", "ru").put("value", message))), null);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            JSONObject user = user(exchange.getRequestHeaders().getFirst("Authorization"));
            String path = exchange.getRequestURI().getPath().substring(base.length());
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.startsWith("odata/standard.odata/"))
                answer = odata(user, exchange.getRequestMethod(), path.substring("odata/standard.odata/".length()), query,
                        body, exchange.getRequestHeaders().getFirst("If-Match"));
            else if (path.startsWith("hs/inventory/") && exchange.getRequestMethod().equals("GET"))
                answer = service(user, path.substring("hs/inventory/".length()), query);
            else throw error(404, "Не найден ресурс " + path);
        } catch (Answer thrown) {
            answer = thrown;
        } catch (Exception failure) {
            try { answer = error(500, String.valueOf(failure)); } catch (Exception impossible) { throw new IOException(impossible); }
        }
        byte[] bytes = answer.body == null ? new byte[0] : answer.body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (answer.etag != null) exchange.getResponseHeaders().set("ETag", answer.etag);
        exchange.sendResponseHeaders(answer.code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }

    private JSONObject user(String authorization) throws Exception {
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            JSONArray users = seed.getJSONArray("users");
            for (int i = 0; i < users.length() && pair.length == 2; i++) {
                JSONObject user = users.getJSONObject(i);
                if (user.getString("login").equalsIgnoreCase(pair[0]) && user.getString("password").equals(pair[1])) {
                    if (!user.optBoolean("odata", true)) throw error(403, "Нет права на использование стандартного интерфейса OData");
                    return user;
                }
            }
        }
        throw error(401, "Идентификация пользователя не выполнена");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw != null) for (String part : raw.split("&")) {
            String[] pair = part.split("=", 2);
            result.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        return result;
    }

    static boolean allowed(JSONObject user, String warehouse) {
        JSONArray warehouses = user.optJSONArray("warehouses");
        for (int i = 0; i < warehouses.length(); i++) if (warehouses.optString(i).equals(warehouse)) return true;
        return false;
    }

    /** Only documents carry an access restriction, by their warehouse. */
    static boolean readable(JSONObject user, String collection, JSONObject row) {
        return !collection.equals(DOC) || allowed(user, row.optString("СтруктурнаяЕдиница_Key"));
    }

    JSONArray collection(String name) throws Exception {
        if (!collections.has(name)) throw error(404, "Не найден объект " + name);
        return collections.getJSONArray(name);
    }

    /** The row with that Ref_Key; 404 when there is none, 403 when the user may not read it. */
    JSONObject entity(JSONObject user, String collection, String key) throws Exception {
        JSONArray rows = collection(collection);
        for (int i = 0; i < rows.length(); i++)
            if (rows.getJSONObject(i).optString("Ref_Key").equalsIgnoreCase(key)) {
                if (!readable(user, collection, rows.getJSONObject(i))) throw error(403, "Нарушение прав доступа");
                return rows.getJSONObject(i);
            }
        throw error(404, "Не найден объект " + collection + " " + key);
    }

    private Answer odata(JSONObject user, String method, String resource, Map<String, String> query, String body, String ifMatch) throws Exception {
        Matcher entity = ENTITY.matcher(resource);
        if (method.equals("GET") && resource.isEmpty()) {
            JSONArray value = new JSONArray();
            for (Iterator<String> names = collections.keys(); names.hasNext(); ) { String name = names.next(); value.put(new JSONObject().put("name", name).put("url", name)); }
            return new Answer(200, new JSONObject().put("value", value), null);
        }
        if (method.equals("GET") && entity.matches()) {
            JSONObject row = entity(user, entity.group(1), entity.group(2));
            return new Answer(200, select(row, query.get("$select")), row.optString("DataVersion", null));
        }
        // A request for $metadata reaches this line and gets a 404 as an unknown collection,
        // whereas 1C's standard interface serves the schema at that address.
        if (method.equals("GET")) return new Answer(200, new JSONObject().put("value", list(user, resource, query)), null);
        // Only inventory documents can be created or patched in this stub; 1C's standard interface
        // also takes POST and PATCH on other collections, and DELETE, which here all end in a 405.
        if (method.equals("POST") && resource.equals(DOC)) return Writes.create(this, user, new JSONObject(body));
        if (method.equals("PATCH") && entity.matches() && entity.group(1).equals(DOC))
            return Writes.patch(this, user, entity(user, DOC, entity.group(2)), new JSONObject(body), ifMatch);
        throw error(405, "Метод " + method + " не поддерживается для " + resource);
    }

    /**
     * Query options other than $filter, $orderby, $skip, $top, $select and allowedOnly, such as
     * $expand or $inlinecount, are ignored here without an error, while 1C's standard interface
     * honours them.
     */
    private JSONArray list(JSONObject user, String name, Map<String, String> query) throws Exception {
        JSONArray rows = collection(name);
        Filter filter = query.containsKey("$filter") ? new Filter(query.get("$filter")) : null;
        List<JSONObject> matched = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (filter != null && !filter.test(row)) continue;
            // Without allowedOnly, 1C refuses the whole query when a row is out of the user's reach.
            if (!readable(user, name, row)) {
                if ("true".equals(query.get("allowedOnly"))) continue;
                throw error(403, "Нарушение прав доступа");
            }
            matched.add(row);
        }
        if (query.containsKey("$orderby")) matched.sort(order(query.get("$orderby")));
        int skip = Integer.parseInt(query.getOrDefault("$skip", "0")), top = Integer.parseInt(query.getOrDefault("$top", String.valueOf(Integer.MAX_VALUE)));
        JSONArray result = new JSONArray();
        for (int i = skip; i < matched.size() && i - skip < top; i++) result.put(select(matched.get(i), query.get("$select")));
        return result;
    }

    private static Comparator<JSONObject> order(String orderby) {
        Comparator<JSONObject> result = (left, right) -> 0;
        for (String term : orderby.split(",")) {
            String[] parts = term.trim().split("\\s+");
            Comparator<JSONObject> key = (left, right) -> Filter.compare(left.opt(parts[0]), right.opt(parts[0]));
            result = result.thenComparing(parts.length > 1 && parts[1].equalsIgnoreCase("desc") ? key.reversed() : key);
        }
        return result;
    }

    /** A copy, with only the selected fields when $select is given. */
    static JSONObject select(JSONObject row, String fields) throws Exception {
        if (fields == null) return new JSONObject(row.toString());
        JSONObject result = new JSONObject();
        for (String field : fields.split(",")) if (row.has(field.trim())) result.put(field.trim(), row.get(field.trim()));
        return result;
    }

    private Answer service(JSONObject user, String resource, Map<String, String> query) throws Exception {
        JSONObject result = new JSONObject().put("schema", 1).put("login", user.getString("login"));
        if (resource.equals("warehouses")) {
            JSONArray rows = collection("Catalog_СтруктурныеЕдиницы"), warehouses = new JSONArray();
            for (int i = 0; i < rows.length(); i++)
                if (allowed(user, rows.getJSONObject(i).getString("Ref_Key")))
                    warehouses.put(select(rows.getJSONObject(i), "Ref_Key,Description,ТипСтруктурнойЕдиницы,DeletionMark,IsFolder"));
            return new Answer(200, result.put("warehouses", warehouses), null);
        }
        if (resource.equals("stock")) return Writes.stock(this, user, query.getOrDefault("document", ""), result);
        throw error(404, "Не найден метод сервиса " + resource);
    }
}
