package com.google.android.gms.vision;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Stand-in for Google Play services' CameraSource (its host, the Play services app with the
 * device's camera, can't run here). Where a camera would see a barcode, a run or a test puts it
 * in front of the camera with show(); a started source hands it to its detector on the main
 * thread.
 */
public class CameraSource {
    private static Object inFrontOfCamera;
    private final Detector<Object> detector;
    private boolean started;

    @SuppressWarnings("unchecked")
    private CameraSource(Detector<?> detector) {
        this.detector = (Detector<Object>) detector;
    }

    public static void show(Object item) {
        inFrontOfCamera = item;
    }

    public CameraSource start(SurfaceHolder holder) throws IOException {
        started = true;
        final Object item = inFrontOfCamera;
        if (item != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (started) {
                        SparseArray<Object> items = new SparseArray<>();
                        items.append(0, item);
                        detector.receive(items);
                    }
                }
            });
        }
        return this;
    }

    public void release() {
        started = false;
        detector.release();
    }

    public static class Builder {
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        /**
         * The context passed to the Builder is not kept, unlike the real one, which uses it to
         * open the camera.
         */
        public CameraSource build() {
            return new CameraSource(detector);
        }
    }
}
