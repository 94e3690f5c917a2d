/*
 * Continues a capture once autofocus finishes, whether or not focusing succeeded. In photo mode it
 * sets state 1 and asks the camera for a picture delivered to the service's pictureCallback.
 * Otherwise it sets state 3, hands the unlocked camera to a new MediaRecorder, picks a profile
 * from the saved resolution preference for the current facing, and starts recording to a new
 * output file. If prepare or start throws, the error is logged, the camera is restarted and no
 * start time is recorded.
 */
package velrovia.pebble.pblcamera;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import java.io.IOException;

class AutoFocusHandler implements Camera.AutoFocusCallback {
    final PblCameraService service;

    AutoFocusHandler(PblCameraService service) {
        this.service = service;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        this.service.onFocusCompleted();
        if(this.service.photoMode) {
            this.service.state = 1;
            camera.takePicture(null, null, this.service.pictureCallback);
        } else {
            this.service.state = 3;
            // MediaRecorder.setCamera needs the camera unlocked first, so this must come before
            // the recorder is configured.
            camera.unlock();

            this.service.recorder = new MediaRecorder();
            this.service.recorder.setCamera(camera);
            // Both sources are set before setProfile, the order MediaRecorder requires.
            this.service.recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            this.service.recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

            try {
                // Back and front cameras have separate saved preferences; the text is compared
                // with the titles below.
                String resolution = this.service.cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK ? PrefActivity.getVideoResolutionBack(service) : PrefActivity.getVideoResolutionFront(service);

                boolean needUseLowRes = true;

                String title = "";
                // Tries qualities 2160p down to 480p, skipping QVGA, and takes the first supported
                // one whose title equals the saved preference text exactly.
                for(int cameraQuality = CamcorderProfile.QUALITY_2160P; cameraQuality >= CamcorderProfile.QUALITY_480P; cameraQuality--) {
                    if (cameraQuality != CamcorderProfile.QUALITY_QVGA && CamcorderProfile.hasProfile(this.service.cameraFacing, cameraQuality)) {
                        switch (cameraQuality) {
                            case CamcorderProfile.QUALITY_2160P:
                                title = "Ultra HD 2160p";
                                break;
                            case CamcorderProfile.QUALITY_1080P:
                                title = "Full HD 1080p";
                                break;
                            case CamcorderProfile.QUALITY_720P:
                                title = "HD 720p";
                                break;
                            case CamcorderProfile.QUALITY_480P:
                                title = "SD 480p";
                                break;
                            default:
                                break;
                        }
                        // For a saved "HD 720p" on a device with all four profiles, 2160p and
                        // 1080p fail this comparison and 720p is applied, ending the loop.
                        if (resolution.equals(title)) {
                            this.service.recorder.setProfile(CamcorderProfile.get(this.service.cameraFacing, cameraQuality));
                            needUseLowRes = false;
                            break;
                        }
                    }
                }

                // If nothing matched, including when no quality is supported, QUALITY_HIGH is used.
                if (needUseLowRes) {
                    this.service.recorder.setProfile(CamcorderProfile.get(this.service.cameraFacing, CamcorderProfile.QUALITY_HIGH));
                }
            } catch (RuntimeException e) {
                // A failure while choosing the profile is only logged; the output file and prepare
                // still run.
                e.printStackTrace();
                AppLog.error(e.getMessage(), e);
            }

            // The argument 2 is the value used for video here, while the picture callback passes
            // 1; the file is kept on the service.
            this.service.file = this.service.createOutputFile(2);
            this.service.recorder.setOutputFile(this.service.file.toString());

            try {
                this.service.recorder.prepare();
                this.service.recorder.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                AppLog.error(e.getLocalizedMessage(), e);
                this.service.restartCamera();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                AppLog.error(e.getLocalizedMessage(), e);
                this.service.restartCamera();
                return;
            }

            // Set only after start succeeds, so a failed start leaves the previous value.
            this.service.recordStartTime = System.currentTimeMillis();
        }

    }
}
