/*
 * Builds new copies of inventory document rows held as JSON arrays and never changes the input
 * array. Every edit first runs the rows through clean, which deep-copies them and drops OData
 * metadata and Ref_Key. Quantities always pass through InventoryRules.quantity, and Отклонение is
 * kept equal to Количество minus КоличествоУчет. A scanned item is appended only when its
 * nomenclature is not yet present, and its unit fields are filled by InventoryUnit.copy.
 */
package ru.dorlerel.inventory;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class InventoryRows {
    private InventoryRows() {}

    /**
     * Adds delta to the row's stored Количество, where a missing value counts as 0, and then
     * checks the sum again. For example, 2.5 plus 1 gives 3.5. A negative delta fails the first
     * check because quantity accepts no sign.
     */
    static JSONArray increment(JSONArray rows, int index, BigDecimal delta) throws Exception {
        BigDecimal changedDelta = InventoryRules.quantity(delta.toPlainString());
        // If Количество is not numeric text, the BigDecimal constructor throws here.
        BigDecimal current = new BigDecimal(rows.getJSONObject(index).optString("Количество", "0")).add(changedDelta);
        // Goes through quantities, so Отклонение is recomputed and the whole array is cleaned.
        return quantities(rows, Collections.singletonMap(index, InventoryRules.quantity(current.toPlainString())));
    }

    static JSONArray appendScanned(JSONArray rows, JSONObject source) throws Exception {
        return appendScanned(rows, source, BigDecimal.ONE);
    }

    static JSONArray appendScanned(JSONArray rows, JSONObject source, BigDecimal quantity) throws Exception {
        BigDecimal changedQuantity = InventoryRules.quantity(quantity.toPlainString());
        String nomenclature = source.getString("Номенклатура_Key");
        // Checks only the key's format and discards the result; a malformed key throws
        // IllegalArgumentException.
        UUID.fromString(nomenclature);
        if (nomenclature.equals(Api.ZERO)) throw new Exception("Не получена номенклатура товара.");
        // A duplicate nomenclature makes the call fail instead of increasing the existing row.
        for (int i = 0; i < rows.length(); i++) {
            if (nomenclature.equals(rows.getJSONObject(i).optString("Номенклатура_Key"))) {
                throw new Exception("Товар уже есть в документе. Обновите документ и повторите поиск.");
            }
        }
        JSONArray result = clean(rows);
        // LineNumber is one past the current count, so with three rows the new row gets 4. With
        // КоличествоУчет at 0, Отклонение starts equal to the quantity.
        JSONObject row = new JSONObject()
                .put("LineNumber", result.length() + 1)
                .put("Номенклатура_Key", nomenclature)
                .put("КоличествоУчет", 0)
                .put("Количество", changedQuantity)
                .put("Отклонение", changedQuantity);
        // This can throw when the source names a unit but no type, and in that case nothing is
        // appended.
        InventoryUnit.copy(row, source);
        result.put(row);
        return result;
    }

    /**
     * Keys are row indexes into the cleaned array, and an index outside it throws. For example,
     * with КоличествоУчет 5 and a new value of 3, Отклонение becomes -2.
     */
    static JSONArray quantities(JSONArray rows, Map<Integer, BigDecimal> values) throws Exception {
        JSONArray result = clean(rows);
        for (Map.Entry<Integer, BigDecimal> entry : values.entrySet()) {
            BigDecimal quantity = InventoryRules.quantity(entry.getValue().toPlainString());
            JSONObject row = result.getJSONObject(entry.getKey());
            row.put("Количество", quantity)
                    .put("Отклонение", quantity.subtract(new BigDecimal(row.optString("КоличествоУчет", "0"))));
        }
        return result;
    }

    static JSONArray clean(JSONArray source) throws Exception {
        JSONArray result = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            JSONObject row = source.getJSONObject(i), copy = new JSONObject();
            Iterator<String> fields = row.keys();
            while (fields.hasNext()) {
                String field = fields.next();
                // Keys starting with "_" are dropped too, so _name does not survive cleaning.
                if (!field.startsWith("_") && !field.startsWith("odata.") && !field.contains("@odata") && !field.equals("Ref_Key")) {
                    copy.put(field, copy(row.get(field)));
                }
            }
            result.put(copy);
        }
        return result;
    }

    /**
     * Recurses so the result shares no nested JSONObject or JSONArray with the source; scalar
     * values are returned as they are.
     */
    private static Object copy(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject source = (JSONObject) value, result = new JSONObject(); Iterator<String> keys = source.keys();
            while (keys.hasNext()) { String key = keys.next(); result.put(key, copy(source.get(key))); } return result;
        }
        if (value instanceof JSONArray) {
            JSONArray source = (JSONArray) value, result = new JSONArray();
            for (int i = 0; i < source.length(); i++) result.put(copy(source.get(i)));
            return result;
        }
        return value;
    }

    /**
     * Compares the values as text, so a field missing on both sides matches, and numbers like 1
     * and 1.0 count as different.
     */
    static boolean sameDisplay(JSONObject left, JSONObject right) {
        if (left == null || right == null) return false;
        for (String field : new String[] {"_name", "КоличествоУчет", "Количество"}) {
            if (!left.optString(field).equals(right.optString(field))) return false;
        }
        return true;
    }
}
