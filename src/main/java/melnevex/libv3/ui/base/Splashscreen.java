/*
 * Shows a splash layout for 800 ms, then makes sure screen settings are loaded before it opens
 * FragmentTabs. onCreate keeps the launch intent only when it carries a melnevex-scheme URI, and
 * showSplash posts goToMain on the handler. goToMain calls checkConfig, which loads the settings
 * from config.txt under the storage root or from a per-model JSON string resource. When loading
 * fails, checkConfig starts CheckerScreenActivity with request code 69 and the splash waits.
 * onActivityResult then forwards to FragmentTabs on success, or ends the process five seconds
 * after a failure.
 */
package melnevex.libv3.ui.base;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

import melnevex.lib.FileUtils;
import melnevex.lib.config.AppConfig;
import melnevex.lib.ui.CheckerScreenActivity;
import melnevex.libv3.DebugLog;
import melnevex.libv3.R;

import org.json.JSONObject;

public class Splashscreen extends Activity {

    /**
     * Created on the main thread, so the runnable posted in showSplash runs goToMain on the main
     * thread.
     */
    final Handler handler = new Handler();
    /**
     * Stays null unless onCreate saw a melnevex link; the two forward paths test it to choose
     * between copying it and building a plain intent.
     */
    private Intent launchIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView, which showSplash calls next, or
        // the window throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Only an intent whose data URI has the "melnevex" scheme is kept, so its data and extras
        // can be forwarded to FragmentTabs; any other launch intent is dropped.
        if (hasMelnevexLink(getIntent())) {
            launchIntent = getIntent();
        }
        showSplash();
        DebugLog.logDebug("OOKBEEDEBUG","test");
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    private void showSplash() {

        // Orientation is locked to portrait only when FragmentTabs does not report a large screen.
        if (!FragmentTabs.isLargeScreen(this)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.splashscreen);

        // The show_splash_logo boolean resource lets a build hide the logo while keeping the rest
        // of the splash layout.
        if (!getResources().getBoolean(R.bool.show_splash_logo)) {
            ImageView logo = (ImageView) findViewById(R.id.splash_logo);
            logo.setVisibility(View.GONE);
        }

        handler.postDelayed(new Runnable() {
            public void run() {

                goToMain();
            }
        }, 800);
    }


