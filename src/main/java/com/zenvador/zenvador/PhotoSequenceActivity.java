/*
 * Shows the photo sequence screen by placing an NEEditPointFragment in the container. The fragment
 * is configured from the stored user, the current manikin's weight and height, and preference
 * settings such as units and dev mode.
 */
package com.zenvador.zenvador;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.zenvador.zenvador.models.NEUser;
import com.zenvador.zenvador.utils.Preferences;
import com.zenvador.photosequence.NEEditPointFragment;

public class PhotoSequenceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photosequence);

        // The fragment is added only on first creation; after a recreation the fragment manager
        // restores it, so it is not added a second time.
        if (savedInstanceState == null) {
            Preferences preferences = Preferences.getInstance(getApplicationContext());
            Resources resources = this.getResources();

            NEUser user = preferences.getUser();

            // Gender codes passed to the fragment: female gives 0, male or a missing gender gives
            // 1, and any other value keeps 0.
            int gender = 0;
            if (user.gender != null) {
                switch (user.gender) {
                    case GenderFemale:
                        gender = 0;
                        break;
                    case GenderMale:
                        gender = 1;
                        break;
                }
            } else {
                gender = 1;
            }


            String body = null;
            // Users without a business name get their first name as the label, or "Name" when that
            // is null; business accounts get "3D body".
            if(TextUtils.isEmpty(user.businessName)){
                body = user.firstName == null ? "Name": user.firstName;
            } else {
                body = "3D body";
            }

            // The developer photo path is passed only in dev mode and is null otherwise.
            getFragmentManager().beginTransaction()
                    .replace(R.id.container,
                            NEEditPointFragment
                                    .newInstance(
                                            preferences.getPhotoPath(),
                                            preferences.devMode() ? preferences.getPhotoDevPath() : null,
                                            Bitmap.CompressFormat.PNG,
                                            resources.getColor(R.color.colorButtonBG),
                                            gender,
                                            body,
                                            user.currentManikin.weight,
                                            user.currentManikin.height,
                                            preferences.useImperialUnits(),
                                            user.userId,
                                            Preferences.yKeys))
                    .commit();
        }
    }
}
