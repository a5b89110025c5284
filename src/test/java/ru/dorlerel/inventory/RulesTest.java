/*
 * Calls the inventory rule helpers directly with hand-built JSON rows and strings, checking their
 * results and the exact Russian messages of the exceptions they throw. The refused helper turns
 * each expected failure into an assertion on its message, and row builds a document or stock line
 * from a product, a unit and two quantities. Each test stands alone: no activity, server or shared
 * mutable state is involved.
 */
package ru.dorlerel.inventory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules under the jobs, where the screens cannot reach each branch. */
public class RulesTest {
    /**
     * Lets a lambda that returns a value or throws a checked exception be passed to refused; void
     * calls are wrapped to return null.
     */
    interface Call { Object run() throws Exception; }

    /**
     * Passes only if the call throws an Exception whose message equals message exactly; a normal
     * return reaches fail, whose AssertionError is an Error and so escapes the catch.
     */
    static void refused(String message, Call call) {
        try { call.run(); fail("accepted: " + message); }
        catch (Exception error) { assertEquals(message, error.getMessage()); }
    }

    /**
     * Fixed product and unit keys reused by the tests; UNIT is the type value that row writes
     * beside the unit key.
     */
    static final String P1 = "9e000000-0000-4000-8000-000000000001", PCS = "e1000000-0000-4000-8000-000000000001",
            KG = "e1000000-0000-4000-8000-000000000002", UNIT = "StandardODATA.Catalog_КлассификаторЕдиницИзмерения";

    /**
     * Plan goes in КоличествоУчет and fact in Количество; either may be a number, a string or
     * null, and with org.json a null value leaves the field out.
     */
    static JSONObject row(String product, String unit, Object plan, Object fact) throws Exception {
        return new JSONObject().put("Номенклатура_Key", product).put("ЕдиницаИзмерения", unit).put("ЕдиницаИзмерения_Type", UNIT)
                .put("КоличествоУчет", plan).put("Количество", fact);
    }

    @Test public void quantitiesAndWritableDocuments() throws Exception {
        // Surrounding spaces are dropped and a decimal comma is accepted, so " 12,5 " gives 12.5.
        assertEquals(new BigDecimal("12.5"), InventoryRules.quantity(" 12,5 "));
        String range = "Введите число от 0 до 999999999999,999, не более трёх знаков после запятой.";
        // Four decimals, a negative, exponent notation, a value past 999999999999.999 and null all
        // get the same range message.
        for (String bad : new String[] {"1,2345", "-1", "1e3", "1000000000000", null}) refused(range, () -> InventoryRules.quantity(bad));
        // The messages show the cases: a true first flag is refused as posted or deleted, an empty
        // third argument as a missing version, and differing third and fourth arguments as a
        // change by someone else.
        refused("Проведённый или удалённый документ нельзя изменять.", () -> { InventoryRules.writable(true, false, "", "x"); return null; });
        refused("Сервер не вернул версию документа. Безопасная запись невозможна.", () -> { InventoryRules.writable(false, false, "", "x"); return null; });
        refused("Документ изменён другим пользователем. Откройте его заново и повторите ввод.", () -> { InventoryRules.writable(false, false, "a", "b"); return null; });
    }

    @Test public void weightedBarcodes() throws Exception {
        // Spaces and semicolons separate prefixes too, and the repeated 22 is kept once, in
        // first-seen order.
        assertEquals(List.of("22", "23"), List.copyOf(WeightedBarcode.prefixes(" 22; 23 22")));
        // A prefix that is not two digits, such as 2, fails the whole list.
        refused("Укажите двухзначные весовые префиксы от 20 до 29 через запятую.", () -> WeightedBarcode.prefixes("22,2"));
        // After the ]E0 symbology identifier, 22|12345|01500|9 splits into prefix, item code,
        // weight digits and check digit; 01500 gives 1.500.
        WeightedBarcode weighted = WeightedBarcode.parse("]E02212345015009", "22");
        // The base code keeps prefix and item code, zeroes the weight digits and gets a new check
        // digit: 2212345000005.
        assertEquals("2212345000005", weighted.baseCode);
        assertEquals(12345, weighted.productCode);
        assertEquals(new BigDecimal("1.500"), weighted.quantity);
        // A prefix not in the list, or an empty list, means the code is not weighted, so null
        // comes back instead of an error.
        assertNull(WeightedBarcode.parse("2212345015009", "20"));
        assertNull(WeightedBarcode.parse("2212345015009", ""));
        // Only the last digit differs from the valid code, so the check digit is verified before
        // the code is used.
        refused("Неверная контрольная цифра весового штрихкода. Повторите сканирование.", () -> WeightedBarcode.parse("2212345015001", "22"));
    }

    @Test public void rowEditsKeepDeviationAndRefuseDuplicates() throws Exception {
        // Plan 5 and fact 2.5, plus a key and a display name that an edited row must not carry.
        JSONArray rows = new JSONArray().put(row(P1, PCS, 5, "2.5").put("Ref_Key", "x").put("_name", "Молоко"));
        // Adding 1 gives fact 3.5 and deviation 3.5 − 5 = −1.5.
        JSONObject changed = InventoryRows.increment(rows, 0, BigDecimal.ONE).getJSONObject(0);
        assertEquals("3.5", changed.get("Количество").toString());
        assertEquals("-1.5", changed.get("Отклонение").toString());
        assertEquals(false, changed.has("Ref_Key") || changed.has("_name"));
        // The input array keeps 2.5, so increment returns a changed copy.
        assertEquals("2.5", rows.getJSONObject(0).get("Количество").toString());
        // quantities sets the fact at index 0 to 3 rather than adding, so the deviation is 3 − 5 =
        // −2.
        assertEquals("-2", InventoryRows.quantities(rows, Map.of(0, new BigDecimal("3"))).getJSONObject(0).get("Отклонение").toString());
        // The same product and unit as an existing line is refused rather than merged.
        refused("Товар уже есть в документе. Обновите документ и повторите поиск.", () -> InventoryRows.appendScanned(rows, row(P1, PCS, 0, 0)));
        refused("Сервер не указал тип единицы измерения товара.", () -> InventoryRows.appendScanned(new JSONArray(),
                new JSONObject().put("Номенклатура_Key", P1).put("ЕдиницаИзмерения", PCS)));
    }

