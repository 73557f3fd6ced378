/*
 * Reacts to the developer-mode switch: turning it on hands off to the activity's password dialog,
 * which alone stores the flag, while turning it off clears the stored flag and hides the server
 * switch row.
 */
package com.zenvador.zenvador;

import android.view.View;
import android.widget.CompoundButton;

class DevModeSwitchListener implements CompoundButton.OnCheckedChangeListener
{
    final MoreActivity activity;

    DevModeSwitchListener(MoreActivity act)
    {
        activity = act;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b)
    {
        if (b)
        {
            activity.confirmDevMode();
        }
        else
        {
            BaseActivity.preferences.setDevMode(b);
            activity.switchProdMode.setVisibility(View.GONE);
            activity.switchProdModeLine.setVisibility(View.GONE);
        }
    }
}
