/*
 * Turns a camera image plane into a tightly packed luminance array and decodes a barcode from it
 * with ZXing. copyPlane strips row padding and pixel interleaving so its output can go straight to
 * decode. decode runs a MultiFormatReader limited to common linear and 2D formats, first on the
 * frame as given and then on a copy rotated 90 degrees, each time plain and then inverted. It
 * returns the first text found, or null when all four tries fail.
 */
package ru.dorlerel.inventory;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

final class BarcodeDecoder {
    /**
     * Reads by absolute index from the buffer's current position, so the buffer's position is left
     * unchanged.
     */
    static byte[] copyPlane(ByteBuffer plane, int width, int height, int rowStride, int pixelStride) {
        if (plane == null || width <= 0 || height <= 0 || rowStride <= 0 || pixelStride <= 0
                || (long) width * (long) height > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Invalid camera plane");
        }
        int start = plane.position();
        // Computed in long so large strides cannot overflow; e.g. start 0, width 4, height 2,
        // rowStride 8, pixelStride 2 gives 0 + 8 + 6 = 14, which must be below the limit.
        long lastElement = (long) start + (long) (height - 1) * rowStride
                + (long) (width - 1) * pixelStride;
        if (lastElement >= plane.limit()) {
            throw new IllegalArgumentException("Camera plane is truncated");
        }
        byte[] output = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                output[y * width + x] = plane.get(start + y * rowStride + x * pixelStride);
            }
        }
        return output;
    }

    /**
     * Returns null for a null array, a non-positive size or an array shorter than width*height;
     * any bytes past width*height are ignored.
     */
    String decode(byte[] luminance, int width, int height) {
        if (luminance == null || width <= 0 || height <= 0
                || (long) width * (long) height > luminance.length) {
            return null;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(
                BarcodeFormat.EAN_13,
                BarcodeFormat.EAN_8,
                BarcodeFormat.UPC_A,
                BarcodeFormat.UPC_E,
                BarcodeFormat.CODE_128,
                BarcodeFormat.CODE_39,
                BarcodeFormat.CODE_93,
                BarcodeFormat.ITF,
                BarcodeFormat.QR_CODE,
                BarcodeFormat.DATA_MATRIX,
                BarcodeFormat.PDF_417,
                BarcodeFormat.AZTEC));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.ASSUME_GS1, Boolean.TRUE);
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);

        byte[] current = luminance;
        int currentWidth = width;
        int currentHeight = height;
        for (int rotation = 0; rotation < 2; rotation++) {
            LuminanceSource source = new PlanarYUVLuminanceSource(
                    current, currentWidth, currentHeight,
                    0, 0, currentWidth, currentHeight, false);
            for (int attempt = 0; attempt < 2; attempt++) {
                // The second try inverts the image so light codes on a dark background can also be
                // found.
                boolean inverted = attempt == 1;
                String text;
                try {
                    BinaryBitmap bitmap = new BinaryBitmap(
                            new HybridBinarizer(inverted ? source.invert() : source));
                    text = reader.decodeWithState(bitmap).getText();
                } catch (NotFoundException ignored) {
                    reader.reset();
                    continue;
                } catch (Throwable error) {
                    reader.reset();
                    throw error;
                }
                reader.reset();
                return text;
            }
            if (rotation == 0) {
                // Rotate the frame by 90 degrees clockwise for the second pass.
                byte[] rotated = new byte[currentWidth * currentHeight];
                for (int y = 0; y < currentHeight; y++) {
                    for (int x = 0; x < currentWidth; x++) {
                        // Pixel (x, y) moves to row x, column height-1-y; e.g. width 3, height 2:
                        // pixel (0, 0) lands at index 0*2 + 1 = 1, the top-right of the new 2-wide
                        // image.
                        rotated[x * currentHeight + (currentHeight - 1 - y)]
                                = current[y * currentWidth + x];
                    }
                }
                current = rotated;
                int swap = currentWidth;
                currentWidth = currentHeight;
                currentHeight = swap;
            }
        }
        // Reached only after the plain and inverted tries on both orientations have all failed.
        return null;
    }
}
