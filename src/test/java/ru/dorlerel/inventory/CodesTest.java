package ru.dorlerel.inventory;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class CodesTest {
    @Test public void candidatesCoverScannerPrefixesMarkingCodesAndGtinLengths() {
        assertEquals(List.of("4607000000014", "04607000000014"), Codes.candidates("4607000000014"));
        assertEquals(List.of("]E04607000000014", "4607000000014", "04607000000014"), Codes.candidates("]E04607000000014"));
        String marking = "]d2\u001d0104607000000014215Abc!d\u001d93XyZ1";
        assertEquals(List.of(marking, "0104607000000014215Abc!d\u001d93XyZ1", "04607000000014", "4607000000014"),
                Codes.candidates(marking));
        assertEquals(List.of("012345678905", "0012345678905", "00012345678905"), Codes.candidates("012345678905"));
        assertEquals(List.of("00012345678905", "012345678905", "0012345678905"), Codes.candidates("00012345678905"));
        assertEquals(List.of("Молоко"), Codes.candidates("Молоко"));
    }
}
