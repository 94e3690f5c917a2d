package velrovia.pebble.pblcamera;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Settings activity.
 */
public class PrefActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static CrashReporter crashHandler;
    /**
     * This is compared with the stored AppVersionInstalled. Raising it makes existing users get
     * the reinstall prompt.
     */
    private static int appVersion = 37; //version of bundled pebble app
    private ListPreference mediaStorageDirPref;
    private ListPreference cameraFacingPref;
    private ListPreference flashModePref;
    private ListPreference photoResolutionPref;
    private ListPreference videoResolutionPref;
    private ListPreference qualityPreviewPref;
    private ListPreference screenStatePref;

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
        AppLog.debug("PrefActivity.onSharedPreferenceChanged key: " + key);
        switch (key) {
            case "mediaStorageDir":
                String dir = getMediaStorageDir(this);
                mediaStorageDirPref.setSummary(dir);
                break;
            case "CameraFacing":
                refreshResolutionEntries();
                // Entries are rebuilt first because each facing has its own resolution lists and
                // stored choices. "0" means back; any other value shows front.
                cameraFacingPref.setSummary(cameraFacingPref.getValue().equals("0") ? getString(R.string.back) : getString(R.string.front));
                break;
            case "QualityPreview":
                updateQualitySummary();
                break;
            case "FlashMode":
                String value = flashModePref.getValue();
                flashModePref.setSummary(value.equals("auto") ? getString(R.string.auto) : (value.equals("on") ? getString(R.string.on) : getString(R.string.off)));
                break;
            case "SCREENSTATE":
                screenStatePref.setSummary(screenStatePref.getValue().equals("1") ? getString(R.string.alwayson) : getString(R.string.auto));
                break;
            case "photoResolution":
                // The single photoResolution list holds the choice for the current facing only. It
                // is copied into the per-facing key so that switching facing can restore each
                // camera's choice.
                if (getCameraFacing(this) == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    setPhotoResolutionBack(photoResolutionPref.getValue());
                } else {
                    setPhotoResolutionFront(photoResolutionPref.getValue());
                }
                photoResolutionPref.setSummary(photoResolutionPref.getValue());
                break;
            case "videoResolution":
                if (getCameraFacing(this) == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    setVideoResolutionBack(videoResolutionPref.getValue());
                } else {
                    setVideoResolutionFront(videoResolutionPref.getValue());
                }
                videoResolutionPref.setSummary(videoResolutionPref.getValue());
                break;

        }
        // Every key is forwarded, including keys with no case above. The per-facing writes in the
        // resolution cases fire this listener again with their own keys, so the service also gets
        // those.
        notifyServiceUpdatePrefs(key);
    }

    /**
     * updates summary for quality preference
     */
    private void updateQualitySummary() {
        // findPreference returns null when the key is missing from the XML. A value outside 0..3
        // leaves the summary unchanged.
        if (qualityPreviewPref != null) {
            switch (qualityPreviewPref.getValue()) {
                case "0":
                    qualityPreviewPref.setSummary(getString(R.string.low));
                    break;
                case "1":
                    qualityPreviewPref.setSummary(getString(R.string.def));
                    break;
                case "2":
                    qualityPreviewPref.setSummary(getString(R.string.high));
                    break;
                case "3":
                    qualityPreviewPref.setSummary(getString(R.string.highest));
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        AppLog.debug("PrefActivity.onCreate()");
        super.onCreate(savedInstanceState);
        // The handler is static and outlives activity instances. Only its context is swapped to
        // the newest activity.
        if (crashHandler == null) {
            crashHandler = new CrashReporter(this);
        }
        crashHandler.context = this;
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        // The XML must be loaded before any findPreference call below.
        addPreferencesFromResource(R.xml.preference);
        mediaStorageDirPref = (ListPreference) findPreference("mediaStorageDir");
        // mediaStorageDirPref must be assigned before this runs.
        initMediaStorageDir();
        cameraFacingPref = (ListPreference) findPreference("CameraFacing");
        cameraFacingPref.setSummary(cameraFacingPref.getValue().equals("0") ? getString(R.string.back) : getString(R.string.front));
        flashModePref = (ListPreference) findPreference("FlashMode");
        String value = flashModePref.getValue();
        flashModePref.setSummary(value.equals("auto") ? getString(R.string.auto) : (value.equals("on") ? getString(R.string.on) : getString(R.string.off)));
        qualityPreviewPref = (ListPreference) findPreference("QualityPreview");
        updateQualitySummary();
        screenStatePref = (ListPreference) findPreference("SCREENSTATE");
        screenStatePref.setSummary(screenStatePref.getValue().equals("1") ? getString(R.string.alwayson) : getString(R.string.auto));
        // Their entries are filled later by refreshResolutionEntries, from the stored resolution
        // sets.
        photoResolutionPref = (ListPreference) findPreference("photoResolution");
        videoResolutionPref = (ListPreference) findPreference("videoResolution");
        new Thread(new ResolutionProbeRunnable(this)).start();

        // AppInstalled is set once the install intent has been accepted by some activity, not when
        // the install finishes. The version check is reached only after that.
        if (!isAppInstalled(this)) //have we already offered to install app?
        {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.wantinstallapp)
                    .setNegativeButton(android.R.string.no, null)
                    .setPositiveButton(android.R.string.ok, new InstallAppClickListener(this)).show();
        } else if (getInstalledAppVersion(this) < appVersion) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.needreinstallapp)
                    .setPositiveButton(android.R.string.ok, new InstallAppClickListener(this)).show();
        }

        findPreference(getText(R.string.preference_key_read_me)).setOnPreferenceClickListener(new ReadMeClickListener(this));
        findPreference(getText(R.string.preference_key_email_link)).setOnPreferenceClickListener(new EmailLinkClickListener(this));
        findPreference(getText(R.string.preference_key_rate_app_link)).setOnPreferenceClickListener(new RateAppClickListener(this));
        findPreference("installapp").setOnPreferenceClickListener(new InstallAppClickListener(this));
    }

    /**
     * initialise mediaStorageDir preference in preferences
     */
    @SuppressLint("NewApi")
    private void initMediaStorageDir() {
        File defaultDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "/Camera");
        List<String> entries = new LinkedList<String>();
        entries.add(defaultDir.getAbsolutePath());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] sds = getExternalFilesDirs(Environment.DIRECTORY_DCIM);
            for (File sd : sds) {
                // getExternalFilesDirs can return null entries for storage that is not available.
                if (sd != null) {
                    // Storage paths containing "emulated/0" are left out. The DCIM/Camera default
                    // is always the first entry.
                    String primarySd = "emulated/0"; // not visible for user
                    if (!sd.getAbsolutePath().contains(primarySd)) {
                        entries.add(sd.getAbsolutePath());
                    }
                }
            }
        }
        // Entries and values are the same absolute paths, so the stored value is the directory
        // path itself.
        mediaStorageDirPref.setEntryValues(entries.toArray(new CharSequence[entries.size()]));
        mediaStorageDirPref.setEntries(entries.toArray(new CharSequence[entries.size()]));
        // This call may create the directory.
        String dir = getMediaStorageDir(this);
        mediaStorageDirPref.setValue(dir);
        mediaStorageDirPref.setSummary(dir);
    }

    /**
     * returns the media storage directory (creates if neccessary)
     *
     * @param context context
     * @return the directory path
     */
    static String getMediaStorageDir(Context context) {
        // Creating the directory is a side effect. The method returns null when the directory
        // cannot be created, so callers receive null in that case.
        File def = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "/Camera");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String dir = prefs.getString("mediaStorageDir", def.getAbsolutePath());
        File storageDir = new File(dir);
        if (!storageDir.exists()) {
            if (!storageDir.mkdirs()) {
                AppLog.error("failed to create directory");
                dir = null;
            }
        }
        return dir;
    }

    /**
     * Install the Pebble App (bundled in .apk assets)
     * Copies the pbw file to the external cache dir and opens it with a VIEW intent.
     */
    public static void installBundledApp(Context context) {
        String filename = "PblCamera.pbw";
        // Each call overwrites the previous copy in the external cache dir.
        File outfile = new File(context.getExternalCacheDir(), filename);
        System.out.println(outfile.getAbsolutePath());
        AssetManager amanager = context.getAssets();
        InputStream instream = null;
        OutputStream outstream = null;
        try {
            instream = amanager.open(filename);
            outstream = new FileOutputStream(outfile);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = instream.read(buffer)) > 0) {
                outstream.write(buffer, 0, read);
            }
            outstream.close();
            instream.close();
        } catch (IOException e) {
            e.printStackTrace();
            // No view intent is sent for a missing or partial copy, and the app is not marked
            // installed, so the offer comes again.
            return;
        } finally {
            try {
                if (outstream != null) outstream.close();
                if (instream != null) instream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent(Intent.ACTION_VIEW); //View or install bundled app (pbw file)
        Uri uri = Uri.fromFile(outfile);
        intent.setDataAndType(uri, "application/octet-stream");
        try {
            context.startActivity(intent);
            // This is marked only if an activity accepted the intent, so a missing handler leads
            // to a new offer on the next start.
            markAppInstalled(context);
        } catch (ActivityNotFoundException anf) {
            new AlertDialog.Builder(context)
                    .setMessage(R.string.installapperror)
                    .setNegativeButton(android.R.string.ok, null).show();
        }
    }

    /**
     * mark the app as installed in SharedPreferences
     *
     * @param context context
     */
    static void markAppInstalled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("AppInstalled", true);
        // This records the bundled version so the reinstall prompt in onCreate stops until
        // appVersion is raised.
        editor.putInt("AppVersionInstalled", appVersion);
        // commit writes synchronously, so the flags are on disk before this method returns.
        editor.commit();
    }

    /**
     * return true if we already have offered to install the app
     *
     * @param context context
     * @return boolean
     */
    static boolean isAppInstalled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("AppInstalled", false);
    }

    /**
     * return installed version of app
     *
     * @param context context
     * @return integer version
     */
    static int getInstalledAppVersion(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt("AppVersionInstalled", 0);
    }

    /**
     * Create the Alert dialog box for Preference page (uses <code>onCreateDialog(...)</code>)
     *
     * @param id dialogID
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Only id 1, the read-me dialog, is known. Any other id returns null.
        Dialog dialog;
        switch (id) {
            case 1:
                dialog = createReadMeDialog();
                break;
            default:
                AppLog.debug("PrefActivity.onCreateDialog(...) Not a valid dialog id: " + id);
                dialog = null;
        }
        return dialog;
    }

    private Dialog createReadMeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.preference_option_read_me_txt)
                .setTitle(R.string.preference_option_read_me)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(android.R.string.ok, new ReadMeDialogOkListener(this));
        return builder.create();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.debug("PrefActivity.onResume()");
        // Summaries follow preference changes only while the activity is resumed. Changes made
        // while it is paused are not reflected here.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * should we show photo or video result
     *
     * @param context context
     * @return true if it should be shown
     */
    public static boolean shouldShowPhotoResult(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("showPhotoResult", true);
    }

    /**
     * if enabled the tap shake mode will be performed
     *
     * @param context context
     * @return return true if mode is enabled
     */
    public static boolean isTapShakeEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("tapshake", false);
    }

    /**
     * return self-timer duration in seconds
     *
     * @param context context
     * @return self-timer duration in seconds
     */
    static int getSelfTimerDuration(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The duration is read with getInt, so whatever writes selftimerduration must store an
        // int.
        return prefs.getInt("selftimerduration", 2);
    }

    /**
     * returns the Camera Id to use (back/front)
     *
     * @param context context
     * @return cameraid
     */
    static int getCameraFacing(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored value is the string of a ListPreference. A value that is not numeric makes
        // parseInt throw.
        return Integer.parseInt(prefs.getString("CameraFacing", "0"));
    }

    /**
     * return preview quality
     *
     * @param context context
     * @return preview quality
     */
    static int getQualityPreview(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The default "1" shows the def summary.
        return Integer.parseInt(prefs.getString("QualityPreview", "1"));
    }

    /**
     * return preferred flash mode
     *
     * @param context context
     * @return the flash mode
     */
    static String getFlashMode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The default FLASH_MODE_AUTO is "auto", which matches the summary check in
        // onSharedPreferenceChanged.
        return prefs.getString("FlashMode", Camera.Parameters.FLASH_MODE_AUTO);
    }

    /**
     * return photo resolution for back camera
     *
     * @param context context
     * @return resolution
     */
    static String getPhotoResolutionBack(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // An empty string means no resolution has been chosen yet; probeCameraResolutions fills in
        // the first entry.
        return prefs.getString("FotoResolutionBack", "");
    }

    /**
     * return photo resolution for front camera
     *
     * @param context context
     * @return resolution
     */
    static String getPhotoResolutionFront(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("FotoResolutionFront", "");
    }

    /**
     * returns the photo resolutions of back camera
     *
     * @return sorted resolution descriptors
     */
    private List getPhotoResolutionsBack() {
        // This returns the sorted values with the prefix removed. If no set is stored it returns
        // an empty list.
        List<String> res = new ArrayList();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Set<String> resolutionsback = prefs.getStringSet("FotoResolutionSetBack", null);
        if (resolutionsback != null) {
            for (String r : resolutionsback) {
                res.add(r);
            }
            Collections.sort(res);
            List<String> resclean = new ArrayList<>();
            // substring(1) strips exactly one character, which matches the one-digit counter
            // prefix written by probeCameraResolutions.
            for (String r : res) { //copy because we need to remove first character
                resclean.add(r.substring(1));
            }
            res = resclean;
        }
        return res;
    }

    /**
     * returns the photo resolutions of front camera
     *
     * @return sorted resolution descriptors
     */
    private List getPhotoResolutionsFront() {
        List<String> res = new ArrayList();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Set<String> resolutionsfront = prefs.getStringSet("FotoResolutionSetFront", null);
        if (resolutionsfront != null) {
            for (String r : resolutionsfront) {
                res.add(r);
            }
            Collections.sort(res);
            List<String> resclean = new ArrayList<>();
            for (String r : res) { //copy because we need to remove first character
                resclean.add(r.substring(1));
            }
            res = resclean;
        }
        return res;
    }

    /**
     * return video resolution for back camera
     *
     * @param context context
     * @return resolution
     */
    static String getVideoResolutionBack(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("VideoResolutionBack", "");
    }

    /**
     * return video resolution for front camera
     *
     * @param context context
     * @return resolution
     */
    static String getVideoResolutionFront(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("VideoResolutionFront", "");
    }

    /**
     * returns the video resolutions of back camera
     *
     * @return allowed resolution descriptors
     */
    private List getVideoResolutionsBack() {
        List<String> res = new ArrayList();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Set<String> resolutionsback = prefs.getStringSet("VideoResolutionSetBack", null);
        if (resolutionsback != null) {
            for (String r : resolutionsback) {
                res.add(r);
            }
            Collections.sort(res);
            List<String> resclean = new ArrayList<>();
            for (String r : res) { //copy because we need to remove first character
                resclean.add(r.substring(1));
            }
            res = resclean;
        }
        return res;
    }

    /**
     * returns the video resolutions of front camera
     *
     * @return allowed resolution descriptors
     */
    private List getVideoResolutionsFront() {
        List<String> res = new ArrayList();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Set<String> resolutionsfront = prefs.getStringSet("VideoResolutionSetFront", null);
        if (resolutionsfront != null) {
            for (String r : resolutionsfront) {
                res.add(r);
            }
            Collections.sort(res);
            List<String> resclean = new ArrayList<>();
            for (String r : res) { //copy because we need to remove first character
                resclean.add(r.substring(1));
            }
            res = resclean;
        }
        return res;
    }

    /**
     * sets the camera to use (back/front)
     *
     * @param cameraid cameraid
     * @param context  context
     */
    static void setCameraFacing(Context context, int cameraid) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // The value is stored as a string because the CameraFacing ListPreference and
        // getCameraFacing read it with getString. Storing an int here would break both.
        editor.putString("CameraFacing", "" + cameraid);
        editor.commit();
    }

    /**
     * sets flash mode
     *
     * @param context   context
     * @param flashMode pass Camera.Parameters flash mode
     */
    static void setFlashMode(Context context, String flashMode) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("FlashMode", flashMode);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        // Readers in the same process see the new value immediately.
        editor.apply();
    }

    /**
     * set photo resolution for back camera
     *
     * @param resolution descriptor
     */
    private void setPhotoResolutionBack(String resolution) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("FotoResolutionBack", resolution);
        editor.apply();
    }

    /**
     * set photo resolution for front camera
     *
     * @param resolution descriptor
     */
    private void setPhotoResolutionFront(String resolution) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("FotoResolutionFront", resolution);
        editor.apply();
    }

    /**
     * sets the allowed photo resolutions for back camera
     *
     * @param context     context
     * @param resolutions the resolutions to allow
     */
    public static void setPhotoResolutionsBack(Context context, Set resolutions) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("FotoResolutionSetBack", resolutions);
        editor.apply();
    }

    /**
     * sets the allowed photo resolutions for front camera
     *
     * @param context     context
     * @param resolutions the resolutions to allow
     */
    public static void setPhotoResolutionsFront(Context context, Set resolutions) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("FotoResolutionSetFront", resolutions);
        editor.apply();
    }

    /**
     * set video resolution for back camera
     *
     * @param resolution descriptor
     */
    private void setVideoResolutionBack(String resolution) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("VideoResolutionBack", resolution);
        editor.apply();
    }

    /**
     * set video resolution for front camera
     *
     * @param resolution descriptor
     */
    private void setVideoResolutionFront(String resolution) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("VideoResolutionFront", resolution);
        editor.apply();
    }

    /**
     * sets the allowed video resolutions for back camera
     *
     * @param context     context
     * @param resolutions the resolutions to allow
     */
    public static void setVideoResolutionsBack(Context context, Set resolutions) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("VideoResolutionSetBack", resolutions);
        editor.apply();
    }

    /**
     * sets the allowed video resolutions for front camera
     *
     * @param context     context
     * @param resolutions the resolutions to allow
     */
    public static void setVideoResolutionsFront(Context context, Set resolutions) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("VideoResolutionSetFront", resolutions);
        editor.apply();
    }

    /**
     * return screen state to set (auto/always on)
     *
     * @param context context
     * @return the state
     */
    static int getScreenState(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The default "2" shows as auto in the summary, because any value other than "1" does.
        return Integer.parseInt(prefs.getString("SCREENSTATE", "2"));
    }

    /**
     * Notifies service that prefs have changed.
     *
     * @param key name of preference that changed
     */
    private void notifyServiceUpdatePrefs(String key)
    {
        Intent intent = new Intent(this, PblCameraService.class);
        intent.setAction("velrovia.pebble.pblcamera.action.updateprefs");
        intent.putExtra("key",key);
        // The changed key is sent as the "key" extra with the updateprefs action; the service
        // decides what to reload.
        startService(intent);
    }

    /**
     * Refreshes the resolution entries both photo and video depending
     * on current camera facing.
     */
    final void refreshResolutionEntries()
    {
        String selPhotoResolution = "";
        String selVideoResolution = "";
        List<String> entriesphoto = new LinkedList<String>();
        List<String> entriesvideo = new LinkedList<String>();
        // Only the back facing reads the back-camera keys; every other value reads the
        // front-camera keys.
        if (getCameraFacing(this) == Camera.CameraInfo.CAMERA_FACING_BACK) {
            selPhotoResolution = getPhotoResolutionBack(this);
            selVideoResolution = getVideoResolutionBack(this);
            List<String> photores = getPhotoResolutionsBack();
            for (String r : photores) {
                entriesphoto.add(r);
            }
            List<String> videores = getVideoResolutionsBack();
            for (String r : videores) {
                entriesvideo.add(r);
            }
        } else {
            selPhotoResolution = getPhotoResolutionFront(this);
            selVideoResolution = getVideoResolutionFront(this);
            List<String> photores = getPhotoResolutionsFront();
            for (String r : photores) {
                entriesphoto.add(r);
            }
            List<String> videores = getVideoResolutionsFront();
            for (String r : videores) {
                entriesvideo.add(r);
            }
        }
        // update list preference
        photoResolutionPref.setEntryValues(entriesphoto.toArray(new CharSequence[entriesphoto.size()]));
        photoResolutionPref.setEntries(entriesphoto.toArray(new CharSequence[entriesphoto.size()]));
        // An empty string means no choice is stored for this facing. The list then keeps its
        // current value.
        if (!selPhotoResolution.isEmpty()) {
            photoResolutionPref.setValue(selPhotoResolution);
            photoResolutionPref.setSummary(selPhotoResolution);
        }
        videoResolutionPref.setEntryValues(entriesvideo.toArray(new CharSequence[entriesvideo.size()]));
        videoResolutionPref.setEntries(entriesvideo.toArray(new CharSequence[entriesvideo.size()]));
        if (!selVideoResolution.isEmpty()) {
            videoResolutionPref.setValue(selVideoResolution);
            videoResolutionPref.setSummary(selVideoResolution);
        }
    }

    /**
     * returns true if resolutions already have been initialised,
     * else false
     *
     * @return true if already initialised
     */
    private boolean areResolutionsInited() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean("ResolutionsInited", false);
    }

    /**
     * marks that resolutions have already been initialised
     * (so they will not be fetched again)
     */
    private void markResolutionsInited() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ResolutionsInited", true);
        // commit is synchronous, so the flag is stored before the reload is posted.
        editor.commit();
    }

    /**
     * Probe resolutions (photo+video) of cameras (number depending on device)
     */
    final void probeCameraResolutions() {
        // UI work goes through runOnUiThread, so this may run on a background thread. Camera.open
        // blocks while the camera is being opened.
        if (!areResolutionsInited()) //else we've been here before (see markResolutionsInited)
        {
            //open camera, get sizes in preferences, release
            Camera camera;
            Camera.CameraInfo ci = new Camera.CameraInfo();
            // Each camera is opened, read and released in turn. A later camera with the same
            // facing overwrites the sets stored for the earlier one.
            int numberOfCameras = Camera.getNumberOfCameras();
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.getCameraInfo(i, ci);
                try {
                    camera = Camera.open(i);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    AppLog.error("Camera not available", e);
                    // An open failure aborts the whole probe. Remaining cameras are skipped, the
                    // probe is not marked done and the reload on the UI thread is not posted.
                    return;
                }
                if (camera == null) {
                    AppLog.error("mCamera is null");
                    return;
                }
                Camera.Parameters params = camera.getParameters();
                List<Camera.Size> sizes = params.getSupportedPictureSizes();
                int counter = 0;
                Set<String> resos = new HashSet<String>();
                for (Camera.Size s : sizes) {
                    String descr;
                    float aspr = ((float) s.width / s.height);
                    // The threshold 1.55 falls between 4:3 (1.33) and 16:9 (1.78). Anything wider
                    // than 1.55 gets the wide label.
                    if (aspr > 1.55) {
                        descr = " (16:19)";
                    } else {
                        descr = " (4:3)";
                    }
                    // Example: 4000x3000 gives 12.0 MP, rounds to 12 and has aspect 1.33, so it
                    // becomes "12MP 4000x3000 (4:3)". 1920x1080 gives 2.07 MP, shown as 2MP, with
                    // aspect 1.78, which is above 1.55.
                    String res = Math.round(s.width * s.height / 1e6f) + "MP "+s.width+"x"+ s.height + descr;
                    // The counter prefix survives the unordered HashSet, so sorting the stored
                    // strings restores the camera's order. Sorting is by text, not number, so the
                    // prefix must stay one digit. With the cap of 8 the prefixes are 0..7; a tenth
                    // entry would sort "10..." before "2...".
                    resos.add(counter+res); //prefixed with counter to keep the order when sorting (and later cut it away again)
                    counter++;
                    // The cap keeps the counter prefix at one digit; see the sort in
                    // getPhotoResolutionsBack.
                    if (counter > 7) //only allow up to 8 sizes
                        break;
                }
                if (ci.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    setPhotoResolutionsBack(this, resos);
                    // An existing choice is kept; a default is written only when none is stored
                    // yet.
                    if (getPhotoResolutionBack(this).isEmpty()) {
                        List<String> resosback = getPhotoResolutionsBack();
                        // The sets were just stored with apply, which updates the in-memory
                        // preferences at once, so this read-back sees them. Entry 0 is the first
                        // size the camera reported.
                        String resoback = resosback.get(0);
                        setPhotoResolutionBack(resoback);
                    }
                } else {
                    setPhotoResolutionsFront(this, resos);
                    if (getPhotoResolutionFront(this).isEmpty()) {
                        List<String> resosfront = getPhotoResolutionsFront();
                        String resofront = resosfront.get(0);
                        setPhotoResolutionFront(resofront);
                    }
                }
                counter = 0;
                String descrip = "";
                resos = new HashSet<String>();
                // The loop counts down from the highest quality, so prefix 0 is the best profile
                // the camera has. That entry becomes the default when no video resolution is
                // stored yet.
                for (int k = CamcorderProfile.QUALITY_2160P; k >= CamcorderProfile.QUALITY_480P; k--) {
                    // The constant range from QUALITY_2160P down to QUALITY_480P contains
                    // QUALITY_QVGA, which is skipped.
                    if (k == CamcorderProfile.QUALITY_QVGA) {
                        continue;
                    }
                    if (CamcorderProfile.hasProfile(i, k)) {
                        switch (k) {
                            case CamcorderProfile.QUALITY_2160P:
                                descrip = "Ultra HD 2160p";
                                break;
                            case CamcorderProfile.QUALITY_1080P:
                                descrip = "Full HD 1080p";
                                break;
                            case CamcorderProfile.QUALITY_720P:
                                descrip = "HD 720p";
                                break;
                            case CamcorderProfile.QUALITY_480P:
                                descrip = "SD 480p";
                                break;
                            default:
                                break;
                        }
                        resos.add(counter+descrip);
                        counter++;
                    }
                }
                if (ci.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    setVideoResolutionsBack(this, resos);
                    if (getVideoResolutionBack(this).isEmpty() && !resos.isEmpty()) {
                        List<String> vidosback = getVideoResolutionsBack();
                        String vidoback = vidosback.get(0);
                        setVideoResolutionBack(vidoback);
                    }
                } else {
                    setVideoResolutionsFront(this, resos);
                    if (getVideoResolutionFront(this).isEmpty() && !resos.isEmpty()) {
                        List<String> vidosfront = getVideoResolutionsFront();
                        String vidofront = vidosfront.get(0);
                        setVideoResolutionFront(vidofront);
                    }
                }
                // Releasing here lets the next camera in the loop be opened.
                camera.release();
            }
            // The flag is set only after every camera is stored, so an open failure causes a new
            // probe on the next start.
            markResolutionsInited();
            runOnUiThread(new ResolutionRefreshTask(this));
            return;
        } else {
            // Even when nothing is probed, the entries are rebuilt from the stored sets on the UI
            // thread.
            runOnUiThread(new ResolutionRefreshTask(this)); //this is just to make sure that resolution entries are shown correctly
        }
    }
}
