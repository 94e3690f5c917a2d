package velrovia.pebble.pblcamera;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import java.io.IOException;

/**
 * Runs once focusing completes. The success flag is not checked, so capture or recording starts
 * even when focusing failed.
 */
class AutoFocusHandler implements Camera.AutoFocusCallback {
    final PblCameraService service;

    AutoFocusHandler(PblCameraService service) {
        this.service = service;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        this.service.onFocusCompleted();
        if(this.service.photoMode) {
            // State 1 makes preview frames skip decoding until the picture callback sets state 2.
            this.service.state = 1;
            camera.takePicture(null, null, this.service.pictureCallback);
        } else {
            // State 3 is set before recording starts and stays set if prepare or start fails.
            this.service.state = 3;
            // The camera must be unlocked before MediaRecorder can take it via setCamera.
            camera.unlock();

            this.service.recorder = new MediaRecorder();
            this.service.recorder.setCamera(camera);
            // Both sources must be set before setProfile, as MediaRecorder requires.
            this.service.recorder.setAudioSource(5);
            this.service.recorder.setVideoSource(1);

            try {
                String resolution = this.service.cameraFacing == 0 ? PrefActivity.getVideoResolutionBack(service) : PrefActivity.getVideoResolutionFront(service);

                Boolean needUseLowRes = true;

                String title = "";
                // Tries qualities 8 down to 4, skipping 7, and takes the first supported one whose
                // title equals the saved preference text exactly.
                for(int cameraQuality = 8; cameraQuality >= 4; cameraQuality--) {
                    if (cameraQuality != 7 && CamcorderProfile.hasProfile(this.service.cameraFacing, cameraQuality)) {
                        switch (cameraQuality) {
                            case 8:
                                title = "Ultra HD 2160p";
                                break;
                            case 6:
                                title = "Full HD 1080p";
                                break;
                            case 5:
                                title = "HD 720p";
                                break;
                            case 4:
                                title = "SD 480p";
                                break;
                            default:
                                break;
                        }
                        if (resolution.equals(title)) {
                            this.service.recorder.setProfile(CamcorderProfile.get(this.service.cameraFacing, cameraQuality));
                            needUseLowRes = false;
                            break;
                        }
                    }
                }

                // If nothing matched, including when no quality is supported, profile 1 is used.
                if (needUseLowRes) {
                    this.service.recorder.setProfile(CamcorderProfile.get(this.service.cameraFacing, 1));
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                AppLog.error(e.getMessage(), e);
            }

            this.service.file = this.service.createOutputFile(2);
            this.service.recorder.setOutputFile(this.service.file.toString());

            // If prepare or start fails, the camera restarts and recordStartTime is left
            // unchanged.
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

            this.service.recordStartTime = System.currentTimeMillis();
        }

    }
}
