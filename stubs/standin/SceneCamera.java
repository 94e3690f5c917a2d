package standin;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the phone's camera hardware: Robolectric's shadow camera looking at a scene picture.
 * Preview frames are the scene as NV21 (luma plane, then V,U pairs) at the preview size, one frame
 * per one-shot request, 33 ms of looper time apart; autofocus succeeds after 300 ms; takePicture
 * stops the preview and, 300 ms later, hands the scene as a JPEG at the picture size. Callbacks
 * come on the main looper.
 * Use with @Config(shadows = SceneCamera.class) after setUp.
 */
@Implements(Camera.class)
public class SceneCamera extends ShadowCamera {
    public static Bitmap scene;

    @RealObject
    Camera camera;
    private Camera.PreviewCallback oneShot;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * A back camera (id 0) and a front one (id 1), both looking at the scene, with the camcorder
     * profiles low (320x240), high and 480p (640x480).
     */
    public static void setUp(Bitmap scene) {
        SceneCamera.scene = scene;
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = id == 0 ? 90 : 270;
            addCameraInfo(id, info);
            for (int q : new int[] {CamcorderProfile.QUALITY_LOW, CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_480P})
                ShadowCamcorderProfile.addProfile(id, q, ShadowCamcorderProfile.createProfile(30, q,
                        MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 2000000, 30,
                        q == 0 ? 320 : 640, q == 0 ? 240 : 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        }
    }

    @Implementation
    protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
        oneShot = callback;
        main.postDelayed(this::frame, 33);
    }

    private void frame() {
        Camera.PreviewCallback callback = oneShot;
        if (callback == null || !isPreviewing() || isReleased()) return;
        oneShot = null;
        Camera.Size size = camera.getParameters().getPreviewSize();
        callback.onPreviewFrame(nv21(size.width, size.height), camera);
    }

    /** BT.601 video range, chroma from the top-left pixel of each 2x2 block. */
    static byte[] nv21(int w, int h) {
        int[] px = new int[w * h];
        Bitmap.createScaledBitmap(scene, w, h, true).getPixels(px, 0, w, 0, 0, w, h);
        byte[] out = new byte[w * h * 3 / 2];
        for (int i = 0; i < w * h; i++) {
            int r = Color.red(px[i]), g = Color.green(px[i]), b = Color.blue(px[i]);
            out[i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
            int x = i % w, y = i / w;
            if (x % 2 == 0 && y % 2 == 0) {
                int c = w * h + y / 2 * w + x;
                out[c] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                out[c + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
            }
        }
        return out;
    }

    @Implementation
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        main.postDelayed(() -> {
            if (hasRequestedAutoFocus()) invokeAutoFocusCallback(true, camera);
        }, 300);
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback jpeg) {
        stopPreview();
        Camera.Size size = camera.getParameters().getPictureSize();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createScaledBitmap(scene, size.width, size.height, true)
                .compress(Bitmap.CompressFormat.JPEG, 90, out);
        main.postDelayed(() -> {
            if (shutter != null) shutter.onShutter();
            if (raw != null) raw.onPictureTaken(null, camera);
            if (jpeg != null) jpeg.onPictureTaken(out.toByteArray(), camera);
        }, 300);
    }
}
