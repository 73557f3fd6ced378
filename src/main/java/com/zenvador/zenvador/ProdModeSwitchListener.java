/*
 * Opens the server-change dialog only when the switch differs from the stored mode, so the cancel
 * path's reset of the switch does not reopen it.
 */
package com.zenvador.zenvador;

import android.widget.CompoundButton;

class ProdModeSwitchListener implements CompoundButton.OnCheckedChangeListener {
    final MoreActivity activity;

    ProdModeSwitchListener(MoreActivity act) {
        activity = act;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (BaseActivity.preferences.prodMode() != isChecked) {
            activity.confirmProdMode(isChecked);
        }
    }
}
