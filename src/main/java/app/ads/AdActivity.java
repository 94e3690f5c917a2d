package app.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import velrovia.pebble.pblcamera.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

public class AdActivity extends Activity {
    // Declaring all variables that will be used in the ad
    String appId = "YOUR_APP_ID";
    String placementId = "YOUR_PLACEMENT_ID";
    private ImageView primaryImage;
    ImageView secondaryImage;
    String host = "ads.example";
    private int variant;

    AsyncTask loadTask;
    TextView titleView;
    RelativeLayout imageLayout, overlayLayout;

    public static AdInfo getAdvertisingInfo(Context context) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }

        PackageManager pm = context.getPackageManager();
        pm.getPackageInfo("com.android.vending", 0);


        AdServiceConnection connection = new AdServiceConnection();
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Google Play connection failed");
        }
        try {
            AdIdProxy adInterface = new AdIdProxy(connection.getBinder());
            return new AdInfo(adInterface.getId(), adInterface.isLimitAdTrackingEnabled(true));
        } finally {
            context.unbindService(connection);
        }
    }

    // Function that handles a web server response
    static String readStream(InputStream is) {
        StringBuilder sb = new StringBuilder();
        BufferedReader rd = null;
        try {
            rd = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (rd != null) {
                try {
                    rd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Standard code to set up the Activity
        super.onCreate(savedInstanceState);
            // Built again when recreated: views made here are not restored
            overridePendingTransition(0, 0);
            Random rnd = new Random();
            // Select a variant for this ad
            variant = rnd.nextInt(3);
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            getWindow().setBackgroundDrawableResource(android.R.drawable.screen_background_dark_transparent);

            // Set up the overlay layout and the full image layout
            overlayLayout = new RelativeLayout(this);
            RelativeLayout.LayoutParams overlayParams =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);

            overlayLayout.setLayoutParams(overlayParams);
            imageLayout = new RelativeLayout(this);
            RelativeLayout.LayoutParams imageLayoutParams =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);

            imageLayout.setLayoutParams(imageLayoutParams);

            // Center add within layouts

            imageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            // Setup button and image

            primaryImage = new ImageView(this);

            secondaryImage = new ImageView(this);

            // Resize view based on image ratio
            primaryImage.setAdjustViewBounds(true);
            secondaryImage.setAdjustViewBounds(true);

            RelativeLayout.LayoutParams iParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            primaryImage.setId(android.R.id.button1);
            secondaryImage.setId(android.R.id.button1);

            // Center image
            iParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            int orientation = getResources().getConfiguration().orientation;

            titleView = new TextView(this);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30f);
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 54, getResources().getDisplayMetrics());

            titleView.setId(android.R.id.text1);

            titleView.setTextColor(Color.BLACK);

            titleView.setPadding(0, 0, 0, padding);

            ImageView iconButton = new ImageView(this);

            iconButton.setScaleType(ScaleType.FIT_XY);

            iconButton.setId(android.R.id.icon);

            ImageView closeButton = new ImageView(this);

            closeButton.setPadding(15, 15, 15, 15);

            RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics())
            );

            closeParams.addRule(RelativeLayout.ALIGN_TOP, primaryImage.getId());

            closeParams.addRule(RelativeLayout.ALIGN_RIGHT, primaryImage.getId());

            closeButton.setImageResource(R.drawable.close);

            closeButton.setOnClickListener(new CloseListener(this));

            ImageView imageCloseButton = new ImageView(this);

            imageCloseButton.setPadding(15, 15, 15, 15);

            RelativeLayout.LayoutParams imageCloseParams = new RelativeLayout.LayoutParams(
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics())
            );

            imageCloseParams.addRule(RelativeLayout.ALIGN_TOP, secondaryImage.getId());

            imageCloseParams.addRule(RelativeLayout.ALIGN_RIGHT, secondaryImage.getId());

            imageCloseButton.setImageResource(R.drawable.flash_off16);

            imageCloseButton.setOnClickListener(new CloseListener(this));

            RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);


            RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(216, 216);


            switch (variant) {
                case 0:

                    iconParams = new RelativeLayout.LayoutParams(144, 144);

                    titleView.setVisibility(View.INVISIBLE);

                    iconParams.addRule(RelativeLayout.CENTER_IN_PARENT, android.R.id.button1);

                    primaryImage.setImageResource(R.drawable.c);
                    break;
                case 1:

                    iconParams.addRule(RelativeLayout.CENTER_IN_PARENT, android.R.id.button1);

                    labelParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

                    labelParams.addRule(RelativeLayout.ABOVE, iconButton.getId());

                    primaryImage.setImageResource(R.drawable.a);
                    break;
                case 2:

                    labelParams = new RelativeLayout.LayoutParams(216, ViewGroup.LayoutParams.WRAP_CONTENT);

                    labelParams.addRule(RelativeLayout.ALIGN_LEFT, iconButton.getId());

                    labelParams.addRule(RelativeLayout.ABOVE, iconButton.getId());

                    iconParams.addRule(RelativeLayout.ALIGN_BOTTOM, android.R.id.button1);
                    iconParams.addRule(RelativeLayout.ALIGN_LEFT, android.R.id.button1);

                    iconParams.setMargins(25, 25, 0, 25);

                    titleView.setPadding(0, 0, 0, 0);
                    titleView.setEllipsize(TextUtils.TruncateAt.END);

                    titleView.setMaxLines(2);

                    primaryImage.setImageResource(R.drawable.b);
                    break;
                default:

            }


            // Add views to layouts
            overlayLayout.addView(primaryImage, iParams);
            overlayLayout.addView(iconButton, iconParams);
            overlayLayout.addView(titleView, labelParams);
            overlayLayout.addView(closeButton, closeParams);
            imageLayout.addView(secondaryImage, imageLayoutParams);
            imageLayout.addView(imageCloseButton, imageCloseParams);
            // Add layouts to the activity
            addContentView(overlayLayout, new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
            addContentView(imageLayout, new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
            overlayLayout.setVisibility(View.GONE);
            imageLayout.setVisibility(View.GONE);

            // Load the ad and its image in the background
            loadTask = new AdLoader(this, iconButton, primaryImage).execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        loadTask.cancel(true);
    }
}
