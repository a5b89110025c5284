package ru.dorlerel.inventory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.TextureView;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import java.nio.ByteBuffer;

import onec.OneCServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private final OneCServer server = Host.server();

    @After public void stop() { server.stop(); }

    /** Y samples of a camera image: every second byte, rows padded, starting 3 bytes in. */
    static ByteBuffer plane(BitMatrix code, boolean turned, int rowStride) {
        int width = turned ? code.getHeight() : code.getWidth(), height = turned ? code.getWidth() : code.getHeight();
        ByteBuffer buffer = ByteBuffer.allocate(3 + rowStride * height);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                buffer.put(3 + y * rowStride + x * 2, (byte) ((turned ? code.get(y, x) : code.get(x, y)) ? 20 : 230));
        buffer.position(3);
        return buffer;
    }

    @Test public void decoderReadsPaddedInterleavedFramesTurnedOrNot() throws Exception {
        BitMatrix code = new EAN13Writer().encode(SearchTest.MILK, BarcodeFormat.EAN_13, 240, 80);
        BarcodeDecoder decoder = new BarcodeDecoder();
        int width = code.getWidth(), height = code.getHeight();
        ByteBuffer upright = plane(code, false, width * 2 + 16);
        assertEquals(SearchTest.MILK, decoder.decode(BarcodeDecoder.copyPlane(upright, width, height, width * 2 + 16, 2), width, height));
        assertEquals(3, upright.position());
        ByteBuffer turned = plane(code, true, height * 2 + 16);
        assertEquals(SearchTest.MILK, decoder.decode(BarcodeDecoder.copyPlane(turned, height, width, height * 2 + 16, 2), height, width));
        assertNull(decoder.decode(new byte[width * height], width, height));
    }

    @Test public void cameraResultIsSearchedInTheDocumentItWasStartedFor() {
        MainActivity activity = Host.open(server, "0000-000001");
        Host.click(activity, "Камера");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CameraScanActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(72, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("code", SearchTest.MILK));
        activity.onWindowFocusChanged(true);
        Host.settle(activity);
        assertTrue(Host.shows(activity.getWindow().getDecorView(), "Сохранено · +1"));
        assertTrue(Host.shows(activity.getWindow().getDecorView(), "Факт 12"));

        Host.click(activity, "Камера");
        started = shadowOf(activity).getNextStartedActivityForResult();
        Host.click(activity, "К списку");
        Host.click(activity, "Открыть документ 0000-000002");
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("code", SearchTest.MILK));
        activity.onWindowFocusChanged(true);
        assertTrue(Host.shows(Host.top(activity), "Документ после камеры изменился"));
    }

    @Test public void scannerActivityOpensTheBackCameraOrFinishesWithoutPermission() {
        Context context = RuntimeEnvironment.getApplication();
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(context.getSystemService(CameraManager.class)).addCamera("0", back);
        shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<CameraScanActivity> controller = Robolectric.buildActivity(CameraScanActivity.class).setup();
        Host.idle();
        TextureView preview = null;
        for (View view : Host.views(controller.get().getWindow().getDecorView())) if (view instanceof TextureView) preview = (TextureView) view;
        assertTrue(preview.isShown());
        // What the system does once the view's window draws: Robolectric draws no hardware layer.
        SurfaceTexture texture = new SurfaceTexture(0);
        preview.setSurfaceTexture(texture);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, preview.getWidth(), preview.getHeight());
        Host.idle();
        float[] shown = new float[9];
        preview.getTransform(null).getValues(shown);
        assertArrayEquals(PreviewTransform.matrix(preview.getWidth(), preview.getHeight(), 1280, 720, 90, 0), shown, 0.001f);
        controller.pause().stop().destroy();

        shadowOf((android.app.Application) context).denyPermissions(Manifest.permission.CAMERA);
        controller = Robolectric.buildActivity(CameraScanActivity.class).setup();
        controller.get().onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(controller.get().isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Нет доступа к камере"));
    }
}
