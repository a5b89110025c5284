/*
 * Normalises scanned text: null becomes an empty string, surrounding whitespace is trimmed, and
 * CR, LF or tab counts as a terminator.
 */
package ru.dorlerel.inventory;

final class ScanText {
    static final int MAX_LENGTH = 4096;

    private ScanText() {}

    static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    static boolean hasTerminator(String value) {
        return value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\t') >= 0;
    }
}
