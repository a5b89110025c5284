/*
 * Part of the 1C stand-in: what changes or sums its data. POST of an inventory document, PATCH of
 * its Запасы with If-Match against the document's DataVersion, and the HTTP service's stock
 * balance summed from the seed's stock movements.
 */
package onec;

import java.math.BigDecimal;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class Writes {
    private static long versions;

    private Writes() {}

    private static String version() { return Base64.getEncoder().encodeToString(("v" + ++versions + ":" + System.nanoTime()).getBytes()); }

    static OneCServer.Answer create(OneCServer server, JSONObject user, JSONObject body) throws Exception {
        String warehouse = body.optString("СтруктурнаяЕдиница_Key");
        server.entity(user, "Catalog_СтруктурныеЕдиницы", warehouse);
        if (!OneCServer.allowed(user, warehouse)) throw OneCServer.error(403, "Нарушение прав доступа: склад недоступен пользователю");
        server.entity(user, "Catalog_Организации", body.optString("Организация_Key"));
        JSONArray documents = server.collection(OneCServer.DOC);
        int number = 0;
        for (int i = 0; i < documents.length(); i++)
            number = Math.max(number, Integer.parseInt(documents.getJSONObject(i).getString("Number").replaceAll("\\D", "")));
        // Only the warehouse, organisation and Date are taken from the body, and the document
        // always starts with an empty Запасы; 1C's standard interface writes every property it is
        // given, including the tabular part.
        JSONObject document = new JSONObject().put("Ref_Key", UUID.randomUUID().toString())
                .put("Number", String.format("0000-%06d", number + 1)).put("Date", body.getString("Date"))
                .put("Posted", false).put("DeletionMark", false).put("DataVersion", version())
                .put("СтруктурнаяЕдиница_Key", warehouse).put("Организация_Key", body.getString("Организация_Key"))
                .put("Запасы", new JSONArray());
        documents.put(document);
        return new OneCServer.Answer(201, new JSONObject(document.toString()), document.getString("DataVersion"));
    }

    static OneCServer.Answer patch(OneCServer server, JSONObject user, JSONObject document, JSONObject body, String ifMatch) throws Exception {
        if (!document.getString("DataVersion").equals(ifMatch)) throw OneCServer.error(412, "Версия объекта не совпадает с версией в базе");
        if (document.optBoolean("Posted") || document.optBoolean("DeletionMark"))
            throw OneCServer.error(400, "Проведённый или помеченный на удаление документ не изменяется");
        // Of the body only Запасы is applied; other properties in a PATCH are ignored here, while
        // 1C's standard interface changes every property sent.
        if (body.has("Запасы")) document.put("Запасы", body.getJSONArray("Запасы"));
        document.put("DataVersion", version());
        return new OneCServer.Answer(200, new JSONObject(document.toString()), document.getString("DataVersion"));
    }

    /** The balance of the document's warehouse and organisation at the end of its date, non-zero rows only. */
    static OneCServer.Answer stock(OneCServer server, JSONObject user, String key, JSONObject result) throws Exception {
        JSONObject document;
        try { document = server.entity(user, OneCServer.DOC, key); }
        catch (OneCServer.Answer missing) { throw OneCServer.error(missing.code == 404 ? 400 : missing.code, "Документ не найден или недоступен"); }
        String warehouse = document.getString("СтруктурнаяЕдиница_Key"), organization = document.getString("Организация_Key");
        String date = document.getString("Date").substring(0, 10);
        Map<String, BigDecimal> sums = new LinkedHashMap<>();
        JSONArray movements = server.seed.getJSONArray("movements");
        for (int i = 0; i < movements.length(); i++) {
            JSONObject movement = movements.getJSONObject(i);
            if (movement.getString("СтруктурнаяЕдиница_Key").equals(warehouse) && movement.getString("Организация_Key").equals(organization)
                    && movement.getString("Date").substring(0, 10).compareTo(date) <= 0)
                sums.merge(movement.getString("Номенклатура_Key") + "/" + movement.optString("Характеристика_Key") + "/" + movement.optString("Партия_Key"),
                        new BigDecimal(movement.getString("Количество")), BigDecimal::add);
        }
        JSONArray rows = new JSONArray();
        for (Map.Entry<String, BigDecimal> sum : sums.entrySet()) {
            if (sum.getValue().signum() == 0) continue;
            String[] parts = sum.getKey().split("/", -1);
            JSONObject product = server.entity(user, "Catalog_Номенклатура", parts[0]);
            JSONObject row = new JSONObject().put("Номенклатура_Key", parts[0]).put("КоличествоУчет", sum.getValue())
                    .put("ЕдиницаИзмерения", product.getString("ЕдиницаИзмерения_Key"))
                    .put("ЕдиницаИзмерения_Type", "StandardODATA.Catalog_КлассификаторЕдиницИзмерения");
            if (!parts[1].isEmpty()) row.put("Характеристика_Key", parts[1]);
            if (!parts[2].isEmpty()) row.put("Партия_Key", parts[2]);
            rows.put(row);
        }
        return new OneCServer.Answer(200, result.put("document", document.getString("Ref_Key")).put("warehouse", warehouse)
                .put("organization", organization).put("date", date).put("rows", rows), null);
    }
}
