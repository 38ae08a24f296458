package com.google.android.gms.vision.barcode;

import android.content.Context;

import com.google.android.gms.vision.Detector;

/**
 * Stand-in for Google Play services' BarcodeDetector (its host, the Play services app with the
 * device's camera, can't run here).
 */
public class BarcodeDetector extends Detector<Barcode> {

    public static class Builder {
        /**
         * Ignores the context, which the real Builder uses.
         */
        public Builder(Context context) {
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
