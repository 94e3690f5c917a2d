/*
 * Runs as a foreground service that sends encoded frames to a watch app with SERVICE_UUID.
 * processBitmap hands a bitmap to a colour or mono task whose FrameListener stores the result and
 * either calls sendFrame or marks it queued. sendFrame copies the frame into payload and starts a
 * FrameSender thread that sends it in 136-byte chunks, while ackCount tracks chunks not yet
 * acknowledged; AckReceiver lowers it and at zero calls onFrameAcked, which sends any queued
 * frame. Receivers registered in onCreate also handle watch commands, nacks and data-log sessions,
 * and the empty hook methods let subclasses react.
 */
package velrovia.pebble.pblcamera;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.IBinder;

import java.util.Arrays;
import java.util.UUID;

public abstract class CameraServiceBase extends Service {

    public static final UUID SERVICE_UUID = UUID.fromString("7a9db657-b866-4a9e-b951-d89731313a14");

    /**
     * frameRect and pixels come back from the last encoding task and are passed into the next one.
     */
    Rect frameRect;
    int[] pixels;
    /**
     * payload is the copy being chunked; frameData holds the newest encoded frame, which may
     * change while payload is still being sent.
     */
    byte[] payload;
    byte[] frameData;

    /**
     * Set when a frame arrives while another is still in flight; onFrameAcked sends it.
     */
    boolean frameQueued;
    boolean colorMode = false;

    private PebbleKit.PebbleDataReceiver commandReceiver = null;
    private PebbleKit.PebbleDataLogReceiver dataLogReceiver = null;
    private PebbleKit.PebbleAckReceiver ackReceiver = null;
    private PebbleKit.PebbleNackReceiver nackReceiver = null;

    int ackCount = 0;

    private long frameStartTime = 0;
    private long lastFrameEnd = 0;
    private long totalTime = 0;
    private long frameCount = 0;
    /**
     * Reset by every ack and raised by every nack; NackReceiver stops the service once it passes
     * 30.
     */
    int timeoutCounter = 0;
    private long lastSendTime = 0;

