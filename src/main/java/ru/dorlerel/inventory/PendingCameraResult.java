/*
 * Holds one scanned code together with the document that was open when the camera returned it, so
 * the code is released only for that same document.
 */
package ru.dorlerel.inventory;

final class PendingCameraResult {
    private String code; private String document;

    /**
     * Checks everything before storing, so a rejected offer leaves any earlier pending pair
     * untouched; the trimmed code must be non-empty, at most 4096 characters, and free of CR, LF
     * and tab.
     */
    void offer(String openedDocument, String code) throws Exception {
        String scanned = ScanText.clean(code);
        if (openedDocument == null || openedDocument.isEmpty())
            throw new Exception("Не удалось восстановить документ после камеры. " +
                "Откройте документ и повторите сканирование.");
        if (scanned.isEmpty() || scanned.length() > ScanText.MAX_LENGTH || ScanText.hasTerminator(scanned))
            throw new Exception("Камера не передала корректный код. Повторите сканирование.");
        document = openedDocument; this.code = scanned;
    }

    String take(boolean accepted, String openedDocument) throws Exception {
        if (code == null || !accepted) return null;
        // With accepted false the pair stays pending; otherwise it is cleared before the
        // comparison, so a document mismatch discards the code.
        String scanned = code, scannedDocument = document; code = null; document = null;
        if (!scannedDocument.equals(openedDocument))
            throw new Exception("Документ после камеры изменился. Откройте нужный документ " +
                "и повторите сканирование.");
        return scanned;
    }
}