    @Test public void unitsCompareByKeyAndType() throws Exception {
        // Two unit fields naming different keys are refused rather than one being picked.
        refused("В строке противоречивые ссылки на единицу измерения.", () -> InventoryUnit.id(new JSONObject().put("ЕдиницаИзмерения", PCS).put("ЕдиницаИзмерения_Key", KG)));
        // With only ЕдиницаИзмерения_Key present, the type falls back to Catalog_ЕдиницыИзмерения.
        assertEquals("Catalog_ЕдиницыИзмерения", InventoryUnit.type(new JSONObject().put("ЕдиницаИзмерения_Key", PCS)));
        assertEquals(false, InventoryUnit.same(row(P1, PCS, 0, 0), row(P1, KG, 0, 0)));
        assertEquals(true, InventoryUnit.same(new JSONObject(), new JSONObject().put("ЕдиницаИзмерения", "00000000-0000-0000-0000-000000000000")));
    }

    @Test public void stockMergeStopsInsteadOfGuessing() throws Exception {
        // One stock line for P1: plan 7.5 in pieces, no fact.
        JSONArray stock = new JSONArray().put(row(P1, PCS, "7.5", null));
        // Two document lines of P1 stop the merge, since the stock plan could go to either.
        refused("В документе несколько строк одного товара. Заполнение остановлено, чтобы не задвоить план. Объедините строки или заполните остатки в 1С.",
                () -> StockRows.merge(new JSONArray().put(row(P1, PCS, 0, 1)).put(row(P1, PCS, 0, 2)), stock));
        refused("Единица измерения строки отличается от единицы остатков. Выполните заполнение этого документа в 1С.",
                () -> StockRows.merge(new JSONArray().put(row(P1, KG, 0, 1)), stock));
        // Stock listing P1 in both pieces and kilograms is refused even with an empty document.
        refused("В остатках одного товара разные единицы измерения.", () -> StockRows.merge(new JSONArray(), new JSONArray(stock.toString()).put(row(P1, KG, 1, null))));
        // A document line carrying a Партия_Key that the stock line lacks is refused.
        refused("В остатках товара есть другие партии/характеристики. Чтобы сохранить детализацию документа, заполните его в 1С.",
                () -> StockRows.merge(new JSONArray().put(row(P1, PCS, 0, 1).put("Партия_Key", KG)), stock));
        refused("Сервер вернул некорректное плановое количество.", () -> StockRows.merge(new JSONArray(), new JSONArray().put(row(P1, PCS, "1.2345", null))));
        // Each stock line is valid alone, but their sum 1000000000000.999 passes the maximum, so
        // the summed plan is range-checked too.
        refused("Плановое количество превышает допустимый диапазон.", () -> StockRows.merge(new JSONArray(),
                new JSONArray().put(row(P1, PCS, "999999999999.999", null)).put(row(P1, PCS, "1", null))));
    }

    @Test public void cameraCodeIsReleasedOnlyForItsDocument() throws Exception {
        PendingCameraResult pending = new PendingCameraResult();
        // A pending code must name a non-empty document.
        refused("Не удалось восстановить документ после камеры. Откройте документ и повторите сканирование.", () -> { pending.offer("", "1"); return null; });
        // A code containing a tab is refused.
        refused("Камера не передала корректный код. Повторите сканирование.", () -> { pending.offer("d", "1\t2"); return null; });
        // The code is trimmed on offer; take(false, "d") then gives null without consuming it, as
        // the next take shows.
        pending.offer("d", " 4607000000014 ");
        assertNull(pending.take(false, "d"));
        assertEquals("4607000000014", pending.take(true, "d"));
        // A code is released once; a second take gives null.
        assertNull(pending.take(true, "d"));
        pending.offer("d", "1");
        // Taking for another document is refused, and the pending code is dropped too, as the null
        // after it shows.
        refused("Документ после камеры изменился. Откройте нужный документ и повторите сканирование.", () -> pending.take(true, "e"));
        assertNull(pending.take(true, "d"));
    }

    @Test public void previewCoversTheViewAndTurnsWithTheDisplay() {
        // With these sizes and angles 90 and 0 the matrix is the identity.
        assertArrayEquals(new float[] {1, 0, 0, 0, 1, 0, 0, 0, 1}, PreviewTransform.matrix(1080, 1920, 1920, 1080, 90, 0), 0.0001f);
        float[] turned = PreviewTransform.matrix(1080, 1920, 1920, 1080, 90, 90);
        // Turning the display by 90 makes the first entry 0, a quarter turn.
        assertEquals(0, turned[0], 0.0001f);
        // The x translation keeps the centre fixed: x′ = 0·540 + b·960 + c must be 540, so c = 540
        // − b·960.
        assertEquals(540 - turned[1] * 960, turned[2], 0.01f);
        // A zero size and an angle of 45 that is not a multiple of 90 are both rejected with
        // IllegalArgumentException.
        for (int[] bad : new int[][] {{0, 1, 1, 1, 0}, {1, 1, 1, 1, 45}})
            try { PreviewTransform.matrix(bad[0], bad[1], bad[2], bad[3], bad[4], 0); fail(); } catch (IllegalArgumentException expected) { }
    }
}
