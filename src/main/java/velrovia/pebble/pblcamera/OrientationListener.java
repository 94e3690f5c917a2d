package velrovia.pebble.pblcamera;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Turns accelerometer readings into one of four orientations plus a rotation in degrees used for
 * EXIF tagging.
 */
class OrientationListener implements SensorEventListener {
    final PblCameraService service;

    public final int ORIENTATION_UP;
    public final int ORIENTATION_LEFT;
    public final int ORIENTATION_DOWN;
    public final int ORIENTATION_RIGHT;

    public int orientation;
    public int rotation;

    OrientationListener(PblCameraService service) {
        this.service = service;
        this.ORIENTATION_UP = 0;
        this.ORIENTATION_LEFT = 1;
        this.ORIENTATION_DOWN = 2;
        this.ORIENTATION_RIGHT = 3;
        // Starts as DOWN with rotation 0 until a reading decides otherwise.
        this.orientation = 2;
        this.rotation = 0;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only accelerometer events (type 1) count.
        if(event.sensor.getType() == 1) {
            float x = event.values[0];
            float y = event.values[1];
            // An axis wins only if it exceeds twice the other and is above 2 m/s²; x=8, y=3 gives
            // landscape. Near diagonals or when lying flat, the previous values stay.
            if(Math.abs(x) > Math.abs(y * 2.0F) && Math.abs(x) > 2.0F) {
                if(x > 0.0F) {
                    this.orientation = 2;
                    this.rotation = 0;
                } else {
                    this.orientation = 3;
                    this.rotation = 180;
                }
            } else if(Math.abs(y) > Math.abs(2.0F * x) && Math.abs(y) > 2.0F) {
                if(y > 0.0F) {
                    this.orientation = 0;
                    // The front camera (cameraFacing != 0) swaps 90 and 270.
                    this.rotation = this.service.cameraFacing != 0?270:90;
                } else {
                    this.orientation = 1;
                    this.rotation = this.service.cameraFacing != 0?90:270;
                }
            }
        }
    }
}
