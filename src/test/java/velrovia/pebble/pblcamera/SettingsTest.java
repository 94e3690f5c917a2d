package velrovia.pebble.pblcamera;

import static org.junit.Assert.*;

import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.ads.LauncherActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void launcherOpensSettingsWithSummaries() {
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals("Back", ((ListPreference) a.findPreference("CameraFacing")).getSummary());
        assertEquals("Auto", ((ListPreference) a.findPreference("FlashMode")).getSummary());
        assertEquals("Default", ((ListPreference) a.findPreference("QualityPreview")).getSummary());
        assertEquals("Auto", ((ListPreference) a.findPreference("SCREENSTATE")).getSummary());
    }
}
