/*
 * Recognises variable-weight EAN-13 barcodes for the configured prefixes and splits them into a
 * base code for the product plus a weight. parse gives null for anything that is not such a code,
 * so the caller can handle it as an ordinary barcode, and it throws only on a bad check digit or a
 * bad prefix setting.
 */
package ru.dorlerel.inventory;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.Set;

final class WeightedBarcode {
    final String baseCode;
    final BigDecimal quantity;
    final int productCode;

    private WeightedBarcode(String baseCode, BigDecimal quantity) {
        this.baseCode = baseCode;
        this.quantity = quantity;
        // Digits 3 to 7 of the code; "2212345..." gives 12345.
        productCode = Integer.parseInt(baseCode.substring(2, 7));
    }

    /**
     * Separators may be commas, semicolons or spaces, and duplicates collapse in their original
     * order. Blank input yields an empty set, so parse then returns null for every scan.
     */
    static Set<String> prefixes(String raw) throws Exception {
        Set<String> result = new LinkedHashSet<>();
        if (raw.trim().isEmpty()) {
            return result;
        }
        for (String value : raw.trim().split("[,;\\s]+")) {
            if (!value.matches("2[0-9]")) {
                throw new Exception("Укажите двухзначные весовые префиксы от 20 до 29 через запятую.");
            }
            result.add(value);
        }
        return result;
    }

    static WeightedBarcode parse(String raw, String configuredPrefixes) throws Exception {
        String value = raw.trim();
        // Strip the scanner's symbology identifier for EAN-13.
        if (value.startsWith("]E0")) {
            value = value.substring(3);
        }
        if (!value.matches("[0-9]{13}")
                || !prefixes(configuredPrefixes).contains(value.substring(0, 2))) {
            return null;
        }
        if (checkDigit(value.substring(0, 12)) != value.charAt(12)) {
            throw new Exception("Неверная контрольная цифра весового штрихкода. Повторите сканирование.");
        }
        // Zero the weight digits and recompute the check digit to get the product's base code.
        String stable = value.substring(0, 7) + "00000";
        return new WeightedBarcode(stable + checkDigit(stable),
                new BigDecimal(value.substring(7, 12)).movePointLeft(3));
    }

    static char checkDigit(String value) {
        if (!value.matches("[0-9]{12}")) {
            throw new IllegalArgumentException("EAN-13 requires 12 digits");
        }
        int sum = 0;
        for (int i = 0; i < value.length(); ++i) {
            // From the left, digits are weighted 1 and 3 in turn.
            sum += (value.charAt(i) - '0') * ((i % 2 == 0) ? 1 : 3);
        }
        // The outer % 10 maps a sum ending in 0 to check digit 0 rather than 10; a sum of 57 gives
        // 3.
        return (char) ('0' + (10 - sum % 10) % 10);
    }
}