    /**
     * checkConfig returns true when it has launched the checker; in that case nothing is started
     * here and onActivityResult continues the flow.
     */
    private void goToMain() {
        if (!checkConfig()) {
            Intent launchMainActivity;
            if (launchIntent != null) {
                // Copying the kept intent carries its data URI and extras; setClass then points
                // the copy at FragmentTabs instead of this activity.
                launchMainActivity = new Intent(launchIntent);
                launchMainActivity.setClass(getApplicationContext(), FragmentTabs.class);
            } else {
                launchMainActivity = new Intent(getApplicationContext(), FragmentTabs.class);
            }

            startActivity(launchMainActivity);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        //XXX: overridden to prevent back key during splash
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 69 is the request code checkConfig passes to startActivityForResult for
        // CheckerScreenActivity.
        switch (requestCode) {
            case 69:
                if (resultCode == RESULT_OK) {
                    Intent launchMainActivity;
                    if (launchIntent != null) {
                        launchMainActivity = new Intent(launchIntent);
                        launchMainActivity.setClass(getApplicationContext(), FragmentTabs.class);
                    } else {
                        launchMainActivity = new Intent(getApplicationContext(), FragmentTabs.class);
                    }
                    startActivity(launchMainActivity);
                    finish();
                } else {
                    Toast.makeText(getApplication(), "error screen checker will close in 5 sec", Toast.LENGTH_SHORT).show();

                    // After 5000 ms the activity finishes and the whole process is killed, so the
                    // app does not go on without screen settings.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }, 5000);
                }

                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true only when loading failed and the checker activity was started. If config.txt
     * exists, it alone decides the outcome and the device table is not tried.
     */
    private boolean checkConfig() {

        boolean checker = false;
        File configFile = new File(AppConfig.getStorageRoot(), "config.txt");
        if (configFile.exists()) {
            if (!FileUtils.loadScreenConfig(configFile)) {
                checker = true;
            }
        } else {
            if (!loadDeviceConfig()) {
                checker = true;
            }
        }

        if (checker) {
            Intent launchIntent = new Intent(getApplicationContext(), CheckerScreenActivity.class);

            startActivityForResult(launchIntent, 69);
        }
        return checker;
    }

    /**
     * Parses the JSON string resource and copies four integer keys into AppConfig fields, then
     * saves them through FileUtils. A missing key, malformed JSON or an exception from the save
     * gives false. Any fields assigned before the failing step keep their new values.
     */
    private boolean loadScreenConfig(int resId) {

        String data = getResources().getString(resId);
        boolean checker = false;

        try {
            JSONObject screenResults = new JSONObject(data);

            AppConfig.bookListMode = screenResults.getInt("verti_screen_width");

            AppConfig.bookListSort = screenResults.getInt("verti_screen_height");

            AppConfig.zoomLevel = screenResults.getInt("hori_screen_width");

            AppConfig.fontSizeIndex = screenResults.getInt("hori_screen_height");

            //XXX everything ok.
            checker = true;
            FileUtils.saveScreenConfig();
        } catch (Exception ex) {
            checker = false;
        }

        return checker;
    }

    private boolean loadDeviceConfig() {

        // Locale.US keeps lowercasing independent of the device locale, so a model such as
        // "GT-N7100" becomes "gt-n7100" and matches below.
        final String deviceProduct = android.os.Build.MODEL.toLowerCase(Locale.US);
        boolean checker = false;
        if (deviceProduct != null) {
            if (deviceProduct.equals("gt-n7100")) {
                return loadScreenConfig(R.string.screen_config_gt_n7100);
            } else if (deviceProduct.equals("galaxy nexus")) {
                return loadScreenConfig(R.string.screen_config_galaxy_nexus);
            } else if (deviceProduct.equals("gt-i9200")) {
                return loadScreenConfig(R.string.screen_config_gt_i9200);
            } else if (deviceProduct.equals("gt-n5100")) {
                return loadScreenConfig(R.string.screen_config_gt_n5100);
            } else if (deviceProduct.equals("gt-p5100")) {
                return loadScreenConfig(R.string.screen_config_gt_p5100);
            } else if (deviceProduct.equals("gt-p5200")) {
                return loadScreenConfig(R.string.screen_config_gt_p5200);
            } else if (deviceProduct.equals("me370t")) {
                return loadScreenConfig(R.string.screen_config_me370t);
            } else if (deviceProduct.equals("gt-i9100")) {
                return loadScreenConfig(R.string.screen_config_gt_i9100);
            } else if (deviceProduct.equals("gt-i9100")) {
                return loadScreenConfig(R.string.screen_config_gt_i9100_2);
            } else if (deviceProduct.equals("gt-i9500")) {
                return loadScreenConfig(R.string.screen_config_gt_i9500);
            } else if (deviceProduct.equals("gt-n7000")) {
                return loadScreenConfig(R.string.screen_config_gt_n7000);
            } else if (deviceProduct.equals("sm-g900f")) {
                return loadScreenConfig(R.string.screen_config_sm_g900f);
            } else if (deviceProduct.equals("sm-n900")) {
                return loadScreenConfig(R.string.screen_config_sm_n900);
            } else if (deviceProduct.equals("xt910")) {
                return loadScreenConfig(R.string.screen_config_xt910);
            } else if (deviceProduct.equals("a1-380")) {
                return loadScreenConfig(R.string.screen_config_a1_380);
            } else if (deviceProduct.equals("x9006")) {
                return loadScreenConfig(R.string.screen_config_x9006);
            } else if (deviceProduct.equals("nexus 5")) {
                return loadScreenConfig(R.string.screen_config_nexus_5);
            }
        }
        // A model not in the table returns false, so checkConfig starts the checker.
        return checker;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This updates only getIntent; launchIntent was captured in onCreate and does not change
        // here.
        setIntent(intent);
    }

    /**
     * True only for a non-null intent whose data URI has the scheme "melnevex", compared
     * case-sensitively.
     */
    private boolean hasMelnevexLink(Intent intent) {

        return (intent != null && intent.getData() != null && intent.getData().getScheme() != null && intent.getData().getScheme().equals("melnevex"));
    }
}
