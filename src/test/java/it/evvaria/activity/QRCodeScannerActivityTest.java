/*
 * Checks that a gate serial read from a QR code travels back through Container_Activity: type 121
 * starts QRCodeScannerActivity for a result, the test feeds the scanner's camera a generated
 * preview frame, then hands the scanner's result intent back to the container, which finishes with
 * the same "data" extra.
 */
package it.evvaria.activity;

import static it.evvaria.JobSupport.context;
import static it.evvaria.JobSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import it.evvaria.JobSupport;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** B2: a gate's serial read from the QR code on its label, handed back through Container_Activity type 121. */
@RunWith(RobolectricTestRunner.class)
public class QRCodeScannerActivityTest {

    /**
     * frame() sizes its buffer and centres the code from these two values.
     */
    private static final int WIDTH = 640, HEIGHT = 480;  // the camera's preview size

    @Before
    public void setUp() {
        JobSupport.startProviders();
        // The camera permission is granted up front so the scanner can open its camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** A preview frame (NV21) showing text as a QR code. */
    private static byte[] frame(String text) throws Exception {
        // An NV21 frame is a full-size luma plane followed by interleaved chroma at half that
        // size: 640 × 480 + 153600 = 460800 bytes.
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        // Luma 255 everywhere gives a white frame.
        Arrays.fill(frame, (byte) 255);
        // Chroma 128 is neutral, so the frame carries no colour.
        Arrays.fill(frame, WIDTH * HEIGHT, frame.length, (byte) 128);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        for (int y = 0; y < 400; y++)
            for (int x = 0; x < 400; x++)
                if (code.get(x, y)) frame[(y + 40) * WIDTH + x + 120] = 0;
        return frame;
    }

    @Test
    public void theSerialOnTheGatesLabelComesBackToTheForm() throws Exception {
        Container_Activity container = Robolectric.buildActivity(Container_Activity.class,
                new Intent(context(), Container_Activity.class).putExtra("type", 121)).setup().get();
        Intent scan = shadowOf(container).getNextStartedActivityForResult().intent;
        assertEquals(QRCodeScannerActivity.class.getName(), scan.getComponent().getClassName());

        QRCodeScannerActivity scanner = Robolectric.buildActivity(QRCodeScannerActivity.class, scan).setup().get();
        // Called by hand because no real surface is ever created under Robolectric.
        scanner.surfaceCreated(scanner.holder);  // the preview surface is ready
        shadowOf(scanner.camera).invokePreviewCallback(frame("SG-0001-B904"));
        waitFor(scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("SG-0001-B904", shadowOf(scanner).getResultIntent().getStringExtra("data"));

        // Hands the scanner's result to the container as the system would when the scanner
        // finishes.
        shadowOf(container).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        assertTrue(container.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(container).getResultCode());
        assertEquals("SG-0001-B904", shadowOf(container).getResultIntent().getStringExtra("data"));
    }
}
