/*
 * Hands out one shared FontManager whose getters load a Typeface from the app assets by fixed font
 * paths. The Context given on the first getInstance call is kept in a static field and used by
 * every getter; each getter call creates a new Typeface rather than returning a stored one.
 */
package com.zenvador.photosequence;

import android.content.Context;
import android.graphics.Typeface;

public class FontManager
{
    private static FontManager fontManager;
    private static Context mContext;
    private static String MULI_LIGHT = "fonts/muli_light.ttf";
    private static String MULI_LIGHT_2 = "fonts/muli_light_2.ttf";
    private static String MULI_LIGHT_ITALIC = "fonts/muli_light_italic.ttf";
    private static String MULI_REGULAR = "fonts/muli_regular.ttf";
    private static String HELVETICA = "fonts/helvetica.ttf";
    private static String HELVETICA_NEUE = "fonts/helvetica_neue.ttf";
    private static String HELVETICA_NEUE_THN = "fonts/helvetica_neue_thn.ttf";

    public static FontManager getInstance(Context pContext)
    {
        // Only the first caller's Context is stored; contexts passed on later calls are ignored.
        if(fontManager == null){
            fontManager = new FontManager();
            mContext = pContext;
        }
        return fontManager;
    }

    public Typeface getMuliLightFont()
    {
        return Typeface.createFromAsset(mContext.getAssets() , MULI_LIGHT);

    }
    public Typeface getMuliLightItalicFont()
    {
        return Typeface.createFromAsset(mContext.getAssets() , MULI_LIGHT_ITALIC);
    }

    public Typeface getMuliRegularFont()
    {
        return Typeface.createFromAsset(mContext.getAssets() , MULI_REGULAR);
    }

    public Typeface getHelveticaFont()
    {
        return Typeface.createFromAsset(mContext.getAssets() , HELVETICA);
    }

    public Typeface getHelveticaNeueFont()
    {
        return Typeface.createFromAsset(mContext.getAssets() , HELVETICA_NEUE);
    }

    public Typeface getHelveticaNeueTHNFont()
    {
        return Typeface.createFromAsset(mContext.getAssets() , HELVETICA_NEUE_THN);
    }


    public Typeface getMuliLight2Font()
    {
        return Typeface.createFromAsset(mContext.getAssets() , MULI_LIGHT_2);
    }
}
