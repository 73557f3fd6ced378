/*
 * Describes one manikin: its name, gender, ids, weight and height, undress permissions, owner, the
 * paths of its hcd and hcf files and a CPPHuman object. demoManikin builds one of four bundled
 * demo manikins from the resource manikin folder. manikinCellInfoDescription formats weight and
 * height for a list cell in metric or imperial units.
 */
package com.zenvador.zenvador.models;

import android.content.Context;

import com.zenvador.zenvador.R;
import com.zenvador.zenvador.integrationCPP.CPPHuman;
import com.zenvador.zenvador.utils.FileUtils;
import com.zenvador.zenvador.utils.NEUnitConverter;
import com.zenvador.zenvador.utils.Preferences;

import java.io.Serializable;

@SuppressWarnings("unused")
public class NEManikin implements Serializable {
    public String name;
    public Gender gender;

    public int humId;

    public NEMeasureListDatasource measureDatasource;
    /**
     * Weight is in kilograms and height in meters, as the converters in manikinCellInfoDescription
     * expect; a value of 0 or less shows as a dash.
     */
    public float weight;
    public float height;

    public boolean canBeUndressed;
    public boolean grantorAllowedUndress;
    public int userId;
    public String BusinessName;

    public String hcdFilePath;
    public String hcfFilePath;

    public String creationDate;

    public ManikinLoadButtonColor loadButtonColor;

    public CPPHuman human;

    /**
     * humId is the enum ordinal, so reordering DemoManikinEnum changes the ids: female 0, male 1,
     * strongMale 2, avgFemale 3. Weight, height and the remaining fields keep their defaults.
     */
    public static NEManikin demoManikin(Context context, DemoManikinEnum demoManikin) {
        NEManikin manikin = new NEManikin();
        manikin.humId = demoManikin.ordinal();

        switch (demoManikin) {
            case DemoManikin_female:
                manikin.name = context.getString(R.string.DEFAULT_FEMALE);
                manikin.gender = Gender.GenderFemale;
                // Each demo has an hcd file and an hcf file that share one base name; no separator
                // is added here, so the folder string from FileUtils.getResManikinPath must
                // already end with one.
                manikin.hcdFilePath = FileUtils.getResManikinPath(context) + "woman1.hcd";
                manikin.hcfFilePath = FileUtils.getResManikinPath(context) + "woman1.hcf";
                break;
            case DemoManikin_male:
                manikin.name = context.getString(R.string.DEFAULT_MALE);
                manikin.gender = Gender.GenderMale;
                manikin.hcdFilePath = FileUtils.getResManikinPath(context) + "man1.hcd";
                manikin.hcfFilePath = FileUtils.getResManikinPath(context) + "man1.hcf";
                break;
            case DemoManikin_avgFemale:
                manikin.name = context.getString(R.string.AVERAGE_FEMALE);
                manikin.gender = Gender.GenderFemale;
                manikin.hcdFilePath = FileUtils.getResManikinPath(context) + "woman2.hcd";
                manikin.hcfFilePath = FileUtils.getResManikinPath(context) + "woman2.hcf";
                break;
            case DemoManikin_strongMale:
                manikin.name = context.getString(R.string.STRONG_MALE);
                manikin.gender = Gender.GenderMale;
                manikin.hcdFilePath = FileUtils.getResManikinPath(context) + "man2.hcd";
                manikin.hcfFilePath = FileUtils.getResManikinPath(context) + "man2.hcf";
                break;
        }

        return manikin;
    }

    public String manikinCellInfoDescription(Preferences preferences) {
        // Missing values keep their dash, so with weight and height both 0 the result is " -  -  -
        // ".
        String weightDescription = " - ";
        String heightDescription = " - ";

        if (weight > 0) {
            if (preferences.useImperialUnits()) {
                weightDescription = NEUnitConverter.imperialWeightDescriptionFromKilograms(weight);
            } else {
                // Math.round rounds half up, so 72.5 kg shows as "73 kg".
                weightDescription = Math.round(weight) + " kg";
            }
        }

        if (height > 0) {
            if (preferences.useImperialUnits()) {
                heightDescription = NEUnitConverter.imperialLengthDescriptionFromMeters(height, NEUnitConverter.NEImperialLengthFormat.NEImperialLengthFormat_InchesAndFeets);
            } else {
                // Height is truncated, not rounded: 1.809 m gives 180.9, shown as "180 cm".
                heightDescription = ((int) (height * 100)) + " cm";
            }
        }

        return weightDescription + " - " + heightDescription;
    }

    public enum ManikinLoadButtonColor {
        ManikinLoadButtonColor_blue,
        ManikinLoadButtonColor_red,

    }

    public enum Gender {
        GenderFemale,
        GenderMale,
    }

    public enum TextureBody {
        TextureBody_white,
        TextureBody_black,
        TextureBody_p1,
        TextureBody_p2,
        TextureBody_p3,
    }

    public enum TextureHair {
        TextureHair_empty,
        TextureHair_blond,
        TextureHair_brown,
        TextureHair_black,
    }

    /**
     * Declares no constants, so measureDatasource can only hold null.
     */
    public enum NEMeasureListDatasource {
    }

    /**
     * Order matters because demoManikin stores the ordinal as humId.
     */
    public enum DemoManikinEnum {
        DemoManikin_female,
        DemoManikin_male,
        DemoManikin_strongMale,
        DemoManikin_avgFemale,
    }
}
