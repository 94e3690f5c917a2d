/*
 * Robolectric tests of the ad flow against a local AdServer over a temporary folder. They cover
 * the launcher's delayed check, AdActivity's choice of the first ad whose package is not
 * installed, the impression and click requests, the close buttons, and the advertising id read
 * through a Binder that answers like the id service. show writes the ad list and images into the
 * folder, and the server's recorded impressions and cleartext requests feed the assertions.
 */
package app.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import standin.AdServer;

// The JDK's own TLS reaches the ad server stand-in; Conscrypt as a provider breaks its EC groups
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AdsTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();
    AdServer server;

    @After public void stop() { if (server != null) server.close(); }

    /**
     * Replaces any running server, so one test can switch between an active and an inactive one,
     * and routes the app to the new server before any activity starts.
     */
    void start(boolean active) throws Exception {
        if (server != null) server.close();
        server = new AdServer(dir.getRoot(), active);
        server.routeAppHere();
    }

    Intent launch(boolean active) throws Exception {
        start(active);
        // Snapshots the live threads so that only those started by the launcher's onCreate are
        // joined below; no activity may start during setup itself.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Robolectric.buildActivity(LauncherActivity.class).setup();
        assertNull(shadowOf(app).getNextStartedActivity());
        // Unnamed threads get default names beginning with Thread-. Each new one gets up to 6 s,
        // and then the main looper runs whatever those threads posted.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(6000);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    void install(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * The name and the ad id share one value, so the shown title equals the id; creative adds the
     * full-image URL.
     */
    static String ad(String pkg, String id, boolean creative) {
        return "{\"packageName\":\"" + pkg + "\",\"name\":\"" + id + "\",\"adid\":\"" + id
                + "\",\"icon_url\":\"https://ads.example/icon.png\""
                + (creative ? ",\"creative\":\"https://ads.example/full.png\"}" : "}");
    }

    // the installed ad alone in the first list, then again before the wanted one in the second
    static String ads(boolean creative) {
        String installed = ad("test.installed", "ad1", creative);
        return "[{\"list\":[" + installed + "]},{\"list\":[" + installed + "," + ad("test.wanted", "ad2", creative) + "]}]";
    }

    AdActivity show(String adsJson) throws Exception {
        // Each PNG is as wide as its file name, so icon.png and full.png both decode to width 8,
        // which the width checks compare against.
        for (String name : new String[] {"icon.png", "full.png"})
            try (FileOutputStream out = new FileOutputStream(new File(dir.getRoot(), name))) {
                Bitmap.createBitmap(name.length(), 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        Files.writeString(new File(dir.getRoot(), "ads.json").toPath(), adsJson);
        if (server == null) start(true);
        return await(Robolectric.buildActivity(AdActivity.class).setup().get());
    }

    /**
     * Polls for up to 500 rounds of 20 ms, idling the main looper each time, until either layout
     * shows or the activity finishes.
     */
    AdActivity await(AdActivity a) throws InterruptedException {
        for (int i = 0; i < 500 && a.overlayLayout.getVisibility() != View.VISIBLE
                && a.imageLayout.getVisibility() != View.VISIBLE && !a.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return a;
    }

    static int width(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    @Test public void launcherOpensAdAfterWaitWhenActive() throws Exception {
        long t0 = System.nanoTime();
        assertEquals(AdActivity.class.getName(), launch(true).getComponent().getClassName());
        // The check waits at least 3 s before opening the ad.
        assertTrue(System.nanoTime() - t0 >= 3_000_000_000L);
        // An inactive server opens nothing.
        assertNull(launch(false));
    }

    @Test public void showsFirstAdNotInstalledElseFinishes() throws Exception {
        install("test.installed");
        AdActivity a = show(ads(false));
        assertEquals(View.VISIBLE, a.overlayLayout.getVisibility());
        // ad1's package is installed, so ad2, which is second in the second list, is the one
        // shown.
        assertEquals(8, width(a.findViewById(android.R.id.icon)));
        assertEquals("ad2", a.titleView.getText().toString());
        assertEquals(1, server.impressions.size());
        assertTrue(server.impressions.get(0).contains("\"adid\":\"ad2\""));
        // No advertising id service is bound here, so advid is empty.
        assertTrue(server.impressions.get(0).contains("\"advid\":\"\""));
        assertEquals("[]", server.cleartext.toString()); // the ad, impression and icon over HTTPS
        install("test.wanted");
        // With both packages installed no ad is left, and a body that is not JSON also ends the
        // activity.
        assertTrue(show(ads(false)).isFinishing());
        assertTrue(show("<html>").isFinishing());
    }

    @Test public void recreatedAdIsBuiltAgain() throws Exception {
        install("test.installed");
        show(ads(false));
        // A recreated activity still builds and shows the overlay.
        ActivityController<AdActivity> c = Robolectric.buildActivity(AdActivity.class).setup().recreate();
        assertEquals(View.VISIBLE, await(c.get()).overlayLayout.getVisibility());
        c.destroy();
    }

    @Test public void clickLoadsClickUrlAndStoreLinks() throws Exception {
        install("test.installed");
        AdActivity a = show(ads(true));
        assertEquals(View.VISIBLE, a.imageLayout.getVisibility());
        assertEquals(8, width(a.secondaryImage));
        // Clicking the creative finishes the activity and adds a WebView as the last content
        // child, which loads the click URL.
        a.secondaryImage.performClick();
        assertTrue(a.isFinishing());
        ViewGroup content = a.findViewById(android.R.id.content);
        WebView web = (WebView) content.getChildAt(content.getChildCount() - 1);
        String url = "https://ads.example/click?appid=YOUR_APP_ID&placementid=YOUR_PLACEMENT_ID&adid=ad2&advid=&androidid="
                + Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        ClickWebViewClient client = (ClickWebViewClient) shadowOf(web).getWebViewClient();
        // The client removes {id} before loading the redirect.
        client.shouldOverrideUrlLoading(web, "http://ads.example/go{id}?x=1");
        assertEquals("http://ads.example/go?x=1", shadowOf(web).getLastLoadedUrl());
        // no store link reached: the timeout task on the "http" thread opens the click URL after 10 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Intent opened = null;
        // Polls for up to 1 s, because the view intent is started from another thread.
        for (int i = 0; i < 100 && opened == null; i++) {
            Thread.sleep(10);
            opened = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(url, opened.getDataString());
        // A market link goes to the store package and sets clickDuration, so running the timeout
        // task again opens nothing.
        client.shouldOverrideUrlLoading(web, "market://details?id=test.wanted");
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("market://details?id=test.wanted", store.getDataString());
        assertTrue(client.clickListener.clickDuration > 0);
        new ClickTimeoutRunnable(client.clickListener, url).run();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test public void closeButtonsFinish() throws Exception {
        install("test.installed");
        // Both rounds use ads without a creative. The first round checks the overlay's close
        // button and the second the image layout's, each being the layout's last child.
        for (int i = 0; i < 2; i++) {
            AdActivity a = show(ads(false));
            ViewGroup layout = i == 0 ? a.overlayLayout : a.imageLayout;
            View close = layout.getChildAt(layout.getChildCount() - 1);
            // at the image's top right corner
            assertEquals(android.R.id.button1, ((RelativeLayout.LayoutParams) close.getLayoutParams()).getRule(RelativeLayout.ALIGN_RIGHT));
            close.performClick();
            assertTrue(a.isFinishing());
        }
    }

    /**
     * Checks the same interface token as AdIdProxy, then returns test-advid for code 1 and the int
     * 1 (true) for any other code.
     */
    static class IdService extends Binder {
        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
            reply.writeNoException();
            if (code == 1) reply.writeString("test-advid"); else reply.writeInt(1);
            return true;
        }
    }

    @Test public void advertisingIdFromPlayServicesElseEmpty() throws Exception {
        // On the main thread the lookup throws IllegalStateException; on a worker thread, before
        // any package is installed, it fails with NameNotFoundException.
        assertThrows(IllegalStateException.class, () -> AdActivity.getAdvertisingInfo(app));
        ExecutionException e = assertThrows(ExecutionException.class,
                () -> Executors.newSingleThreadExecutor().submit(() -> AdActivity.getAdvertisingInfo(app)).get());
        assertTrue(e.getCause() instanceof PackageManager.NameNotFoundException);
        install("com.android.vending");
        install("test.installed");
        // Binds the id-service intent to IdService, so the impression's advid is the id that
        // IdService returns.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "test.IdService"), new IdService());
        show(ads(false));
        assertTrue(server.impressions.get(0).contains("\"advid\":\"test-advid\""));
    }
}
