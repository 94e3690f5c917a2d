/*
 * Tracks how the device is held from accelerometer readings: orientation is one of four
 * directions, and rotation is the matching picture rotation in degrees that the picture callback
 * maps to EXIF. The preview listeners read orientation, and rotation also depends on which way the
 * camera faces. Values change only when one axis clearly dominates, so weak or diagonal readings
 * keep the last result.
 */
package velrovia.pebble.pblcamera;

import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

class OrientationListener implements SensorEventListener {
    final PblCameraService service;

    public static final int ORIENTATION_UP = 0;
    public static final int ORIENTATION_LEFT = 1;
    public static final int ORIENTATION_DOWN = 2;
    public static final int ORIENTATION_RIGHT = 3;

    public int orientation;
    public int rotation;

    OrientationListener(PblCameraService service) {
        this.service = service;
        // Starts as DOWN with rotation 0 until a decisive reading arrives.
        this.orientation = ORIENTATION_DOWN;
        this.rotation = 0;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only accelerometer events count.
        if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x = event.values[0];
            float y = event.values[1];
            // An axis wins only when its magnitude exceeds 2.0 and twice the other's; x=9, y=1
            // gives DOWN, while x=3, y=2 changes nothing.
            if(Math.abs(x) > Math.abs(y * 2.0F) && Math.abs(x) > 2.0F) {
                if(x > 0.0F) {
                    this.orientation = ORIENTATION_DOWN;
                    this.rotation = 0;
                } else {
                    this.orientation = ORIENTATION_RIGHT;
                    this.rotation = 180;
                }
            } else if(Math.abs(y) > Math.abs(2.0F * x) && Math.abs(y) > 2.0F) {
                if(y > 0.0F) {
                    this.orientation = ORIENTATION_UP;
                    // The front camera swaps 90 and 270.
                    this.rotation = this.service.cameraFacing != Camera.CameraInfo.CAMERA_FACING_BACK?270:90;
                } else {
                    this.orientation = ORIENTATION_LEFT;
                    this.rotation = this.service.cameraFacing != Camera.CameraInfo.CAMERA_FACING_BACK?90:270;
                }
            }
        }
    }
}