    /**
     * Frame number 0..255, placed in the high bits of every chunk key.
     */
    private int sequence = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundNotice();
        registerReceivers();
        ackCount = 0;
        frameQueued = false;
        frameStartTime = 0;
        totalTime = 0;
        frameCount = 0;
    }

    @Override
    public void onDestroy() {
        unregisterReceivers();
        onServiceStop();
        super.onDestroy();
    }

    /**
     * Puts the service in the foreground with a notification that opens PrefActivity once when
     * tapped; older platforms use getNotification, newer ones build it at minimum priority.
     */
    private void startForegroundNotice() {
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, new Intent(this, PrefActivity.class),
                PendingIntent.FLAG_ONE_SHOT);
        Notification notification;

        //Backward Compatibility Version
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Notification.Builder builder = new Notification.Builder(this)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.touch_to_open_settings))
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);
            notification = builder.getNotification();
        } else {
            Notification.Builder builder = new Notification.Builder(this)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.touch_to_open_settings))
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);
            notification = builder.build();
        }

        // Assigning flags replaces any set by the builder with auto-cancel alone.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        startForeground(938272748, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case ("com.getpebble.action.PEBBLE_DISCONNECTED"):
                        // A watch disconnect stops the service.
                        stopSelf();
                        break;
                    case ("velrovia.pebble.pblcamera.STARTSERVICE"):
                        // A color extra of 2 selects colour frames; a missing extra counts as 1,
                        // which selects mono.
                        colorMode = intent.getIntExtra("color", 1) == 2;
                        onColorModeChanged();
                        break;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void unregisterReceivers() {
        if (commandReceiver != null) {
            unregisterReceiver(commandReceiver);
            commandReceiver = null;
        }
        if (ackReceiver != null) {
            unregisterReceiver(ackReceiver);
            ackReceiver = null;
        }
        if (nackReceiver != null) {
            unregisterReceiver(nackReceiver);
            nackReceiver = null;
        }
        if (dataLogReceiver != null) {
            unregisterReceiver(dataLogReceiver);
            dataLogReceiver = null;
        }
    }

    private void registerReceivers() {
        // Unregistering first keeps repeated registration from leaving duplicate receivers.
        unregisterReceivers();
        dataLogReceiver = new DataLogReceiver(this, SERVICE_UUID);
        commandReceiver = new CommandReceiver(this, SERVICE_UUID);
        nackReceiver = new NackReceiver(this, SERVICE_UUID);
        ackReceiver = new AckReceiver(this, SERVICE_UUID);
        PebbleKit.registerReceivedAckHandler(this, ackReceiver);
        PebbleKit.registerReceivedDataHandler(this, commandReceiver);
        PebbleKit.registerReceivedNackHandler(this, nackReceiver);
        PebbleKit.registerDataLogReceiver(this, dataLogReceiver);
    }

    public int sendChunk(Context context, int sendingOffset) {
        try {
            PebbleDictionary msg = new PebbleDictionary();
            // Example: sequence 3 and offset 272 give chunk index 2, so the key is 3<<8 | 2 = 770.
            int key = sequence << 8 | (sendingOffset / 136);
            // The last chunk takes whatever remains, so a 300-byte payload goes out as 136, 136
            // and 28 bytes.
            if (payload.length - sendingOffset <= 136) {
                msg.addBytes(key,
                        Arrays.copyOfRange(payload, sendingOffset, payload.length));
            } else {
                msg.addBytes(key,
                        Arrays.copyOfRange(payload, sendingOffset, sendingOffset + 136));
            }
            // The chunk index doubles as the transaction id, which the ack and nack receivers get back.
            PebbleKit.sendDataToPebbleWithTransactionId(context, SERVICE_UUID, msg, sendingOffset / 136);

        } catch (Exception ignored) {
        }

        // The next offset is returned even if sending threw, since the exception is swallowed.
        return sendingOffset + 136;
    }

    public boolean isActive() {
        // A frame counts as in flight only while chunks are unacknowledged and it started within
        // the last 10 seconds; after that a stalled frame no longer holds back new ones.
        return System.currentTimeMillis() - lastSendTime <= 10000 && ackCount > 0;
    }

    public void processBitmap(Bitmap bitmap, byte x, byte y, int flag) {
        // Bitmaps above 24192 pixels are ignored; a 144x168 bitmap, exactly 24192, passes. x and y
        // place the bitmap inside the frame.
        if (bitmap.getWidth() * bitmap.getHeight() <= 24192) {
            if (colorMode) {
                ColorImageTask task = new ColorImageTask(bitmap, pixels, flag,
                        new Rect(x,y,bitmap.getWidth()+x,bitmap.getHeight()+y),frameRect);
                task.setListener(new FrameListener(this));
                task.execute();
            } else {
                MonoImageTask task = new MonoImageTask(bitmap, pixels, flag,
                        new Rect(x,y,bitmap.getWidth()+x,bitmap.getHeight()+y),frameRect);
                task.setListener(new FrameListener(this));
                task.execute();
            }
        }
    }

    void sendFrame() {
        // ackCount starts at 1 for chunk 0 before the sender thread starts; FrameSender adds one
        // for each further chunk.
        ackCount = 1;
        lastSendTime = System.currentTimeMillis();
        frameStartTime = lastSendTime;
        payload = frameData.clone();
        frameQueued = false;
        // Advancing the sequence gives this frame's chunk keys a new high byte, wrapping after
        // 255.
        sequence = (sequence + 1) % 256;
        new Thread(new FrameSender(this)).start();
        onFrameStart();

    }

    void onFrameAcked() {
        // Timing is added before a queued frame is sent, because sendFrame resets frameStartTime.
        totalTime += System.currentTimeMillis() - frameStartTime;
        frameCount++;
        if (frameQueued) {
            sendFrame();
        }
        onFrameEnd();
        lastFrameEnd = System.currentTimeMillis();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void sendCommand(int command) {
        PebbleDictionary msg = new PebbleDictionary();
        // Key 211 and transaction id 211 lie above the chunk ids 0..210 accepted by the ack and
        // nack receivers, so command acks don't change ackCount.
        msg.addInt8(211, (byte) command);
        PebbleKit.sendDataToPebbleWithTransactionId(this, SERVICE_UUID, msg, 211);
    }

    public void onCommandReceived(int command) {
    }

    public void onColorModeChanged() {
    }

    public void onFrameStart() {
    }

    public void onFrameEnd() {
    }

    public void onServiceStop() {
    }
}
