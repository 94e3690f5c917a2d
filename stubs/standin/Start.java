package standin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import app.ads.LauncherActivity;

/**
 * The start: runs the app here under Robolectric, its host, with the stand-ins. It opens the
 * launcher (settings screen, ad check against AdServer), then the watch starts the camera
 * (-Dcolor=1, or 2 for colour) looking at -Dscene=picture (or a drawn one) and presses
 * -Dbuttons=2,1,... one after another, -Dstep=ms apart (default 3000); -Dads=true makes the ad
 * server active. Every frame the watch shows is written to target/watch/frame-NNN.png; photos and
 * videos go to target/watch/media. Not a test:
 * mvn -q test -Dtest=standin.Start -Dbuttons=2,1,2,2,3
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SceneCamera.class)
public class Start {
    static final File OUT = new File("target/watch").getAbsoluteFile();
    static final String[] BUTTONS = {"", "mode/back", "shutter", "switch camera/delete", "", "",
            "self-timer", "flash", "tap/shake shutter"};
    final Phone phone = new Phone();
    Watch watch;
    int saved;

    @Test
    public void run() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File[] old = OUT.listFiles((d, n) -> n.startsWith("frame-"));
        if (old != null) for (File f : old) f.delete();
        File media = new File(OUT, "media");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("mediaStorageDir", media.getPath()).commit();
        String scenePath = System.getProperty("scene", "");
        SceneCamera.setUp(scenePath.isEmpty() ? drawScene() : BitmapFactory.decodeFile(scenePath));
        say("scene: " + (scenePath.isEmpty() ? "drawn 640x480" : scenePath));

        AdServer ads = new AdServer(new File("target/ads"), Boolean.getBoolean("ads"));
        ads.routeAppHere();
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The app's crash reporter ends the process: say what happened first
        Thread.UncaughtExceptionHandler crash = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            say("uncaught in " + t.getName() + ": " + e);
            e.printStackTrace(System.out);
            crash.uncaughtException(t, e);
        });
        say("launcher: settings screen open, ad check asked of the ad server stand-in (active="
                + Boolean.getBoolean("ads") + ")");

        watch = new Watch(app);
        int color = Integer.getInteger("color", 1);
        watch.press(214, color);
        say("watch: start camera, 214 = " + color);
        runFor(3, 30000);
        for (String b : System.getProperty("buttons", "").split(",")) {
            if (b.isBlank()) continue;
            int button = Integer.parseInt(b.trim());
            watch.press(213, button);
            say("watch: button " + button + " (" + (button < BUTTONS.length ? BUTTONS[button] : "?") + ")");
            runFor(Integer.MAX_VALUE, Integer.getInteger("step", 3000));
        }
        say("screen state on the watch (key 211): " + watch.screenState);
        say("service " + (phone.service == null ? "stopped" : "running") + "; closing it");
        phone.close();
        if (Boolean.getBoolean("ads")) phone.run(() -> Shadows.shadowOf(launcher).peekNextStartedActivity() != null, 5000);
        Intent ad = Shadows.shadowOf(launcher).getNextStartedActivity();
        say("ad check: " + (ad == null ? "no ad screen opened" : "opened " + ad.getComponent().getClassName()));
        ads.close();
        File[] made = media.listFiles();
        if (made != null) for (File f : made) say("media folder: " + f + " (" + f.length() + " bytes)");
        say(saved + " frames written to " + OUT + "/frame-NNN.png; shown in all (closing too): " + watch.frames);
    }

    // Runs the phone until the watch has shown that many frames or ms have passed, writing each frame
    void runFor(int frames, long ms) {
        phone.run(() -> {
            if (watch.frames > saved) {
                saved = watch.frames;
                File f = new File(OUT, String.format("frame-%03d.png", saved));
                try {
                    watch.savePng(f);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                int[] h = watch.header;
                say("frame " + saved + ": " + (h[0] == 0 ? "mono" : "colour") + " " + h[3] + "x" + h[4]
                        + " at " + h[1] + "," + h[2] + " -> " + f.getName());
            }
            return watch.frames >= frames;
        }, ms);
    }

    // Sky over a dark field, a sun and a house
    public static Bitmap drawScene() {
        Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        p.setShader(new LinearGradient(0, 0, 0, 300, 0xff3070e0, 0xffd0e8ff, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, 640, 300, p);
        p.setShader(null);
        p.setColor(0xff206020);
        c.drawRect(0, 300, 640, 480, p);
        p.setColor(Color.YELLOW);
        c.drawCircle(500, 90, 50, p);
        p.setColor(0xff802010);
        c.drawRect(120, 200, 300, 380, p);
        p.setColor(Color.WHITE);
        c.drawRect(180, 280, 240, 380, p);
        return b;
    }

    static void say(String s) {
        System.out.println("[start] " + s);
    }
}
