/*
 * Reconciles an inventory document's rows with fiscal stock rows from the server. merge first
 * totals the stock quantity per product, checking that every product key parses as a UUID and that
 * all of a product's stock rows share one unit, and collects each product's characteristic/batch
 * pairs. It then walks the cleaned document rows: it copies or checks units, writes the stock
 * total and the difference from the counted quantity, and stops with an error instead of guessing
 * when duplicates or a finer breakdown would make the plan ambiguous. Finally it appends rows for
 * stocked products the document lacks.
 */
package ru.dorlerel.inventory;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class StockRows {
    private StockRows() {}

    /**
     * Accepts an optional minus sign and at most three decimals, so "12.5" passes while "1.2345"
     * or "1e3" throw, and then caps the magnitude at 999999999999.999.
     */
    static BigDecimal amount(String raw) throws Exception {
        if (!raw.matches("-?[0-9]+(?:\\.[0-9]{1,3})?")) {
            throw new Exception("Сервер вернул некорректное плановое количество.");
        }
        BigDecimal value = new BigDecimal(raw);
        if (value.abs().compareTo(new BigDecimal("999999999999.999")) > 0) {
            throw new Exception("Плановое количество превышает допустимый диапазон.");
        }
        return value;
    }

    /**
     * Both inputs are read in full before any output row is written, so a failure on any row
     * leaves no partial result to return.
     */
    static JSONArray merge(JSONArray snapshot, JSONArray fiscalRows) throws Exception {
        Map<String, BigDecimal> accounted = new LinkedHashMap<>();
        Map<String, JSONObject> declared = new LinkedHashMap<>();
        Map<String, Set<String>> characteristics = new HashMap<>();
        for (int i = 0; i < fiscalRows.length(); ++i) {
            JSONObject source = fiscalRows.getJSONObject(i);
            String product = source.getString("Номенклатура_Key");
            // The result is discarded; the call is there because it throws
            // IllegalArgumentException for a key that is not a UUID.
            UUID.fromString(product);
            if (product.equals(Api.ZERO)) {
                throw new Exception("В остатках отсутствует ссылка на товар.");
            }
            BigDecimal quantity = amount(source.get("КоличествоУчет").toString());
            if (declared.containsKey(product)
                    && !InventoryUnit.same(declared.get(product), source)) {
                throw new Exception("В остатках одного товара разные единицы измерения.");
            }
            // The running total goes back through amount, so a sum that grows past the cap throws
            // even when each row is in range. Adding values with at most three decimals keeps
            // three decimals, so the regex still matches.
            accounted.put(product, amount(accounted.getOrDefault(product, BigDecimal.ZERO)
                    .add(quantity).toPlainString()));
            declared.put(product, source);
            characteristics.computeIfAbsent(product, ignored -> new HashSet<>()).add(
                    text(source, "Характеристика_Key") + "/" + text(source, "Партия_Key"));
        }

        JSONArray result = InventoryRows.clean(snapshot);
        Set<String> seen = new HashSet<>();
        int maximumLine = 0;
        for (int i = 0; i < result.length(); ++i) {
            JSONObject row = result.getJSONObject(i);
            String product = row.getString("Номенклатура_Key");
            UUID.fromString(product);
            // A product that appears twice would get the full stock total on both rows, so the
            // whole merge stops.
            if (!seen.add(product)) {
                throw new Exception("В документе несколько строк одного товара. "
                        + "Заполнение остановлено, чтобы не задвоить план. Объедините строки "
                        + "или заполните остатки в 1С.");
            }
            if (declared.containsKey(product)) {
                JSONObject source = declared.get(product);
                if (!InventoryUnit.defined(row)) {
                    InventoryUnit.copy(row, source);
                } else if (!InventoryUnit.same(row, source)) {
                    throw new Exception("Единица измерения строки отличается от единицы "
                            + "остатков. Выполните заполнение этого документа в 1С.");
                }
            }
            // text returns the same fixed key for a missing value as the one compared here, so a
            // row without a characteristic or batch skips this check.
            if (accounted.containsKey(product) && (!text(row, "Характеристика_Key").equals(Api.ZERO)
                    || !text(row, "Партия_Key").equals(Api.ZERO))) {
                String expected = text(row, "Характеристика_Key") + "/"
                        + text(row, "Партия_Key");
                // The get cannot return null, because any product in accounted also received a set
                // in the first loop. Detail is kept only when the stock holds exactly one pair and
                // it matches the row.
                if (characteristics.get(product).size() != 1
                        || !characteristics.get(product).contains(expected)) {
                    throw new Exception("В остатках товара есть другие партии/характеристики. "
                            + "Чтобы сохранить детализацию документа, заполните его в 1С.");
                }
            }
            BigDecimal account = accounted.getOrDefault(product, BigDecimal.ZERO);
            row.put("КоличествоУчет", account);
            // A missing counted quantity counts as zero; counted 5 with a stock total of 7.5 gives
            // -2.5.
            row.put("Отклонение", new BigDecimal(row.optString("Количество", "0")).subtract(account));
            // A row without LineNumber falls back to its position, so numbering can continue past
            // the highest value.
            maximumLine = Math.max(maximumLine, row.optInt("LineNumber", i + 1));
        }
        // accounted keeps insertion order, so added rows follow the fiscal order; with a highest
        // line of 4 they become 5, 6 and so on. Products whose stock sums to zero are not added.
        for (Map.Entry<String, BigDecimal> entry : accounted.entrySet()) {
            if (seen.contains(entry.getKey()) || entry.getValue().signum() == 0) {
                continue;
            }
            JSONObject source = declared.get(entry.getKey());
            JSONObject row = new JSONObject().put("LineNumber", ++maximumLine)
                    .put("Номенклатура_Key", entry.getKey())
                    .put("КоличествоУчет", entry.getValue()).put("Количество", 0)
                    .put("Отклонение", entry.getValue().negate());
            InventoryUnit.copy(row, source);
            result.put(row);
        }
        return result;
    }

    private static String text(JSONObject row, String name) {
        String value = row.optString(name);
        return value.isEmpty() ? Api.ZERO : value;
    }
}
