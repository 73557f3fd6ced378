/*
 * Builds the camera capture screen. On first creation it reads the stored user, flags and paths
 * from Preferences and installs a NECamera2Fragment configured with them into R.id.container. The
 * wake lock taken in onCreate is released in onDestroy, so those two steps must stay paired.
 * getDeviceName and capitalize build the readable device label that is handed to the fragment.
 */
package com.zenvador.zenvador;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.WindowManager;

import com.zenvador.camera.camera2.NECamera2Fragment;
import com.zenvador.zenvador.models.NEManikin;
import com.zenvador.zenvador.models.NEUser;
import com.zenvador.zenvador.utils.Preferences;

/**
 * Hosts the camera capture fragment. The screen is kept on and a partial wake lock is taken so
 * that capture continues without the device sleeping; the lock is released when the screen goes.
 */
public class CameraActivity extends Activity {
    /**
     * Held from onCreate until onDestroy, and acquired again on every creation, including
     * recreation after a configuration change.
     */
    private PowerManager.WakeLock wl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
        wl.acquire();
        // The fragment is added only when savedInstanceState is null. On recreation the framework
        // restores the existing fragment, and replacing it here would discard that restored
        // instance.
        if (null == savedInstanceState) {
            Preferences preferences = Preferences.getInstance(getApplicationContext());
            NEUser user = preferences.getUser();
            // Photo sharing counts as enabled whenever scan sharing parameters are stored,
            // whatever their content.
            boolean mobilePhotosharing = (preferences.getScanSharingParams() != null);
            // 1 for male (also when gender is unknown), 0 otherwise
            int isMale = user.gender == null || user.gender == NEManikin.Gender.GenderMale ? 1 : 0;
            // The dev photo path is passed only in dev mode, otherwise null. After the PNG format
            // come the fixed values 1224, 1632 and 100. The last boolean is true when the user's
            // Action is non-empty. Every event callback is empty, so progress, cancel, completion
            // and errors have no effect in this activity.
            getFragmentManager().beginTransaction().replace(R.id.container, NECamera2Fragment.newInstance(this, preferences.getPhotoPath(),
                    preferences.devMode() ? preferences.getPhotoDevPath() : null, user.currentManikin.weight, isMale, user.currentManikin.height, "Android", getDeviceName(), Bitmap.CompressFormat.PNG, 1224, 1632, 100, getResources().getColor(R.color.colorButtonBG), preferences.autoScan(), mobilePhotosharing, preferences.isOnePos(), preferences.isOnlyFront(), !TextUtils.isEmpty(preferences.getUser().Action), new NECamera2Fragment.NECameraEvents() {
                        @Override
                        public void onProgress(int currentRound) {

                        }

                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onComplete() {

                        }

                        @Override
                        public void onError(String error) {

                        }
                    })).commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        wl.release();
    }

    /**
     * Avoids repeating the brand. For example, manufacturer "HTC" with model "HTC One" gives "HTC
     * One", while "samsung" with "SM-G960F" gives "Samsung SM-G960F". The startsWith check is
     * case-sensitive.
     */
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases only the first character. Null or empty input gives "", and a string that
     * already starts upper-case is returned unchanged.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
}
