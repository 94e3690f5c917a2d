/*
 * Exercises the settings screen under Robolectric. Each test builds a PrefActivity through its
 * lifecycle, then drives preferences by setting values or calling their click listeners. It checks
 * the resulting summaries, the services and activities recorded by the shadow application, the
 * dialogs shown and the default shared preferences. Cameras and camcorder profiles are registered
 * with the shadows before the activity opens, because the probe that fills the resolution lists
 * reads them on the first open. Lists filled off the main thread are awaited by polling while
 * idling the main looper.
 */
package velrovia.pebble.pblcamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowProcess;

// PrefActivity is opened directly (as the service notice does): LauncherActivity adds only the
// ad check, which would look up the ad server's name.
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * A new application, shadow and preference store serve each test; the shadow queues the
     * services and activities the screen starts, and the helpers below consume them in order.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication sa = shadowOf(app);
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @After
    public void dropCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(null); // onCreate installs it JVM-wide
    }

    /**
     * setup() runs create, start and resume, so the preferences are inflated and their listeners
     * attached before a test looks them up.
     */
    PrefActivity open() {
        return Robolectric.buildActivity(PrefActivity.class).setup().get();
    }

    ListPreference list(PrefActivity a, String key) {
        return (ListPreference) a.findPreference(key);
    }

    /**
     * Calls the preference's own click listener directly and requires it to report the click as
     * handled; a preference with no listener fails here with a NullPointerException.
     */
    void click(PrefActivity a, String key) {
        Preference p = a.findPreference(key);
        assertTrue(p.getOnPreferenceClickListener().onPreferenceClick(p));
    }

    /**
     * Setting the value must relabel the summary with the chosen entry and also start
     * PblCameraService with the updateprefs action carrying this preference's key.
     * getNextStartedService takes the oldest start not yet read, so no other service start may be
     * pending.
     */
    void change(ListPreference p, String value, String summary) {
        p.setValue(value);
        assertEquals(summary, p.getSummary());
        Intent i = sa.getNextStartedService();
        assertEquals("velrovia.pebble.pblcamera.action.updateprefs", i.getAction());
        assertEquals(PblCameraService.class.getName(), i.getComponent().getClassName());
        assertEquals(p.getKey(), i.getStringExtra("key"));
    }

    void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog posts its button clicks
    }

    /** The probe (or the refresh after it) fills the lists from a background thread. */
    void awaitLists(ListPreference p) throws InterruptedException {
        // Polls at most 500 times, 10 ms apart (about five seconds), idling the main looper each
        // round so results posted from the background thread are applied; on timeout it returns
        // quietly and the caller's assertions fail.
        for (int n = 0; n < 500 && (p.getEntries() == null || p.getEntries().length == 0); n++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void changesUpdateSummariesAndReachService() {
        PrefActivity a = open();
        assertEquals("Back", list(a, "CameraFacing").getSummary());
        assertEquals("Auto", list(a, "FlashMode").getSummary());
        assertEquals("Default", list(a, "QualityPreview").getSummary());
        assertEquals("Auto", list(a, "SCREENSTATE").getSummary());
        change(list(a, "CameraFacing"), "1", "Front");
        change(list(a, "FlashMode"), "on", "On");
        change(list(a, "QualityPreview"), "3", "Highest");
        change(list(a, "SCREENSTATE"), "1", "Always on");
    }

    /**
     * Registers a back camera with 720p and 1080p profiles and a front camera with only 480p;
     * video entries are then listed best first, and the first entry of each list is the default
     * value.
     */
    @Test
    public void firstOpenProbesCamerasAndFacingSwapsLists() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        addProfile(0, CamcorderProfile.QUALITY_720P);
        addProfile(0, CamcorderProfile.QUALITY_1080P);
        addProfile(1, CamcorderProfile.QUALITY_480P);

        PrefActivity a = open();
        ListPreference photo = list(a, "photoResolution"), video = list(a, "videoResolution");
        awaitLists(photo);
        assertEquals(Arrays.asList("0MP 320x240 (4:3)", "0MP 640x480 (4:3)", "0MP 800x600 (4:3)"),
                Arrays.asList(photo.getEntries()));
        assertEquals("0MP 320x240 (4:3)", photo.getValue());
        assertEquals(Arrays.asList("Full HD 1080p", "HD 720p"), Arrays.asList(video.getEntries()));
        assertEquals("Full HD 1080p", video.getValue());

        // Choosing front swaps in the front lists and resets the photo value to the first entry;
        // choosing back again restores the earlier back choice of 800x600, so each facing keeps
        // its own values.
        photo.setValue("0MP 800x600 (4:3)");
        list(a, "CameraFacing").setValue("1");
        assertEquals(Arrays.asList("SD 480p"), Arrays.asList(video.getEntries()));
        assertEquals("SD 480p", video.getValue());
        assertEquals("0MP 320x240 (4:3)", photo.getValue());
        list(a, "CameraFacing").setValue("0");
        assertEquals("0MP 800x600 (4:3)", photo.getSummary());
        assertEquals("Full HD 1080p", video.getValue());

        addProfile(0, CamcorderProfile.QUALITY_2160P); // a new probe would list it
        // A second open must reuse what the first probe stored rather than probe again, so 2160p
        // stays absent.
        ListPreference video2 = list(open(), "videoResolution");
        awaitLists(video2);
        assertEquals(Arrays.asList("Full HD 1080p", "HD 720p"), Arrays.asList(video2.getEntries()));
    }

    @Test
    public void probeWithoutVideoProfilesStillFillsTheLists() throws Exception {
        // The probe's thread reports failures through PrefActivity.crashHandler; replacing it with
        // a recorder captures an exception instead of ending the process, and the finally block
        // restores null for later tests.
        Throwable[] crash = new Throwable[1];
        PrefActivity.crashHandler = new CrashReporter(app) { // the probe runs on its own thread
            @Override public void uncaughtException(Thread t, Throwable e) { crash[0] = e; }
        };
        try {
            ShadowCamera.addCameraInfo(0, new Camera.CameraInfo()); // back, no camcorder profile
            PrefActivity a = open();
            ListPreference photo = list(a, "photoResolution");
            awaitLists(photo);
            assertNull(crash[0]);
            // With no camcorder profile the photo list still gets its three sizes and the video
            // list is empty rather than null.
            assertEquals(3, photo.getEntries().length);
            assertEquals(0, list(a, "videoResolution").getEntries().length);
        } finally {
            PrefActivity.crashHandler = null;
        }
    }

    /**
     * Every profile reports the same 640x480 size and rates, so the distinct video labels the
     * tests expect differ only by camera and quality constant.
     */
    static void addProfile(int camera, int quality) {
        ShadowCamcorderProfile.addProfile(camera, quality,
                ShadowCamcorderProfile.createProfile(30, quality, 2, 2, 1000000, 30, 640, 480, 3, 96000, 44100, 1));
    }

    /**
     * The first open offers the install; OK copies the asset and opens it. An open with version 37
     * stored shows no dialog, since the latest dialog is still the first one, while storing 36
     * makes the next open offer a reinstall.
     */
    @Test
    public void firstStartInstallsWatchAppThenOffersReinstallWhenOutdated() throws Exception {
        open();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.wantinstallapp), shadowOf(offer).getMessage());
        ok(offer);
        assertInstalled();

        open(); // up to date: no offer
        assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
        prefs.edit().putInt("AppVersionInstalled", 36).commit();
        open();
        assertEquals(app.getString(R.string.needreinstallapp),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /**
     * Checks that the cache copy matches the bundled asset byte for byte, that the next started
     * activity views that file, and that the installed flag and version 37 were stored; it must
     * follow the install with no other activity start between.
     */
    void assertInstalled() throws Exception {
        File copy = new File(app.getExternalCacheDir(), "PblCamera.pbw");
        try (InputStream in = app.getAssets().open("PblCamera.pbw")) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        Intent view = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(copy), view.getData());
        assertTrue(prefs.getBoolean("AppInstalled", false));
        assertEquals(37, prefs.getInt("AppVersionInstalled", 0));
    }

    @Test
    public void installPreferenceInstallsOrShowsErrorWithoutHandler() throws Exception {
        PrefActivity a = open();
        // With activity checking on, starting an intent no activity resolves fails, so the screen
        // must show the error dialog and store neither preference; switching the check off lets
        // the same click install.
        sa.checkActivities(true);
        click(a, "installapp");
        assertEquals(app.getString(R.string.installapperror),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(prefs.contains("AppInstalled"));
        assertFalse(prefs.contains("AppVersionInstalled"));

        sa.checkActivities(false);
        click(a, "installapp");
        assertInstalled();
    }

    @Test
    public void readMeEmailAndRateLinks() {
        PrefActivity a = open();
        click(a, "readme");
        // The read-me text is shown as managed dialog 1, and pressing its positive button
        // dismisses it.
        assertEquals(Integer.valueOf(1), shadowOf(a).getLastShownDialogId());
        AlertDialog readMe = (AlertDialog) shadowOf(a).getDialogById(1);
        assertTrue(readMe.isShowing());
        assertEquals(app.getString(R.string.preference_option_read_me_txt), shadowOf(readMe).getMessage());
        ok(readMe);
        assertFalse(readMe.isShowing());

        // Each link starts one view intent, read back in the order of the clicks.
        click(a, "emaillink");
        Intent mail = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        click(a, "rateapplink");
        Intent rate = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=velrovia.pebble.pblcamera", rate.getDataString());
    }

    @Test
    public void crashOpensMailWithReportAndEndsProcess() {
        open();
        // onCreate must have installed PrefActivity.crashHandler as the default handler.
        Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
        assertSame(PrefActivity.crashHandler, h);
        // The security manager turns System.exit into a SecurityException so the test JVM survives
        // and the exit status 10 can be read; every other permission check passes, and the manager
        // is removed in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission p) { }
            @Override public void checkPermission(Permission p, Object c) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            SecurityException exit = assertThrows(SecurityException.class,
                    () -> h.uncaughtException(Thread.currentThread(), new IllegalStateException("boom")));
            assertEquals("exit 10", exit.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // Besides exiting, the handler kills its own process and starts a mailto view whose
        // decoded body holds the package name, the exception with a stack trace through this test,
        // device details and the SDK level.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        Intent mail = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        String report = Uri.decode(mail.getDataString());
        assertTrue(report, report.startsWith("mailto:"));
        for (String part : new String[] {"body=velrovia.pebble.pblcamera\n", "java.lang.IllegalStateException: boom",
                "at velrovia.pebble.pblcamera.SettingsTest", "DEVICE INFORMATION\nBrand: ", "SDK: 35"}) {
            assertTrue(part, report.contains(part));
        }
    }
}
