/*
 * Gives the forms under which a scanned code may be registered in 1C: the text as scanned, the
 * text without the scanner's AIM symbology identifier and GS separators, the GTIN inside a GS1
 * element string (marking codes), and a GTIN's 12-, 13- and 14-digit forms.
 */
package ru.dorlerel.inventory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class Codes {
    private Codes() {}

    /**
     * In order and without repeats. Only leading zeros are dropped, so "0012345678905" also gives
     * "012345678905" but "4601234567893" gives no 12-digit form. A name stays a single candidate.
     */
    static List<String> candidates(String code) {
        Set<String> result = new LinkedHashSet<>();
        result.add(code);
        // GS (char 29) is what scanners send between GS1 elements; a leading one is the FNC1 of a
        // DataMatrix, e.g. "]d2" + GS + "0104601234567893215abc".
        String value = code.replaceFirst("^\\][A-Za-z][A-Za-z0-9]", "").replaceAll("^\u001d+|\u001d+$", "");
        result.add(value);
        if (value.matches("01[0-9]{14}.*")) result.add(value = value.substring(2, 16));
        if (value.matches("[0-9]{12,14}")) {
            for (int length = 12; length <= 14; length++) {
                int extra = value.length() - length;
                if (extra <= 0) result.add("00".substring(0, -extra) + value);
                else if (value.substring(0, extra).matches("0+")) result.add(value.substring(extra));
            }
        }
        return new ArrayList<>(result);
    }
}
