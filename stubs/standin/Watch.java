package standin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.getpebble.android.kit.util.PebbleDictionary;
import com.getpebble.android.kit.util.PebbleTuple;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONException;
import org.tukaani.xz.LZMAInputStream;

import velrovia.pebble.pblcamera.CameraServiceBase;

/**
 * Stand-in for the watch running the camera app, with the phone's Pebble app that relays to it.
 * It takes com.getpebble.action.app.SEND messages for SERVICE_UUID and answers each with
 * RECEIVE_ACK (or RECEIVE_NACK while nack > 0; or later, on release(), while hold is set). Chunks
 * (key = sequence << 8 | index, 136 bytes) are put back into frames by the length in bytes 3 and 4
 * of chunk 0; each frame is LZMA-decoded and its 5-byte header (type, left, top, width, height;
 * type 0: 1 bit a pixel, type 1: red, green, blue bits) drawn onto the 144x168 screen. Key 211 is
 * the screen state. press() sends a button (key 213) or start/stop (key 214) as the watch does.
 */
public class Watch extends BroadcastReceiver {
    public final Bitmap screen = Bitmap.createBitmap(144, 168, Bitmap.Config.ARGB_8888);
    /** Every chunk key taken, in order of arrival. */
    public final List<Integer> keys = new ArrayList<>();
    /** The last frame's header: type, left, top, width, height. */
    public final int[] header = new int[5];
    /** Frames shown, and frames lost (a new one began before all their chunks came). */
    public int frames, lost, screenState = -1, nack;
    public boolean hold;
    private final List<Integer> held = new ArrayList<>();
    private final TreeMap<Integer, byte[]> chunks = new TreeMap<>();
    private final Context context;
    private int sequence = -1, transaction;

    public Watch(Context context) {
        this.context = context.getApplicationContext();
        screen.eraseColor(Color.BLACK);
        this.context.registerReceiver(this, new IntentFilter("com.getpebble.action.app.SEND"));
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        if (!CameraServiceBase.SERVICE_UUID.equals(intent.getSerializableExtra("uuid"))) return;
        int id = intent.getIntExtra("transaction_id", -1);
        if (nack > 0) {
            nack--;
            reply("com.getpebble.action.app.RECEIVE_NACK", id);
            return;
        }
        if (hold) held.add(id); else reply("com.getpebble.action.app.RECEIVE_ACK", id);
        try {
            for (PebbleTuple t : PebbleDictionary.fromJson(intent.getStringExtra("msg_data"))) {
                if (t.key == 211) screenState = ((Number) t.value).intValue();
                else chunk(t.key, (byte[]) t.value);
            }
        } catch (JSONException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Acks the messages held back and stops holding. */
    public void release() {
        hold = false;
        for (int id : held) reply("com.getpebble.action.app.RECEIVE_ACK", id);
        held.clear();
    }

    private void reply(String action, int id) {
        context.sendBroadcast(new Intent(action).putExtra("transaction_id", id));
    }

    private void chunk(int key, byte[] data) throws IOException {
        keys.add(key);
        if (key >> 8 != sequence && !chunks.isEmpty()) {
            lost++;
            chunks.clear();
        }
        sequence = key >> 8;
        chunks.put(key & 0xff, data);
        byte[] first = chunks.get(0);
        if (first == null) return;
        int length = (first[3] & 0xff) | (first[4] & 0xff) << 8;
        if (chunks.size() * 136 < length) return;
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        for (byte[] b : chunks.values()) frame.write(b);
        chunks.clear();
        show(frame.toByteArray());
    }

    private void show(byte[] f) throws IOException {
        InputStream in = new LZMAInputStream(new ByteArrayInputStream(f, 5, f.length - 5), -1, f[0],
                (f[1] & 0xff) | (f[2] & 0xff) << 8);
        byte[] h = in.readNBytes(5);
        for (int i = 0; i < 5; i++) header[i] = h[i] & 0xff;
        int bits = header[0] == 0 ? 1 : 3, w = header[3], n = w * header[4];
        byte[] px = in.readNBytes((n * bits + 7) / 8);
        for (int i = 0; i < n; i++) {
            int colour = 0xff000000;
            for (int k = 0; k < bits; k++) {
                int bit = i * bits + k;
                if ((px[bit / 8] >> (7 - bit % 8) & 1) != 0) colour |= bits == 1 ? 0xffffff : 0xff0000 >> 8 * k;
            }
            screen.setPixel(header[1] + i % w, header[2] + i / w, colour);
        }
        frames++;
    }

    /** A button (key 213) or start/stop (key 214) message from the watch app, as an int8. */
    public void press(int key, int value) {
        PebbleDictionary d = new PebbleDictionary();
        d.addInt8(key, (byte) value);
        context.sendBroadcast(new Intent("com.getpebble.action.app.RECEIVE")
                .putExtra("uuid", CameraServiceBase.SERVICE_UUID)
                .putExtra("transaction_id", transaction++ & 0xff).putExtra("msg_data", d.toJsonString()));
    }

    /** Share of the screen's pixels in the given rectangle that are lit (any colour). */
    public double lit(int left, int top, int right, int bottom) {
        int on = 0;
        for (int y = top; y < bottom; y++)
            for (int x = left; x < right; x++)
                if ((screen.getPixel(x, y) & 0xffffff) != 0) on++;
        return on / (double) ((right - left) * (bottom - top));
    }

    public void savePng(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
