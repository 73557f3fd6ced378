/*
 * Holds a user's profile, preferences, tutorial flags, sharing and scan state, and currently
 * selected manikins. The second constructor copies fields from a network User and converts its id,
 * email, gender and birth year on the way. clone gives a shallow copy, so its manikins, colour and
 * collections are the same objects as the original's.
 */
package com.zenvador.zenvador.models;

import com.zenvador.zenvador.network.User;

import java.lang.reflect.Array;
import java.util.Calendar;
import java.util.Dictionary;
import java.util.SortedSet;

@SuppressWarnings({"WeakerAccess", "unused"})
public class NEUser implements Cloneable {

    public String email;
    public String firstName;
    public String lastName;
    public NEManikin.Gender gender;
    public String registrationDate;
    public String businessName;
    public SortedSet favouriteDimensionsCodes;
    public Dictionary standardDimensionCodesToClothesCategories;
    public float lastManikinWeight;
    public float lastManikinHeight;
    public boolean manikinCreationTutorialDisplayedOnce;
    public boolean silhouetteVideoDisplayedOnce;
    public boolean POIsVideoDisplayedOnce;
    public Array userDefinedDimensions;
    public int pendingSharingRequestCount;
    public boolean NewScanRequest;
    public String ScanType;
    public int userId;
    public String password;
    public String LogoUrl;
    public String Expired;
    public int Code;
    public String Action;
    public String BirthYear;
    public String age;
    public String country;
    public NEManikinFeatureEnum currentFeatureEnum;
    public NEManikin currentManikin;
    public NEGLMaterialColor manikinColor;
    public NEManikin compareLastSecondManikin;
    // Starts true; neither constructor changes it.
    public boolean isWearingClothes = true;

    public NEUser() {
    }

    // Integer.parseInt throws NumberFormatException unless user.userId is a plain decimal integer,
    // so construction fails rather than leaving userId unset.
    public NEUser(User user) {
        this.age = user.Age;
        this.country = user.Country;
        this.userId = Integer.parseInt(user.userId);
        this.password = user.Password;
        if (user.Email != null) this.email = user.Email.replace("%40", "@");
        this.firstName = user.FirstName;
        this.lastName = user.LastName;
        // Only "f" or "F" gives female; any other value, such as "m" or an empty string, gives
        // male.
        this.gender = user.Gender.equalsIgnoreCase("f") ? NEManikin.Gender.GenderFemale : NEManikin.Gender.GenderMale;
        this.registrationDate = user.RegDate;
        // Age is derived only when the User supplied none and a birth year exists: current
        // calendar year minus that year, so a birth year 30 years back gives "30"; a non-numeric
        // year throws NumberFormatException.
        if (this.age == null && user.BirthYear != null)
            this.age = "" + (Calendar.getInstance().get(Calendar.YEAR) - Integer.valueOf(user.BirthYear));
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException cloneNotSupportedException) {
            return null;
        }
    }

    public enum NEManikinFeatureEnum {
        NEManikinFeatureEnum_dressingRoom,
        NEManikinFeatureEnum_sizingRoom,
        NEManikinFeatureEnum_meetingRoom,
        NEManikinFeatureEnum_dressingRoomWithFullScreen,
        NEManikinFeatureEnum_menu,
        NEManikinFeatureEnum_manikinCreation,
        NEManikinFeatureEnum_metricsRoom,
    }
}
