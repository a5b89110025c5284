/*
 * Builds a row-major 3x3 affine matrix that fits the camera buffer over the view. It swaps the
 * buffer's sides for a 90 or 270 degree sensor rotation and turns by display quarter-turns about
 * the view centre.
 */
package ru.dorlerel.inventory;

final class PreviewTransform {
    private PreviewTransform() {}

    static float[] matrix(int viewWidth, int viewHeight, int bufferWidth, int bufferHeight,
                          int sensorRotation, int displayRotation) {
        if (viewWidth <= 0 || viewHeight <= 0 || bufferWidth <= 0 || bufferHeight <= 0)
            throw new IllegalArgumentException("Empty preview");
        if (sensorRotation % 90 != 0 || displayRotation % 90 != 0)
            throw new IllegalArgumentException("Invalid rotation");
        boolean swapped = Math.floorMod(sensorRotation, 180) != 0;
        float rotatedWidth = swapped ? bufferHeight : bufferWidth;
        float rotatedHeight = swapped ? bufferWidth : bufferHeight;
        int turns = Math.floorMod(displayRotation / 90, 4);
        // The larger ratio makes the buffer cover the whole view. Example: view 1080x1920, buffer
        // 1920x1080, sensor 90, display 0 gives a rotated size of 1080x1920 and a scale of 1.
        float scale = Math.max(viewWidth / (turns % 2 == 0 ? rotatedWidth : rotatedHeight),
            viewHeight / (turns % 2 == 0 ? rotatedHeight : rotatedWidth));
        // floorMod maps -90 to turn 3; with turn 0 in the example above, a=d=1 and b=c=0, the
        // identity.
        int[] xSigns = {1, 0, -1, 0}; int[] ySigns = {0, -1, 0, 1};
        float a = xSigns[turns] * rotatedWidth / viewWidth * scale;
        float b = -ySigns[turns] * rotatedHeight / viewHeight * scale;
        float c = ySigns[turns] * rotatedWidth / viewWidth * scale;
        float d = xSigns[turns] * rotatedHeight / viewHeight * scale;
        float centerX = viewWidth / 2f, centerY = viewHeight / 2f;
        // The translation terms keep the view centre fixed under the rotation and scale.
        return new float[] {a, b, centerX - a * centerX - b * centerY,
            c, d, centerY - c * centerX - d * centerY, 0f, 0f, 1f};
    }
}
