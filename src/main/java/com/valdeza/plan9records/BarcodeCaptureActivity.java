/*
 * Shows a full-screen camera preview and runs a barcode detector on its frames; the first
 * detection that holds any barcode ends the activity with a result. The cameraSource field ties
 * the steps together: onCreate builds it around the detector, the surface callback starts it once
 * a drawing surface exists, and onDestroy releases it. The caller reads the result code and, on
 * success, the "Barcode" extra as a parcelable Barcode.
 */
package com.valdeza.plan9records;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

/**
 * Scans with the camera and returns the first barcode found as the "Barcode" extra
 */
public class BarcodeCaptureActivity extends Activity {
    /**
     * Built in onCreate before the preview is shown, so it is never null by the time
     * surfaceCreated or onDestroy uses it.
     */
    private CameraSource cameraSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BarcodeDetector detector = new BarcodeDetector.Builder(this).build();
        detector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                SparseArray<Barcode> barcodes = detections.getDetectedItems();
                if (barcodes.size() > 0) {
                    Intent data = new Intent();
                    // The item at index 0 of the sparse array is taken, which is the lowest key
                    // rather than any particular position in the frame.
                    data.putExtra("Barcode", barcodes.valueAt(0));
                    setResult(CommonStatusCodes.SUCCESS, data);
                    finish();
                }
            }
        });
        cameraSource = new CameraSource.Builder(this, detector).build();

        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // The camera cannot start before the surface exists, which is why this happens
                    // in the callback rather than in onCreate.
                    cameraSource.start(holder);
                } catch (IOException e) {
                    // On failure the preview stays blank and the activity stays open with no
                    // result set until the user leaves it.
                    Log.e("BarcodeCapture", "Camera failed to start", e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        setContentView(preview);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The only place the camera source is freed; it is called on every destroy, whether or not
        // a barcode was found.
        cameraSource.release();
    }
}
