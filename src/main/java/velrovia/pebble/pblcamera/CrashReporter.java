/*
 * Handles an uncaught exception by writing a plain-text report, opening it as a mail to send, and
 * then ending the process. The report holds the package and version names, the stack trace, and
 * device and firmware fields from Build.
 */
package velrovia.pebble.pblcamera;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashReporter implements Thread.UncaughtExceptionHandler {
    public Context context;
    private final String newline = "\n";
    public CrashReporter(Context context) {
        this.context=context;
    }
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        StringWriter stackTrace = new StringWriter();
        e.printStackTrace(new PrintWriter(stackTrace));
        StringBuilder errorReport = new StringBuilder();
        errorReport.append(context.getPackageName()+"\n");
        try {
            // If the lookup fails, the version line stays empty and the report goes on.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            errorReport.append(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException ex)
        {
            ex.printStackTrace();
        }
        errorReport.append("\n");
        errorReport.append("\n");
        errorReport.append(stackTrace.toString()).append(newline);
        errorReport.append(newline);
        errorReport.append("DEVICE INFORMATION").append(newline);
        errorReport.append("Brand: ").append(Build.BRAND)
                .append(newline);
        errorReport.append("Device: ").append(Build.DEVICE)
                .append(newline);
        errorReport.append("Model: ").append(Build.MODEL)
                .append(newline);
        errorReport.append("Id: ").append(Build.ID)
                .append(newline);
        errorReport.append("Product: ").append(Build.PRODUCT)
                .append(newline);
        errorReport.append(newline);
        errorReport.append("FIRMWARE").append(newline);
        errorReport.append("SDK: ").append(Build.VERSION.SDK_INT)
                .append(newline);
        errorReport.append("Release: ").append(Build.VERSION.RELEASE)
                .append(newline);
        errorReport.append("Incremental: ")
                .append(Build.VERSION.INCREMENTAL);

        // ACTION_VIEW on a mailto URI opens whichever app handles mail links.
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        // The report is the mail's body, encoded so that characters such as &, # and % stay in it.
        Uri uri = Uri.parse("mailto:crash-reports@example.com?subject=ERROR&body=" + Uri.encode(errorReport.toString()));

        // Required because context need not be an Activity, and starting an activity from any
        // other context needs a new task.
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        sendIntent.setData(uri);

        try {
            context.startActivity(sendIntent);
        } catch (ActivityNotFoundException ex) {
            // With no mail app the report is lost, but the process still ends.
            ex.printStackTrace();
        }
        // Ends the process so that it does not carry on after the crash; System.exit(10) follows
        // as a second way to end it.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }
}
