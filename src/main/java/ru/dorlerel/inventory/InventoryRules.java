/*
 * Validates typed quantities and decides whether a document may still be written.
 */
package ru.dorlerel.inventory;

import java.math.BigDecimal;

final class InventoryRules {
    private InventoryRules() {}

    /**
     * Accepts a comma as the decimal point, so "12,5" becomes 12.5. It allows no sign, at most
     * three decimals, and a maximum of 999999999999.999. Every failure, including null text,
     * becomes one user-facing Exception.
     */
    static BigDecimal quantity(String text) throws Exception {
        try {
            String value = text.trim().replace(',', '.');
            if (!value.matches("[0-9]+(?:\\.[0-9]{1,3})?")) throw new IllegalArgumentException();
            BigDecimal result = new BigDecimal(value);
            if (result.compareTo(new BigDecimal("999999999999.999")) > 0) throw new IllegalArgumentException();
            return result;
        } catch (Exception e) {
            throw new Exception("Введите число от 0 до 999999999999,999, не более трёх знаков после запятой.");
        }
    }

    /**
     * Checks run in order: first the posted or deleted state, then missing versions, then any
     * mismatch between the document and server versions.
     */
    static void writable(boolean posted, boolean deleted, String documentVersion, String serverVersion) throws Exception {
        if (posted || deleted) throw new Exception("Проведённый или удалённый документ нельзя изменять.");
        if (documentVersion.isEmpty() || serverVersion.isEmpty()) throw new Exception("Сервер не вернул версию документа. Безопасная запись невозможна.");
        if (!documentVersion.equals(serverVersion)) throw new Exception("Документ изменён другим пользователем. Откройте его заново и повторите ввод.");
    }
}
