/*
 * Runs a phone camera with no visible preview, sending the preview to an off-screen
 * SurfaceTexture, and renders every screen as a 144x168 bitmap handed to processBitmap. The int
 * field state drives behaviour: 0 is ready with a preview, 1 is busy and makes onCommandReceived
 * ignore commands, 2 is set after stopRecording, 3 is recording and 4 is the self-timer countdown.
 * Preview frames are pulled one at a time: requestPreviewFrame arms a one-shot callback and
 * onFrameStart re-arms it. Commands move the service between states through handleShutter,
 * restartCamera, startCountdown and stopRecording. Helper objects built with this service call
 * back into its package-level fields and methods. onColorModeChanged opens the camera, and while
 * it fails state stays 1.
 */
package velrovia.pebble.pblcamera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class PblCameraService extends CameraServiceBase {
    /**
     * RGB_565 keeps each frame at 16 bits per pixel, and every bitmap created here for the screen
     * uses it.
     */
    final static private Bitmap.Config pixelConfig = Bitmap.Config.RGB_565;
    private Camera camera;
    int cameraFacing;
    private SurfaceTexture surfaceTexture;
    Bitmap previewBitmap;
    /**
     * Offset at which previewBitmap is drawn into a 144x168 frame, read by showPreview and both
     * focus screens.
     */
    int previewX, previewY;
    /**
     * Starts at 1, so onCommandReceived ignores commands until initCamera succeeds.
     */
    int state = 1;
    /**
     * Zero means drawRecordingTime draws nothing.
     */
    long recordStartTime;
    Bitmap screenBitmap;
    Canvas screenCanvas;
    private Camera.PreviewCallback previewCallback;

    private Bitmap trashIcon, backIcon, cameraIcon,
            videoIcon, photoIcon, waitIcon,
            flashOnIcon, flashOffIcon, flashAutoIcon;
    private Paint messagePaint, timerPaint;
    int scaledWidth, scaledHeight;
    long lastEventTime;
    boolean photoMode = true;
    File file;
    private boolean flashSupported = false;

    private SensorManager sensorManager;
    OrientationListener sensorListener;
    private long timerStart = 0;
    /**
     * Default that applies until updatePrefs reads the stored seconds.
     */
    private int selfTimerMs = 2000;
    MediaRecorder recorder;
    private SimpleDateFormat elapsedFormat;
    /**
     * Passed to processBitmap with every frame.
     */
    int displayMode = 1;
    /**
     * Sent with sendCommand on a colour-mode change and when the SCREENSTATE preference changes.
     */
    private int screenState = 0;
    Camera.PictureCallback pictureCallback = new PictureSaveCallback(this);
    private Camera.AutoFocusCallback autoFocusCallback;

    @Override
    public void onCreate() {
        // The camera preview needs a texture target even though nothing is displayed, and
        // initCamera replaces this texture for each opened camera.
        surfaceTexture = new SurfaceTexture(0);

        screenBitmap = Bitmap.createBitmap(144, 168, pixelConfig);
        screenCanvas = new Canvas(screenBitmap);

        trashIcon = BitmapFactory.decodeResource(getResources(), R.drawable.trash16, null);
        cameraIcon = BitmapFactory.decodeResource(getResources(), R.drawable.camera16, null);
        photoIcon = BitmapFactory.decodeResource(getResources(), R.drawable.foto16, null);
        videoIcon = BitmapFactory.decodeResource(getResources(), R.drawable.video16, null);
        waitIcon = BitmapFactory.decodeResource(getResources(), R.drawable.wait, null);
        backIcon = BitmapFactory.decodeResource(getResources(), R.drawable.back16, null);

        flashOnIcon = BitmapFactory.decodeResource(getResources(), R.drawable.flash_on16, null);
        flashOffIcon = BitmapFactory.decodeResource(getResources(), R.drawable.flash_off16, null);
        flashAutoIcon = BitmapFactory.decodeResource(getResources(), R.drawable.flash_auto16, null);

        super.onCreate();
    }

    @Override
    public void onColorModeChanged() {
        super.onColorModeChanged();

        // An empty key keeps updatePrefs from sending the screen state, which is sent once just
        // below.
        updatePrefs("");

        state = 1;
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensorListener = new OrientationListener(this);
        sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);

        sendCommand(screenState);

        // On failure state stays 1, so onCommandReceived ignores commands.
        if(!initCamera()) {
            AppLog.debug("PblCameraService.OnStartApp initCamera failed");
            showMessage("Camera init error");
        } else {
            // The callback must exist before the first requestPreviewFrame, because that call
            // hands it to the camera.
            previewCallback = new PreviewFrameListener(this);
            state = 0;
            requestPreviewFrame();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent!=null)
            if("velrovia.pebble.pblcamera.action.updateprefs".equals(intent.getAction())) {
                updatePrefs(intent.getStringExtra("key"));
            }
        return super.onStartCommand(intent, flags, startId);
    }

    private void updatePrefs(String key) {
        AppLog.debug("PblCameraService.updatePrefs() " + key);
        // Stored seconds become milliseconds, so 5 gives 5000.
        selfTimerMs = PrefActivity.getSelfTimerDuration(this) * 1000;
        displayMode = PrefActivity.getQualityPreview(this);
        screenState = PrefActivity.getScreenState(this);
        // Only a SCREENSTATE change pushes the new value to the watch.
        if(key.equals("SCREENSTATE")) sendCommand(screenState);
    }

    final void requestPreviewFrame() {
        try {
            // One-shot: the camera delivers a single frame to previewCallback, and onFrameStart
            // arms the next one. With no camera open, nothing is requested.
            if (camera != null)
                camera.setOneShotPreviewCallback(previewCallback);
        } catch (Exception e) {
            AppLog.error("PblCameraService.setOneShotPreviewThread ERROR: " + e.toString(), e);
        }
    }

    void showMessage(String message) {
        // A 144x18 strip sent at row 75 sits centred on the 168-pixel screen (75 + 9 = 84), and
        // its text is centred at x = 72 with baseline 16.
        Bitmap mb = Bitmap.createBitmap(144, 18, pixelConfig);
        Canvas mc = new Canvas(mb);

        if(messagePaint==null) {
            messagePaint = new Paint();
            messagePaint.setColor(Color.WHITE);
            messagePaint.setStyle(Paint.Style.FILL);
            messagePaint.setTextAlign(Paint.Align.CENTER);
            messagePaint.setTextSize(20.0f);
        }
        mc.drawText(message, 72.0f, 16.0f, messagePaint);
        processBitmap(mb, (byte)0, (byte)75, displayMode);
    }

    void showWaitIcon() {
        // Centres the icon on (72, 84), so a 32x32 icon lands at (56, 68).
        processBitmap(waitIcon, (byte)(72-waitIcon.getWidth()/2), (byte)(84-waitIcon.getHeight()/2), displayMode);
    }

    void showPhotoResult() {
        if(file==null) {
            AppLog.error("showPicture(mFile == null)");
        } else {
            Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath(), null);
            if(b==null) {
                AppLog.error("showPicture(picture == null) " + file.getAbsolutePath());
            } else {
                // Landscape or square images fit the 144 width and portrait ones the 168 height:
                // 4000x3000 gives 144x108, and 3000x4000 gives 126x168.
                int h = b.getHeight() * 144 / b.getWidth();
                int w = 144;
                if(b.getWidth()<b.getHeight()) {
                    w = b.getWidth() * 168 / b.getHeight();
                    h = 168;
                }
                Bitmap b2 = Bitmap.createScaledBitmap(b, w, h, false);
                try {
                    ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                    // Rotation is applied after scaling, so 144x108 turned 90 degrees becomes
                    // 108x144. Any EXIF error falls into the catch, and the scaled image is shown
                    // unrotated.
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
                    Matrix matrix = new Matrix();
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                        matrix.postRotate(90);
                    }
                    else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                        matrix.postRotate(180);
                    }
                    else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        matrix.postRotate(270);
                    }
                    b2 = Bitmap.createBitmap(b2, 0, 0, b2.getWidth(), b2.getHeight(), matrix, true); // rotating bitmap
                }
                catch (Exception e) {
                }

                // Centring uses integer division: 144x108 gives (0, 30), and 108x144 gives (18,
                // 12).
                int x = (144 - b2.getWidth()) / 2;
                int y = (168 - b2.getHeight()) / 2;

                Bitmap mb = Bitmap.createBitmap(144, 168, pixelConfig);
                Canvas mc = new Canvas(mb);
                mc.drawBitmap(b2, x, y, null);
                drawBackIcon(mc);
                drawTrashIcon(mc);
                processBitmap(mb, (byte)0, (byte)0, displayMode);
            }
        }
    }

    /**
     * The scan after deletion lets the media store update for the removed path. Nulling the file
     * keeps showPhotoResult from showing it again.
     */
    void deleteCurrentFile() {
        if(file!=null) {
            String filePath = file.getAbsolutePath();
            file.delete();
            file = null;
            scanMediaFile(filePath);
        }
    }

    @Override
    public void onFrameStart() {
        super.onFrameStart();
        // Re-arms the one-shot preview callback after the base class handles each frame, so frames
        // arrive one at a time.
        requestPreviewFrame();
    }

    void showPreview() {
        Bitmap bitmap = Bitmap.createBitmap(144, 168, pixelConfig);
        Canvas canvas = new Canvas(bitmap);
        // Draws the last stored preview frame, not a live one.
        canvas.drawBitmap(previewBitmap, previewX, previewY, null);
        drawBackIcon(canvas);
        drawTrashIcon(canvas);
        processBitmap(bitmap, (byte)0, (byte)0, displayMode);
    }

    @Override
    public void onCommandReceived(int cmd) {
        super.onCommandReceived(cmd);
        // States 1 and 4 ignore every command, so a busy camera or a running countdown can't be
        // disturbed.
        if(state==1 || state==4) return;
        switch (cmd) {
            case 1:
                switch(state) {
                    case 2:
                        restartCamera();
                        break;
                    case 0:
                        // In state 0 this only flips photoMode, which the focus screens read to
                        // choose their icon; nothing restarts.
                        photoMode = !photoMode;
                        break;
                }
                break;

            case 2:
                handleShutter();
                break;

            case 3:
                switch(state) {
                    case 2:
                        // The file is deleted before the camera restarts, so a later
                        // showPhotoResult finds no file.
                        deleteCurrentFile();
                        restartCamera();
                        break;
                    case 0:
                        // The new facing is saved to preferences first, since initCamera reads it
                        // from there.
                        switchCamera();
                        restartCamera();
                        break;
                }
                break;

            case 6:
                if(state==0) startCountdown();
                break;

            case 7:
                // Cycles the stored mode from on to off to auto and back to on, leaving any other
                // stored value unchanged, then applies the stored value to the open camera.
                if(!flashSupported || state!=0) break;

                String fm = PrefActivity.getFlashMode(this);
                if(fm.equals("on")) {
                    PrefActivity.setFlashMode(this, "off");
                } else if (fm.equals("off")) {
                    PrefActivity.setFlashMode(this, "auto");
                } else if (fm.equals("auto")) {
                    PrefActivity.setFlashMode(this, "on");
                }

                Camera.Parameters params = camera.getParameters();
                params.setFlashMode(PrefActivity.getFlashMode(this));
                camera.setParameters(params);
                break;

            case 8:
                // Command 8 acts as the shutter only when the tap/shake preference is on.
                if(PrefActivity.isTapShakeEnabled(this))
                    handleShutter();
                break;
        }
    }

    private void handleShutter() {
        switch (state) {
            case 3: // stop video recording
                // state becomes 1 before the work, so commands arriving meanwhile are ignored.
                // stopRecording sets 2 on success, and state stays 1 if it returns early.
                state = 1;
                stopRecording();
                break;
            case 0:
                state = 1;
                // photoMode is not consulted here, so both modes start with the same focus step in
                // takePicture.
                takePicture();
                break;
        }
    }

    void switchCamera() {
        // Any value other than back becomes back, and the change takes effect at the next
        // initCamera.
        if(PrefActivity.getCameraFacing(this) == Camera.CameraInfo.CAMERA_FACING_BACK) {
            PrefActivity.setCameraFacing(this, Camera.CameraInfo.CAMERA_FACING_FRONT);
        } else {
            PrefActivity.setCameraFacing(this, Camera.CameraInfo.CAMERA_FACING_BACK);
        }
    }

    void restartCamera() {
        state = 1;
        if(camera!=null)
            camera.setPreviewCallback(null);
        showWaitIcon();
        // initCamera sets state 0 itself on success. On failure state stays 1, and the error
        // message replaces the wait icon.
        if (!initCamera()) {
            showMessage("Camera init error");
        } else {
            state = 0;
            requestPreviewFrame();
        }
    }

    void onFocusStarted() {
        Bitmap mb = Bitmap.createBitmap(144, 168, pixelConfig);
        Canvas mc = new Canvas(mb);
        mc.drawBitmap(previewBitmap, previewX, previewY, null);
        if(photoMode) drawPhotoIcon(mc); else drawVideoIcon(mc);
        Paint p = new Paint();
        p.setColor(Color.WHITE);
        p.setStyle(Paint.Style.STROKE);
        // Three nested one-pixel rectangles make a 3-pixel frame around a 60x60 square centred on
        // (72, 84), running 42 to 102 across and 54 to 114 down.
        mc.drawRect(42, 54, 102, 114, p);
        mc.drawRect(41, 53, 103, 115, p);
        mc.drawRect(40, 52, 104, 116, p);
        processBitmap(mb, (byte)0, (byte)0, displayMode);
    }

    /**
     * Same as onFocusStarted, but the square is 36 pixels wide, still centred at (72, 84).
     */
    void onFocusCompleted() {
        Bitmap mb = Bitmap.createBitmap(144, 168, pixelConfig);
        Canvas mc = new Canvas(mb);
        mc.drawBitmap(previewBitmap, previewX, previewY, null);
        if(photoMode) drawPhotoIcon(mc); else drawVideoIcon(mc);
        Paint p = new Paint();
        p.setColor(Color.WHITE);
        p.setStyle(Paint.Style.STROKE);
        mc.drawRect(54, 66, 90, 102, p);
        mc.drawRect(53, 65, 91, 103, p);
        mc.drawRect(52, 64, 92, 104, p);
        processBitmap(mb, (byte)0, (byte)0, displayMode);
    }

    void drawPhotoIcon(Canvas c) {
        c.drawBitmap(photoIcon, 144-flashOnIcon.getWidth()-1, 2, null);
    }

    void drawVideoIcon(Canvas c) {
        c.drawBitmap(videoIcon, 144-flashOnIcon.getWidth()-1, 2, null);
    }

    void drawFlashIcon(Canvas c) {
        if(!flashSupported) return;

        // Sits left of the bottom-right icon, so a 16-pixel icon is drawn at (110, 150). An
        // unrecognised flash mode draws nothing.
        if(PrefActivity.getFlashMode(this).equals("on"))
            c.drawBitmap(flashOnIcon, 144-flashOnIcon.getWidth()*2-2, 168-flashOnIcon.getHeight()-2, null);
        else if(PrefActivity.getFlashMode(this).equals("off"))
            c.drawBitmap(flashOffIcon, 144-flashOffIcon.getWidth()*2-2, 168-flashOffIcon.getHeight()-2, null);
        else if(PrefActivity.getFlashMode(this).equals("auto"))
            c.drawBitmap(flashAutoIcon, 144-flashAutoIcon.getWidth()*2-2, 168-flashAutoIcon.getHeight()-2, null);

    }

    void drawCountdown(Canvas c) {
        initTimerPaint();
        // Shows seconds left as truncation plus one. With 2000 ms and 500 ms elapsed, 1500/1000 +
        // 1 = 2. At 1999 ms elapsed it shows 1, and just past expiry (-1 ms) it still shows 1,
        // because Java division truncates toward zero.
        int d = (int) ((timerStart + selfTimerMs - System.currentTimeMillis()) / 1000 + 1);
        c.drawText(d + "", 144, 15.0f, timerPaint);
    }

    void drawRecordingTime(Canvas c) {
        if(recordStartTime==0) return;
        long d = System.currentTimeMillis() - recordStartTime;
        if(elapsedFormat==null) {
            // Elapsed milliseconds are formatted as a UTC time of day, so 3,725,000 ms reads
            // 01:02:05, and HH wraps after 24 hours.
            elapsedFormat = new SimpleDateFormat("HH:mm:ss",Locale.getDefault());
            elapsedFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        String dateFormatted = elapsedFormat.format(new Date(d));
        initTimerPaint();
        c.drawText(dateFormatted, 144, 15.0f, timerPaint);
    }

    private void initTimerPaint() {
        // Created once and shared by the countdown and the recording timer. Right alignment at x =
        // 144 puts both texts against the right edge.
        if(timerPaint==null) {
            timerPaint = new Paint();
            timerPaint.setColor(Color.WHITE);
            timerPaint.setStyle(Paint.Style.FILL);
            timerPaint.setTextAlign(Paint.Align.RIGHT);
            timerPaint.setTextSize(15.0f);
        }
    }

    void drawTrashIcon(Canvas c) {
        // Bottom-right corner, the same spot drawCameraIcon uses.
        c.drawBitmap(trashIcon, 144-trashIcon.getWidth()-1, 168-trashIcon.getHeight()-2, null);
    }

    void drawBackIcon(Canvas c) {
        c.drawBitmap(backIcon, 144-backIcon.getWidth()-1, 2, null);
    }

    void drawCameraIcon(Canvas c) {
        c.drawBitmap(cameraIcon, 144-cameraIcon.getWidth()-1, 168-cameraIcon.getHeight()-2, null);
    }

    /**
     * State 4 blocks commands until checkSelfTimer takes the picture.
     */
    void startCountdown() {
        state = 4;
        timerStart = System.currentTimeMillis();
    }

    void onSelfTimerElapsed() {
        state = 1;
        takePicture();
    }

    void checkSelfTimer() {
        // The comparison is strict, so the picture is taken only after more than selfTimerMs has
        // passed since startCountdown.
        if(System.currentTimeMillis() - timerStart > selfTimerMs) {
            onSelfTimerElapsed();
        }
    }

    private void takePicture() {
        // Without a preview frame the focus screen can't be drawn, so nothing happens and state
        // stays as the caller left it.
        if(previewBitmap==null) return;

        onFocusStarted();

        if(camera!=null) {
            // The focus handler is built once and reused for later shots.
            if (autoFocusCallback == null) {
                autoFocusCallback = new AutoFocusHandler(this);
            }
            camera.autoFocus(autoFocusCallback);
        }
    }

    @SuppressLint("NewApi")
    File createOutputFile(int type) {
        // Names have one-second resolution, so two captures within the same second get the same
        // name.
        String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        File result = null;

        // 1 = image, 2 = video
        if (type == 1) {
            result = new File(PrefActivity.getMediaStorageDir(this) + File.separator + "IMG_" + ts + ".jpg");
        } else if (type == 2) {
            // Any type other than 1 or 2 returns null.
            result = new File(PrefActivity.getMediaStorageDir(this) + File.separator + "VID_" + ts + ".mp4");
        }

        return result;
    }

    private void stopRecording() {
        // Returns without any change if camera, recorder or file is missing.
        if(camera==null || recorder==null || file==null) return;

        // The file is scanned once the recorder has stopped writing. The recorder is then reset,
        // released and the field cleared, so no later call reuses it.
        recorder.stop();
        scanMediaFile(file.getAbsolutePath());
        recorder.reset();
        recorder.release();
        recorder = null;

        // Shows the last preview frame and enters state 2, where command 3 deletes file.
        showPreview();

        state = 2;
    }

    void scanMediaFile(String filePath) {
        // A null MIME array lets the scanner infer the type from the file extension, and
        // MediaScanListener is called back when the scan ends.
        MediaScannerConnection.scanFile(this, new String[]{filePath}, null, new MediaScanListener(this));
    }

    private boolean initCamera() {
        boolean result = false;
        // Any previously open camera is released before a new one is chosen.
        releaseCamera();

        Camera.CameraInfo info = new Camera.CameraInfo();
        int numberOfCameras = Camera.getNumberOfCameras();
        cameraFacing = PrefActivity.getCameraFacing(this);

        // Opens the first camera whose facing matches the saved preference. If none matches, the
        // method returns false with no camera open.
        for(int i=0; i<numberOfCameras; i++) {
            Camera.getCameraInfo(i, info);
            if(info.facing==cameraFacing) {
                try {
                    camera = Camera.open(i);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    AppLog.error("Camera not available", e);
                    return result;
                }
                if(camera==null) {
                    AppLog.error("mCamera is null");
                    return result;
                }

                camera.stopPreview();
                surfaceTexture = new SurfaceTexture(0);
                try {
                    camera.setPreviewTexture(surfaceTexture);
                } catch (IOException e) {
                    e.printStackTrace();
                    AppLog.error("Set preview texture failed", e);
                    return result;
                }

                if(cameraFacing==Camera.CameraInfo.CAMERA_FACING_BACK)
                {
                    Camera.Parameters params = camera.getParameters();
                    // Flash counts as supported when the camera reports any flash mode, and only
                    // then is the saved mode applied.
                    flashSupported = params.getFlashMode()!=null;

                    if(flashSupported)
                        params.setFlashMode(PrefActivity.getFlashMode(this));
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    List<Camera.Size> sizes = params.getSupportedPictureSizes();
                    Camera.Size selected = sizes.get(0);
                    String ps, s;
                    String photoResolution = PrefActivity.getPhotoResolutionBack(this);
                    for(Camera.Size size : sizes) {
                        // Each size is labelled like the stored preference: 4000x3000 has ratio
                        // 1.33 and gives "12MP 4000x3000 (4:3)", while 1920x1080 has ratio 1.78
                        // and gives "2MP 1920x1080 (16:19)". The first label equal to the
                        // preference wins, otherwise the first supported size is used.
                        if((float) size.width/size.height > 1.55) {
                            s = " (16:19)";
                        } else {
                            s = " (4:3)";
                        }
                        ps = Math.round(size.width*size.height / 1000000f) + "MP " + size.width + "x" + size.height + s;
                        if(photoResolution.equals(ps)) {
                            selected = size;
                            break;
                        }
                    }
                    params.setPictureSize(selected.width, selected.height);
                    camera.setParameters(params);
                } else {
                    Camera.Parameters params = camera.getParameters();
                    // The front-camera path sets no flash or focus mode and only chooses the
                    // picture size, using the same labelling.
                    flashSupported = false;

                    List<Camera.Size> sizes = params.getSupportedPictureSizes();
                    Camera.Size selected = sizes.get(0);
                    String ps, s;
                    String photoResolution = PrefActivity.getPhotoResolutionFront(this);
                    for(Camera.Size size : sizes) {
                        if((float) size.width/size.height > 1.55) {
                            s = " (16:19)";
                        } else {
                            s = " (4:3)";
                        }
                        ps = Math.round(size.width*size.height / 1000000f) + "MP " + size.width + "x" + size.height + s;
                        if(photoResolution.equals(ps)) {
                            selected = size;
                            break;
                        }
                    }
                    params.setPictureSize(selected.width, selected.height);
                    camera.setParameters(params);
                }

                camera.startPreview();

                try {
                    // A failed reconnect is only printed, and the camera still counts as ready.
                    camera.reconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                result = true;
                // Setting state 0 here lets restartCamera and onColorModeChanged rely on the
                // return value alone.
                state = 0;
                break;
            }
        }
        return result;
    }

    private void releaseCamera() {
        if (camera != null) {
            // The preview is stopped and the callback cleared before release, and the field is
            // nulled so later calls see no camera.
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onDestroy() {
        // An active recording is stopped first, so its file is finalised and scanned before the
        // camera is released.
        if(state == 3) stopRecording();
        releaseCamera();
        // sensorManager is set only in onColorModeChanged, so it may still be null here.
        if(sensorManager!=null)
            sensorManager.unregisterListener(sensorListener);
        super.onDestroy();
    }

    @Override
    public void onServiceStop() {
        super.onServiceStop();
    }
}
