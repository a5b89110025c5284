/*
 * Reads one barcode with the back camera and hands its text back to MainActivity as the "code"
 * extra of a RESULT_OK. The preview is a TextureView fitted by PreviewTransform; YUV frames go
 * from an ImageReader through BarcodeDecoder on the camera thread, one frame at a time. Without
 * the camera permission it finishes with no result and says why.
 */
package ru.dorlerel.inventory;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

public class CameraScanActivity extends Activity {
    private final BarcodeDecoder decoder = new BarcodeDecoder();
    /** Camera and session callbacks come here, so their state is only touched on the UI thread. */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private TextureView preview;
    private HandlerThread thread;
    private Handler frames;
    private CameraDevice camera;
    private CameraCaptureSession session;
    private ImageReader reader;
    private Size size;
    private int sensorOrientation;
    /** The permission is asked once; a refusal finishes the activity. */
    private boolean asked;
    /** Set on the UI thread when a code is handed back, so later frames are ignored. */
    private volatile boolean found;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(Color.BLACK);
        preview = new TextureView(this); root.addView(preview);
        TextView hint = new TextView(this); hint.setText("Наведите камеру на штрихкод"); hint.setTextColor(Color.WHITE); hint.setTextSize(16);
        hint.setBackgroundColor(Color.argb(160, 0, 0, 0)); hint.setPadding(24, 16, 24, 16);
        root.addView(hint, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) { startSession(); }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) { transform(); }
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) { return true; }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture texture) { }
        });
        setContentView(root);
    }

    @Override protected void onResume() {
        super.onResume();
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) open();
        else if (!asked) { asked = true; requestPermissions(new String[] { Manifest.permission.CAMERA }, 1); }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) return;
        fail("Нет доступа к камере. Разрешите камеру для приложения в настройках Android.");
    }

    @Override protected void onPause() { close(); super.onPause(); }

    private void fail(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); close(); finish(); }

    /** Opens the first back camera. */
    private void open() {
        if (camera != null || isFinishing()) return;
        try {
            CameraManager manager = getSystemService(CameraManager.class);
            String id = null; CameraCharacteristics characteristics = null;
            for (String candidate : manager.getCameraIdList()) {
                characteristics = manager.getCameraCharacteristics(candidate);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) { id = candidate; break; }
            }
            if (id == null) { fail("Задняя камера не найдена."); return; }
            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            sensorOrientation = orientation == null ? 0 : orientation;
            size = frameSize(characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP));
            thread = new HandlerThread("camera-scan"); thread.start(); frames = new Handler(thread.getLooper());
            reader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.YUV_420_888, 2);
            reader.setOnImageAvailableListener(this::frame, frames);
            manager.openCamera(id, new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice device) {
                    if (reader == null) { device.close(); return; }
                    camera = device; startSession();
                }
                @Override public void onDisconnected(CameraDevice device) { device.close(); if (camera == device) camera = null; }
                @Override public void onError(CameraDevice device, int error) { device.close(); if (camera == device) camera = null; fail("Камера недоступна (ошибка " + error + ")."); }
            }, ui);
        } catch (SecurityException | android.hardware.camera2.CameraAccessException error) {
            fail("Камера недоступна: " + error.getMessage());
        }
    }

    /** The largest YUV size up to 1920x1080; decoding a bigger frame only takes longer. */
    private static Size frameSize(StreamConfigurationMap map) {
        Size best = null;
        Size[] sizes = map == null ? null : map.getOutputSizes(ImageFormat.YUV_420_888);
        if (sizes != null) for (Size candidate : sizes)
            if (candidate.getWidth() * candidate.getHeight() <= 1920 * 1080
                    && (best == null || candidate.getWidth() * candidate.getHeight() > best.getWidth() * best.getHeight())) best = candidate;
        return best == null ? new Size(1280, 720) : best;
    }

    /** Runs once both the camera and the preview surface are there, whichever comes last. */
    private void startSession() {
        if (camera == null || session != null || !preview.isAvailable()) return;
        try {
            SurfaceTexture texture = preview.getSurfaceTexture();
            texture.setDefaultBufferSize(size.getWidth(), size.getHeight());
            Surface surface = new Surface(texture);
            CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            request.addTarget(surface); request.addTarget(reader.getSurface());
            request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            camera.createCaptureSession(Arrays.asList(surface, reader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override public void onConfigured(CameraCaptureSession configured) {
                    if (camera == null) { configured.close(); return; }
                    session = configured;
                    try { configured.setRepeatingRequest(request.build(), null, ui); }
                    catch (Exception error) { fail("Не удалось запустить камеру: " + error.getMessage()); }
                }
                @Override public void onConfigureFailed(CameraCaptureSession failed) { fail("Не удалось настроить камеру."); }
            }, ui);
            transform();
        } catch (Exception error) {
            fail("Не удалось запустить камеру: " + error.getMessage());
        }
    }

    private void transform() {
        if (size == null || preview.getWidth() == 0 || preview.getHeight() == 0) return;
        Matrix matrix = new Matrix();
        matrix.setValues(PreviewTransform.matrix(preview.getWidth(), preview.getHeight(), size.getWidth(), size.getHeight(),
                sensorOrientation, getWindowManager().getDefaultDisplay().getRotation() * 90));
        preview.setTransform(matrix);
    }

    /**
     * On the camera thread. acquireLatestImage drops the frames that arrived while the previous
     * one was decoded, so one frame is decoded at a time.
     */
    private void frame(ImageReader source) {
        Image image = source.acquireLatestImage();
        if (image == null) return;
        byte[] luminance; int width = image.getWidth(), height = image.getHeight();
        try {
            if (found) return;
            Image.Plane plane = image.getPlanes()[0];
            luminance = BarcodeDecoder.copyPlane(plane.getBuffer(), width, height, plane.getRowStride(), plane.getPixelStride());
        } finally { image.close(); }
        String text = decoder.decode(luminance, width, height);
        if (text != null) runOnUiThread(() -> {
            if (found || isFinishing()) return;
            found = true;
            setResult(RESULT_OK, new Intent().putExtra("code", text));
            finish();
        });
    }

    private void close() {
        if (session != null) { session.close(); session = null; }
        if (camera != null) { camera.close(); camera = null; }
        if (reader != null) {
            ImageReader closing = reader; reader = null;
            // Closed on its own thread after the frame being decoded, then the thread ends.
            closing.setOnImageAvailableListener(null, null);
            frames.post(closing::close);
            thread.quitSafely();
            thread = null; frames = null;
        }
    }
}
