/*
 * Turns the camera preview into one decoded QR text and ends the screen with it. onResume,
 * surfaceCreated and a granted permission all call startCamera, and the camera opens on whichever
 * call finds surface, permission and an unfinished scan together. requestFrame asks for a single
 * frame, and DecodeTask decodes it off the main thread with the static decode. Its result either
 * asks for the next frame or sets done and finishes. onPause and surfaceDestroyed release the
 * camera through stopCamera.
 */
package it.evvaria.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Reads the QR code on a smart gate's label with the camera. The decoded text (the gate serial)
 * goes back to the caller as RESULT_OK with the String extra "data" (ConfigurationFragment,
 * request 12345). Back or a missing camera returns RESULT_CANCELED.
 */
public class QRCodeScannerActivity extends AppCompatActivity implements SurfaceHolder.Callback {

    /**
     * Request code of the camera permission prompt; onRequestPermissionsResult acts only on
     * replies carrying it.
     */
    static final int CAMERA_PERMISSION_REQUEST = 1;

    /**
     * Non-null only between a successful open in startCamera and stopCamera; a null here is what
     * lets startCamera open it again.
     */
    Camera camera;
    SurfaceHolder holder;
    /**
     * Set by the surface callbacks, since setPreviewDisplay needs a live surface.
     */
    boolean surfaceReady = false;
    /**
     * Becomes true once a code was returned; from then on no frame is requested and startCamera no
     * longer opens the camera.
     */
    boolean done = false;

    /**
     * Decodes one preview frame (NV21, the camera's default format: its first width*height bytes
     * are the luminance). Returns the QR text, or null when the frame holds no readable code.
     */
    public static String decode(byte[] frame, int width, int height) {
        // The crop covers the whole frame, so only the first width*height bytes are read: a
        // 640x480 NV21 frame has 460800 bytes, of which the first 307200 are luminance.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        // Each reader failure means this frame has no usable code, so the caller just tries the
        // next one.
        try {
            return new QRCodeReader().decode(bitmap).getText();
        } catch (NotFoundException e) {
            return null;
        } catch (ChecksumException e) {
            return null;
        } catch (FormatException e) {
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrcode_scanner);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.scan_qr);

        SurfaceView preview = (SurfaceView) findViewById(R.id.surfaceView);
        holder = preview.getHolder();
        holder.addCallback(this);

        // ConfigurationFragment starts this screen without asking for the camera first.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            // An interrupted request can come back with empty arrays; that counts as a refusal and
            // closes the screen.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                startCamera();
            else {
                Toast.makeText(this, R.string.camera_permission, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopCamera();
    }

    /**
     * Opens the back camera on the preview surface, once both the surface and the permission are
     * there, and asks for the first frame.
     */
    void startCamera() {
        if (camera != null || !surfaceReady || done
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            return;
        try {
            // Camera.open() gives null when there is no back-facing camera; throwing sends that
            // case through the same cleanup as a failed open.
            camera = Camera.open();
            if (camera == null)
                throw new RuntimeException("no back camera");
            // Turns only what the surface shows; the bytes handed to the preview callback keep the
            // sensor's orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            requestFrame();
        } catch (Exception e) {
            e.printStackTrace();
            stopCamera();
            Toast.makeText(this, R.string.camera_unavailable, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    void stopCamera() {
        if (camera != null) {
            // Stop errors are swallowed so that release and the reset to null still run.
            try {
                camera.setPreviewCallback(null);
                camera.stopPreview();
            } catch (Exception e) {
            }
            camera.release();
            camera = null;
        }
    }

    /**
     * One frame at a time: the next one is asked for only after the previous one was decoded.
     */
    void requestFrame() {
        if (camera == null || done)
            return;
        // A one-shot callback fires for a single frame and is then removed, so frames do not pile
        // up while a decode runs.
        camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera cam) {
                Camera.Size size;
                try {
                    size = cam.getParameters().getPreviewSize();
                } catch (Exception e) {
                    // Without the size the bytes cannot be read, so this frame is dropped.
                    return;
                }
                new DecodeTask(data, size.width, size.height).execute();
            }
        });
    }

    class DecodeTask extends AsyncTask<Void, Void, String> {
        byte[] frame;
        int width;
        int height;

        DecodeTask(byte[] frame, int width, int height) {
            this.frame = frame;
            this.width = width;
            this.height = height;
        }

        @Override
        protected String doInBackground(Void... params) {
            return decode(frame, width, height);
        }

        @Override
        protected void onPostExecute(String text) {
            super.onPostExecute(text);
            // A result arriving after a code was already returned is ignored.
            if (done)
                return;
            // Blank or whitespace-only text counts as no code, so the next frame is asked for; if
            // the camera was closed meanwhile, requestFrame does nothing and the next startCamera
            // asks again.
            if (text == null || text.trim().length() == 0) {
                requestFrame();
                return;
            }
            done = true;
            Intent result = new Intent();
            result.putExtra("data", text.trim());
            setResult(RESULT_OK, result);
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        surfaceReady = true;
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        surfaceReady = false;
        stopCamera();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
