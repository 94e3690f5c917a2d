package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import velrovia.pebble.pblcamera.PblCameraService;

/**
 * Stand-in for the phone's Android scheduling, which Robolectric leaves to the test: it runs the
 * main looper (and its clock) while the app's threads work, builds PblCameraService from the first
 * intent the app starts it with, hands the service the later ones, and destroys it once it has
 * stopped itself, as Android would.
 */
public class Phone {
    public ServiceController<PblCameraService> service;
    private int startId;

    /**
     * Destroys the service, as Android does when it goes, and runs on until the app has sent no
     * broadcast for half a second (its last frame and tasks done), at most 5 s.
     */
    public void close() {
        if (service != null) service.destroy();
        service = null;
        long[] last = {-1, 0};
        run(() -> {
            int sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
            if (sent != last[0]) {
                last[0] = sent;
                last[1] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - last[1] > 500;
        }, 5000);
    }

    /** Runs until the condition holds (true) or timeoutMs have passed (false). */
    public boolean run(BooleanSupplier until, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Intent start;
            while ((start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (service == null) service = Robolectric.buildService(PblCameraService.class, start).create();
                service.withIntent(start).startCommand(0, ++startId);
            }
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            if (until.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
