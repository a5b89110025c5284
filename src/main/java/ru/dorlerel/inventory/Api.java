/*
 * Wraps the inventory server's OData interface and its companion HTTP service: it builds both base
 * URLs from one endpoint, sends JSON requests with Basic authentication and turns HTTP failures
 * into readable messages. Reads go through get and list, and list pages until the server returns
 * an empty page. Document names and product base units are cached per instance in maps shared by
 * the lookup methods. Writes (create, save, fillStock) first re-check warehouse access or the
 * document's version on the server, and save sends the last seen ETag or DataVersion as If-Match
 * so that concurrent edits fail instead of being overwritten.
 */
package ru.dorlerel.inventory;

import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class Api {
    static final String DOC = "Document_ИнвентаризацияЗапасов";
    /**
     * Treated like an empty reference: name shows a dash for it, warehouses drops it, and
     * warmNames never queries it.
     */
    static final String ZERO = "00000000-0000-0000-0000-000000000000";
    /**
     * Description cache keyed by collection name concatenated with the GUID, filled by warmNames
     * in batches and by name one item at a time.
     */
    private final Map<String, String> names = new HashMap<>();
    /**
     * Base-unit fields per product GUID, built once by inventoryProduct so repeated weighted scans
     * of one product skip the catalog request.
     */
    private final Map<String, JSONObject> baseUnits = new HashMap<>();
    private final String auth, root, serviceRoot, login;
    /**
     * Set once verifyAccess has read the service document, and passed to AccessMessages.denied so
     * later 401/403 errors can be worded differently.
     */
    private boolean serviceAccepted;

    /**
     * The endpoint is validated as a plain http(s) URL before anything is derived from it, so
     * credentials or query strings in the address are rejected instead of being folded into
     * request paths.
     */
    Api(String endpoint, String login, String password) throws Exception {
        this.login = login.trim();
        URI parsed = new URI(endpoint.trim());
        if (!("https".equalsIgnoreCase(parsed.getScheme()) || "http".equalsIgnoreCase(parsed.getScheme())) ||
                parsed.getHost() == null || parsed.getUserInfo() != null || parsed.getQuery() != null
                || parsed.getFragment() != null)
            throw new Exception("Укажите HTTP- или HTTPS-адрес публикации 1С без параметров и пароля.");
        // Trailing slashes are removed first and then an optional language segment, so an endpoint
        // ending in /base/en/ becomes /base and the OData root becomes
        // /base/odata/standard.odata/; an endpoint already ending in the OData path keeps it for
        // root and has it stripped for the service root.
        String base = endpoint.trim().replaceAll("/+$", "").replaceFirst("(?i)/(ru|en)(_[a-z]{2})?$", "");
        root = base.endsWith("/odata/standard.odata") ? base + "/" : base + "/odata/standard.odata/";
        String service = base.endsWith("/odata/standard.odata")
                ? base.substring(0, base.length() - "/odata/standard.odata".length()) : base;
        serviceRoot = service + "/hs/inventory/";
        auth = "Basic " + Base64.encodeToString((this.login + ":" + password).getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP);
    }

    /**
     * Doubles apostrophes for OData string literals, so 12'3 becomes '12''3'.
     */
    static String quote(String value) { return "'" + value.replace("'", "''") + "'"; }
    /**
     * UUID.fromString throws on a malformed key before it reaches a URL, and its toString writes
     * the canonical lowercase form.
     */
    static String entity(String collection, String guid) { return collection + "(guid'" + UUID.fromString(guid) + "')"; }

    private JSONObject request(String method, String suffix, JSONObject body, String version) throws Exception {
        return requestAt(root, method, suffix, body, version);
    }

    private JSONObject requestAt(String requestRoot, String method, String suffix, JSONObject body, String version) throws Exception {
        // Space, double quote and hash are escaped by hand because URI parsing would reject the
        // first two and read a hash as a fragment; toASCIIString then percent-encodes the Cyrillic
        // entity names.
        String spec = (requestRoot + suffix).replace(" ", "%20").replace("\"", "%22").replace("#", "%23");
        HttpURLConnection connection = (HttpURLConnection) new URL(new URI(spec).toASCIIString()).openConnection();
        // Redirects are not followed, so a 3xx answer reaches the explicit error below.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", auth);
        connection.setRequestProperty("Accept", "application/json");
        if (version != null) connection.setRequestProperty("If-Match", version);
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // The specific 404 checks come before the body is read, so a missing HTTP service, SKU
            // register or document collection each gets its own message instead of the generic
            // error.
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_FOUND && requestRoot.equals(serviceRoot))
                throw new Exception("Для разрешённых складов и заполнения остатков установите и опубликуйте " +
                        "HTTP-сервис «ИнвентаризацияМобильная» из папки server-1c. Общий список складов " +
                        "вместо проверки групп доступа не используется.");
            if (code == HttpURLConnection.HTTP_NOT_FOUND &&
                    suffix.startsWith("InformationRegister_КодыТоваровSKU"))
                throw new Exception("Базовый штрихкод весового товара не найден. " +
                        "Для поиска по SKU включите регистр «КодыТоваровSKU» в состав OData и проверьте права пользователя на его чтение.");
            if (code == HttpURLConnection.HTTP_NOT_FOUND &&
                    suffix.startsWith(DOC))
                throw new Exception("Документ ИнвентаризацияЗапасов недоступен через OData. В 1С включите его " +
                        "в состав стандартного интерфейса OData и проверьте права пользователя и адрес базы.");
            // 412 is the answer to a failed If-Match, which only save's PATCH sends.
            if (code == HttpURLConnection.HTTP_PRECON_FAILED)
                throw new Exception("Документ изменён другим пользователем. Откройте его заново и повторите ввод.");
            if (code >= 300 && code < 400)
                throw new Exception("Сервер перенаправляет запрос. Укажите конечный HTTP- или HTTPS-адрес публикации.");
            InputStream stream = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = "";
            if (stream != null) try (InputStream input = stream; ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] part = new byte[8192];
                for (int read; (read = input.read(part)) != -1; ) buffer.write(part, 0, read);
                text = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            }
            // The message is taken from the OData error object, whose message is either an object
            // holding value or a plain value, and otherwise from an error field; if neither
            // parses, the generic text is used.
            if (code >= 400) {
                String message = "";
                try {
                    Object value = new JSONObject(text).getJSONObject("odata.error").opt("message");
                    message = value instanceof JSONObject ? ((JSONObject)value).optString("value") : String.valueOf(value);
                } catch (Exception ignored) {}
                if (message.isEmpty()) try { message = new JSONObject(text).optString("error"); }
                catch (Exception ignored) {}
                if (code == 401 || code == 403)
                    throw new Exception(AccessMessages.denied(code, serviceAccepted, message));
                throw new Exception("Ошибка 1С HTTP " + code + (message.isEmpty()
                        ? ". Проверьте публикацию OData и права." : ": " + message));
            }
            // An empty body, such as a response without content, becomes an empty object so
            // callers can use opt methods without a null check.
            if (text.trim().isEmpty()) return new JSONObject();
            JSONObject result = new JSONObject(text);
            String etag = connection.getHeaderField("ETag");
            // The ETag is kept inside the result as _etag so that save can later send it back as
            // If-Match.
            if (etag != null) result.put("_etag", etag);
            return result;
        } finally {
            connection.disconnect();
        }
    }

    JSONObject get(String suffix) throws Exception {
        // Appends $format=json with ? or &, so Catalog_X?$filter=a becomes
        // Catalog_X?$filter=a&$format=json.
        return request("GET", suffix + (suffix.contains("?") ? "&" : "?") + "$format=json", null, null);
    }

    /**
     * The service document must contain a value array before serviceAccepted is set; the second
     * request, with $top=0, then checks read rights on the inventory document collection without
     * loading any rows.
     */
    void verifyAccess() throws Exception {
        if (get("").optJSONArray("value") == null)
            throw new Exception("Сервер не вернул список объектов OData. Проверьте адрес публикации 1С.");
        serviceAccepted = true;
        get(DOC + "?allowedOnly=true&$top=0");
    }

    /**
     * Pages of 200 are requested with $skip advanced by the rows actually received, and the loop
     * stops only at an empty page, so 450 rows take four requests: skip 0, 200, 400 and 450.
     */
    JSONArray list(String path, String query) throws Exception {
        JSONArray result = new JSONArray(); int skip = 0;
        while (true) {
            JSONArray rows = get(path + "?allowedOnly=true&" + query + "&$top=200&$skip=" + skip).getJSONArray("value");
            for (int i = 0; i < rows.length(); i++) result.put(rows.get(i));
            if (rows.length() == 0) break;
            skip += rows.length();
        }
        return result;
    }

    /**
     * from and to are date-only strings; from is inclusive and to is exclusive, and ordering by
     * Ref_Key after Date keeps paging stable among documents with the same date.
     */
    JSONArray documents(String from, String to) throws Exception {
        String filter = "DeletionMark eq false and Date ge datetime'" + from + "T00:00:00' " +
                "and Date lt datetime'" + to + "T00:00:00'";
        return list(DOC, "$filter=" + enc(filter) + "&$orderby=Date%20desc,Ref_Key&" +
                "$select=Ref_Key,Number,Date,Posted,DeletionMark,СтруктурнаяЕдиница_Key");
    }

    /**
     * Folders are removed on the client after all pages are loaded, so the result can hold fewer
     * rows than the server returned.
     */
    JSONArray selectableCatalog(String collection) throws Exception {
        JSONArray rows = list(collection, "$filter=DeletionMark%20eq%20false&$orderby=Description,Ref_Key");
        JSONArray selectable = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (!row.optBoolean("IsFolder")) selectable.put(row);
        }
        return selectable;
    }

    static boolean inventoryWarehouse(JSONObject row) {
        String type = row.optString("ТипСтруктурнойЕдиницы");
        return !row.optBoolean("DeletionMark") && !row.optBoolean("IsFolder") &&
                (type.equals("Склад") || type.equals("Розница"));
    }

    /**
     * The list comes from the HTTP service, so it reflects the user's access groups; the login
     * echo and schema 1 are checked before any row is used.
     */
    JSONArray warehouses() throws Exception {
        JSONObject response = requestAt(serviceRoot, "GET", "warehouses", null, null);
        checkServiceLogin(response);
        if (response.optInt("schema") != 1)
            throw new Exception("Несовместимая версия сервиса разрешённых складов.");
        JSONArray rows = response.getJSONArray("warehouses");
        JSONArray result = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String key = row.getString("Ref_Key");
            // A malformed Ref_Key throws here and aborts the whole list rather than being skipped.
            UUID.fromString(key);
            if (!inventoryWarehouse(row) || key.equals(ZERO)) continue;
            // Duplicates keep their first position, so the server's order is preserved.
            if (seen.add(key)) result.put(row);
        }
        return result;
    }

    /**
     * The list is fetched fresh on every call, so access removed since the screen was loaded is
     * caught before a document is created.
     */
    private void checkWarehouse(String key) throws Exception {
        UUID.fromString(key); JSONArray rows = warehouses();
        for (int i = 0; i < rows.length(); i++)
            if (key.equals(rows.getJSONObject(i).optString("Ref_Key"))) return;
        throw new Exception("Выбранный склад недоступен текущему пользователю. Обновите список разрешённых складов.");
    }

    JSONObject fillStock(JSONObject head) throws Exception {
        InventoryRules.writable(head.optBoolean("Posted"), head.optBoolean("DeletionMark"),
                head.optString("DataVersion"), head.optString("DataVersion"));
        String documentKey = head.getString("Ref_Key");
        UUID.fromString(documentKey);
        // The service computes stock for the document's own warehouse, organization and date;
        // these are compared with the loaded head so rows computed for changed settings are never
        // merged. The date is compared on its first ten characters, which is why shorter Date
        // values are rejected.
        JSONObject stock = requestAt(serviceRoot, "GET", "stock?document=" + documentKey, null, null);
        checkServiceLogin(stock);
        if (stock.optInt("schema") != 1 || !documentKey.equals(stock.optString("document")) ||
                !head.optString("СтруктурнаяЕдиница_Key").equals(stock.optString("warehouse")) ||
                !head.optString("Организация_Key").equals(stock.optString("organization")) ||
                head.optString("Date").length() < 10 ||
                !head.optString("Date").substring(0, 10).equals(stock.optString("date")))
            throw new Exception("Склад, организация или дата документа изменились. Обновите документ перед заполнением.");
        JSONArray merged = StockRows.merge(head.getJSONArray("Запасы"), stock.getJSONArray("rows"));
        // save runs its own server-side version check before the PATCH.
        return save(head, merged);
    }

    /**
     * The service reports the login it ran under; a mismatch means the publication is not acting
     * as the user who entered the credentials, so its warehouse list cannot be relied on.
     */
    private void checkServiceLogin(JSONObject response) throws Exception {
        if (!login.equalsIgnoreCase(response.optString("login")))
            throw new Exception("Публикация 1С выполняет запрос не под указанным логином. " +
                    "Проверьте фиксированного пользователя/анонимную аутентификацию веб-публикации. " +
                    "Разрешённые склады не загружены.");
    }

    static String enc(String text) { return Uri.encode(text); }

    /**
     * Only unknown, non-empty, non-zero GUIDs are queried; the LinkedHashSet removes repeats while
     * keeping order, and each GUID is validated before it is put into a filter string.
     */
    void warmNames(String collection, Collection<String> identifiers) throws Exception {
        Set<String> missing = new LinkedHashSet<>();
        for (String id : identifiers)
            if (!id.isEmpty() && !id.equals(ZERO) && !names.containsKey(collection + id)) {
                UUID.fromString(id); missing.add(id);
            }
        List<String> values = new ArrayList<>(missing);
        // Ids are batched 20 per OR filter to keep URLs short, so 45 ids give chunks of 20, 20 and
        // 5.
        for (int offset = 0; offset < values.size(); offset += 20) {
            List<String> chunk = values.subList(offset, Math.min(offset + 20, values.size()));
            Set<String> expected = new HashSet<>(chunk);
            Set<String> found = new HashSet<>();
            StringJoiner filter = new StringJoiner(" or ");
            for (String id : chunk) filter.add("Ref_Key eq guid'" + id + "'");
            for (int skip = 0;;) {
                JSONArray rows = get("Catalog_" + collection + "?allowedOnly=true&$filter=" + enc(filter.toString())
                        + "&$select=Ref_Key,Description&$orderby=Ref_Key&$top=20&$skip=" + skip).getJSONArray("value");
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    String key = row.getString("Ref_Key");
                    if (expected.contains(key)) {
                        names.put(collection + key, row.getString("Description"));
                        found.add(key);
                    }
                }
                // Paging within a chunk stops once every expected key is found or an empty page
                // arrives; ids the user cannot see stay uncached and are fetched one by one later
                // by name.
                if (rows.length() == 0 || found.size() == expected.size()) break;
                skip += rows.length();
            }
        }
    }

    void warmNames(String collection, JSONArray rows, String field) throws Exception {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) ids.add(rows.getJSONObject(i).optString(field));
        warmNames(collection, ids);
    }

    /**
     * Cache misses cost one request per id; hydrate calls warmNames first so that most lookups
     * here hit the cache.
     */
    String name(String collection, String id) throws Exception {
        if (id.isEmpty() || id.equals(ZERO)) return "—";
        String key = collection + id;
        if (!names.containsKey(key))
            names.put(key, get(entity("Catalog_" + collection, id) + "?$select=Description").getString("Description"));
        return names.get(key);
    }

    JSONObject document(String id) throws Exception { return get(entity(DOC, id)); }

    JSONObject inventoryProduct(JSONObject product) throws Exception {
        // The product is copied through its JSON text, so later changes to the result leave the
        // caller's object untouched.
        JSONObject result = new JSONObject(product.toString());
        // Non-weighted products that already carry a unit keep it; weighted products always get
        // the catalog's base unit.
        if (!product.optBoolean("_weight") && InventoryUnit.defined(product)) {
            InventoryUnit.copy(result, product);
            return result;
        }
        String productId = product.getString("Номенклатура_Key");
        JSONObject base = baseUnits.get(productId);
        if (base == null) {
            JSONObject nomenclature = get(entity("Catalog_Номенклатура", productId) +
                    "?$select=ЕдиницаИзмерения_Key");
            String key = nomenclature.optString("ЕдиницаИзмерения_Key");
            if (key.isEmpty() || key.equals(ZERO))
                throw new Exception("У товара не задана базовая единица измерения в 1С.");
            UUID.fromString(key);
            base = new JSONObject()
                    .put("ЕдиницаИзмерения", key)
                    .put("ЕдиницаИзмерения_Type", "StandardODATA.Catalog_КлассификаторЕдиницИзмерения");
            baseUnits.put(productId, base);
        }
        // All three unit fields are removed before the base unit is copied in, so no stale unit
        // key remains next to the new one.
        result.remove("ЕдиницаИзмерения");
        result.remove("ЕдиницаИзмерения_Type");
        result.remove("ЕдиницаИзмерения_Key");
        InventoryUnit.copy(result, base);
        return result;
    }

    JSONObject inventory(String id) throws Exception { return hydrate(document(id)); }

    private JSONObject hydrate(JSONObject result) throws Exception {
        // Adds display-only fields prefixed with an underscore: _warehouse on the head and _name
        // on each stock line.
        result.put("_warehouse", name("СтруктурныеЕдиницы", result.optString("СтруктурнаяЕдиница_Key")));
        JSONArray stock = result.optJSONArray("Запасы");
        if (stock == null) throw new Exception("Табличная часть Запасы не получена. Проверьте настройки OData.");
        warmNames("Номенклатура", stock, "Номенклатура_Key");
        for (int i = 0; i < stock.length(); i++) {
            JSONObject line = stock.getJSONObject(i);
            line.put("_name", name("Номенклатура", line.optString("Номенклатура_Key")));
        }
        return result;
    }

    /**
     * The local flags are checked first to fail without a request; the server's current Posted,
     * DeletionMark and DataVersion are then passed to InventoryRules.writable together with the
     * version the user edited.
     */
    JSONObject save(JSONObject head, JSONArray stock) throws Exception {
        if (head.optBoolean("Posted") || head.optBoolean("DeletionMark"))
            throw new Exception("Проведённый или удалённый документ нельзя изменять.");
        JSONObject current = get(entity(DOC, head.getString("Ref_Key")) + "?$select=Ref_Key,DataVersion,Posted,DeletionMark");
        InventoryRules.writable(current.optBoolean("Posted"), current.optBoolean("DeletionMark"),
                head.optString("DataVersion"), current.optString("DataVersion"));
        // The ETag from the last GET is preferred over DataVersion as the If-Match value, and
        // without either no write is attempted.
        String version = head.optString("_etag", head.optString("DataVersion"));
        if (version.isEmpty()) throw new Exception("Сервер не вернул версию документа. Безопасная запись невозможна.");
        // Only the Запасы table is sent, so the PATCH replaces the line table and leaves header
        // fields as they are.
        JSONObject saved = request("PATCH", entity(DOC, head.getString("Ref_Key")),
                new JSONObject().put("Запасы", stock), version);
        // If the PATCH response lacks any field that hydrate or a later save needs, the document
        // is reloaded instead of trusting a partial answer.
        if (saved.optJSONArray("Запасы") == null || saved.optString("DataVersion").isEmpty() ||
                !head.getString("Ref_Key").equals(saved.optString("Ref_Key")) ||
                !saved.has("Posted") || !saved.has("DeletionMark") ||
                !saved.has("СтруктурнаяЕдиница_Key"))
            return inventory(head.getString("Ref_Key"));
        return hydrate(saved);
    }

    /**
     * The warehouse must be in the user's allowed list; the document is created at midday of the
     * given date and sent without If-Match because it has no version yet.
     */
    JSONObject create(String warehouse, String organization, String date) throws Exception {
        checkWarehouse(warehouse);
        return request("POST", DOC, new JSONObject()
                .put("Date", date + "T12:00:00")
                .put("СтруктурнаяЕдиница_Key", warehouse)
                .put("Организация_Key", organization), null);
    }

    /**
     * Every candidate form of the scanned code is joined into one OR filter, so a single paged
     * query covers all variants.
     */
    JSONArray find(String code) throws Exception {
        StringJoiner values = new StringJoiner(" or ");
        for (String candidate : Codes.candidates(code))
            values.add("Штрихкод eq " + quote(candidate));
        return list("InformationRegister_ШтрихкодыНоменклатуры", "$filter=" + enc(values.toString()));
    }

    /**
     * The base barcode is tried first; only when nothing matches is the SKU register queried, and
     * a 404 from that register is reported by requestAt with its own message.
     */
    JSONArray findWeighted(WeightedBarcode barcode) throws Exception {
        JSONArray exact = find(barcode.baseCode);
        if (exact.length() > 0) return exact;
        return list("InformationRegister_КодыТоваровSKU",
                "$filter=" + enc("SKU eq " + barcode.productCode));
    }
}
