/*
 * Keeps the app's persistent settings and shared network objects behind one lazily created
 * instance holding a Context. Each getter and setter opens the private SharedPreferences file
 * named by prefsName and reads or writes one key. Primitives are stored directly, the user and
 * share list as Gson JSON strings, and the texture enums as ordinals. The static getClient builds
 * a Retrofit client for getBaseUrl's URL and reuses it until that URL changes, and getYKeys uses
 * it to fill the static yKeys asynchronously. getPhotoPath needs a user saved through setUser
 * first.
 */
package com.zenvador.zenvador.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenvador.zenvador.R;
import com.zenvador.zenvador.models.NEManikin;
import com.zenvador.zenvador.models.NEUser;
import com.zenvador.zenvador.network.ZenvadorAPI;
import com.zenvador.zenvador.network.ShareResponse;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds per-app settings in the "zenvador_prefs" SharedPreferences file, plus the shared Retrofit
 * client and the downloaded yKeys list. Every setter uses commit(), which writes synchronously
 * before returning, so a read right after a set sees the new value.
 */
public class Preferences {
    /**
     * Created on the first getInstance call and kept for the life of the process; the Context
     * given then is the one every later call uses.
     */
    private static Preferences instance = null;
    public final static String prefsName = "zenvador_prefs";
    public final static String resourceDir = "ressources";
    public final static String resManikinDir = "ResManikin";
    /**
     * Name of the folder under the app's private files directory that getPhotoPath puts the
     * per-user image folders in.
     */
    public final static String dataDir = "data";
    public static int computemanikinwithreference = 0;
    private final Context _context;

    public static final String DevUrl = "https://api-dev.example/api/v1/";
    /**
     * Default returned by getBaseUrl when no system property is set; Retrofit rejects a base URL
     * that does not end in a slash, so both URLs keep the trailing one.
     */
    public static final String ProdUrl = "https://api.example/api/v1/";

    /**
     * Cached client shared by all callers of getClient; replaced whenever the base URL it was
     * built with differs from the current one.
     */
    private static Retrofit retrofit = null;
    /**
     * Stays null until a getYKeys request returns a non-null body, so readers must handle null;
     * each successful response replaces the whole list.
     */
    public static List<String> yKeys = null;

    private Preferences(Context context) {
        _context = context;
    }

    /**
     * Later calls ignore their context argument and return the instance built with the first one.
     */
    public static Preferences getInstance(Context context) {
        if (instance == null) {
            instance = new Preferences(context);
        }
        return instance;
    }

    /**
     * Reads the five labels from resources on each call, so they follow the current locale; the
     * array order is fixed, and callers that index into it depend on that order.
     */
    public String[] getMenuNames() {
        return new String[]{
                _context.getResources().getString(R.string.CREATE_MANIKIN),
                _context.getResources().getString(R.string.CUSTOMIZE),
                _context.getResources().getString(R.string.METRICS),
                _context.getResources().getString(R.string.SIZE_N_FIT),
                _context.getResources().getString(R.string.COMPARE)
        };
    }

    public static final boolean devModeAvailable = false;
    public void setDevMode(boolean flg) {
        SharedPreferences preferences = _context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putBoolean("devMode", flg);
        ed.commit();
    }

    public boolean devMode() {
        SharedPreferences preferences = _context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return preferences.getBoolean("devMode", false);
    }

    public void setAutoScan(boolean flg) {
        SharedPreferences preferences = _context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putBoolean("autoScan", flg);
        ed.commit();
    }

    public boolean autoScan() {
        SharedPreferences preferences = _context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Defaults to true when never set, as does isOnePos; the other boolean flags here default
        // to false.
        return preferences.getBoolean("autoScan", true);
    }

    public void setIsGlossy(boolean isGlossy) {
        SharedPreferences preferences = _context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putBoolean("IsGlossy", isGlossy);
        ed.commit();
    }

    /**
     * Each getter reads the same key string its setter writes, and keys are case-sensitive, so
     * "IsGlossy" and "isGlossy" would be separate entries.
     */
    public boolean getIsGlossy() {
        SharedPreferences preferences = _context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return preferences.getBoolean("IsGlossy", false);
    }

    public void setSizeCountry(int country) {
        SharedPreferences preferences = _context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putInt("SizeCountry", country);
        ed.commit();
    }

    public int getSizeCountry() {
        SharedPreferences preferences = _context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Returns 0 both when no country was ever stored and when 0 was stored, so the two cases
        // cannot be told apart; the other int settings share this.
        return preferences.getInt("SizeCountry", 0);
    }

    public void setSizeCategory(int category) {
        SharedPreferences preferences = _context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putInt("SizeCategory", category);
        ed.commit();
    }

    public int getSizeCategory() {
        SharedPreferences preferences = _context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return preferences.getInt("SizeCategory", 0);
    }

    public void setPendingGrantsCount(int count) {
        SharedPreferences preferences = _context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putInt("pendingGrantsCount", count);
        ed.commit();
    }

    public int getPendingGrantsCount() {
        SharedPreferences preferences = _context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return preferences.getInt("pendingGrantsCount", 0);
    }

    public void setBodiesTab(int tab) {
        SharedPreferences preferences = _context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putInt("BodiesTab", tab);
        ed.commit();
    }

    public int getBodiesTab() {
        SharedPreferences preferences = _context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return preferences.getInt("BodiesTab", 0);
    }

    public boolean useImperialUnits() {
        SharedPreferences preferences = _context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return preferences.getBoolean("useImperialUnits", false);
    }

    public void setUseImperialUnits(boolean flg) {
        SharedPreferences preferences = _context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putBoolean("useImperialUnits", flg);
        ed.commit();
    }

    public boolean isOnePos() {
        SharedPreferences preferences = _context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return preferences.getBoolean("isOnePos", true);
    }

    public void setIsOnePos(boolean isOnePos) {
        SharedPreferences preferences = _context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putBoolean("isOnePos", isOnePos);
        ed.commit();
    }

    public void setIsOnlyFront(boolean isOnlyFront) {
        SharedPreferences preferences = _context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putBoolean("isOnlyFront", isOnlyFront);
        ed.commit();
    }

    public boolean isOnlyFront() {
        SharedPreferences preferences = _context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return preferences.getBoolean("isOnlyFront", false);
    }

    public void setAfterDeleteUser(boolean isAfterDeleteUser) {
        SharedPreferences preferences = _context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putBoolean("isAfterDeleteUser", isAfterDeleteUser);
        ed.commit();
    }

    public boolean isAfterDeleteUser() {
        SharedPreferences preferences = _context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return preferences.getBoolean("isAfterDeleteUser", false);
    }

    /**
     * Storing null writes an empty string rather than removing the key; getUser treats that empty
     * string as no user.
     */
    public void setUser(NEUser user) {
        Gson gson = new Gson();
        String json = "";
        if (user != null)
            json = gson.toJson(user);
        SharedPreferences preferences = _context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putString("user", json);
        ed.commit();
    }

    /**
     * Deserializes a fresh NEUser on every call, so changes to the returned object are kept only
     * after passing it back to setUser; returns null for a missing or empty entry.
     */
    public NEUser getUser() {
        Gson gson = new Gson();
        SharedPreferences preferences = _context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String json = preferences.getString("user", "");
        if (json.length() > 0) {
            return gson.fromJson(json, NEUser.class);
        }
        return null;
    }

    public void setShareRequest(List<ShareResponse> shareInfo) {
        Gson gson = new Gson();
        String json = "";
        if (shareInfo != null)
            json = gson.toJson(shareInfo);
        SharedPreferences preferences = _context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putString("shareRequest", json);
        ed.commit();
    }

    /**
     * Uses the same null-as-empty-string convention as the user entry.
     */
    public List<ShareResponse> getShareRequest() {
        Gson gson = new Gson();
        SharedPreferences preferences = _context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String json = preferences.getString("shareRequest", "");
        if (json.length() > 0) {
            // The TypeToken keeps the element type that erasure removes from List<ShareResponse>;
            // without it Gson would fill the list with generic maps instead of ShareResponse
            // objects.
            Type listType = new TypeToken<List<ShareResponse>>(){}.getType();
            return gson.fromJson(json, listType);
        }
        return null;
    }

    /**
     * The enum is stored by ordinal, so reordering or inserting TextureBody constants changes
     * which value saved data maps to, and a stored number at or beyond values().length throws
     * ArrayIndexOutOfBoundsException. For example, a stored 1 maps to whichever constant is
     * declared second.
     */
    public NEManikin.TextureBody getTextureBody() {
        SharedPreferences preferences = _context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        int type = preferences.getInt("TextureBody", NEManikin.TextureBody.TextureBody_white.ordinal());
        return NEManikin.TextureBody.values()[type];
    }
    public void setTextureBody(NEManikin.TextureBody type) {
        SharedPreferences preferences = _context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = preferences.edit();
        // Passing null throws a NullPointerException here before anything is written.
        ed.putInt("TextureBody", type.ordinal());
        ed.commit();
    }

    public NEManikin.TextureHair getTextureHair() {
        SharedPreferences preferences = _context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Same ordinal scheme as the body texture, defaulting to the brown constant.
        int type = preferences.getInt("TextureHair", NEManikin.TextureHair.TextureHair_brown.ordinal());
        return NEManikin.TextureHair.values()[type];
    }
    public void setTextureHair(NEManikin.TextureHair type) {
        SharedPreferences preferences = _context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putInt("TextureHair", type.ordinal());
        ed.commit();
    }

    /**
     * Precondition: a user must be stored, because getUser().userId is read without a null check.
     * Each user gets their own folder, e.g. files/data/user_<userId>/zenvador_images.
     */
    public String getPhotoPath() {
        // Only builds the path string; nothing here creates the folders.
        return _context.getFilesDir().getAbsolutePath() + "/" + Preferences.dataDir + "/user_" + getUser().userId + "/zenvador_images";
    }

    public String getPhotoDevPath() {
        // Points at the root of shared external storage, with no per-user folder, unlike
        // getPhotoPath.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/zenvador_images";
    }

    public void setProdMode(boolean flg) {
        SharedPreferences preferences = _context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putBoolean("prodMode", flg);
        ed.commit();
    }

    public boolean prodMode() {
        SharedPreferences preferences = _context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // getBaseUrl does not read this flag; it reads a system property instead.
        return preferences.getBoolean("prodMode", false);
    }

    public static Retrofit getClient() {
        // The URL is read before the cache check so a changed property is noticed on the next
        // call. Three cases follow: with no client yet one is built; a client whose baseUrl string
        // equals the current URL is returned as is; any other URL builds a new client that
        // replaces the cached one.
        String baseUrl = Preferences.getBaseUrl();
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        } else if (retrofit.baseUrl().toString().equals(baseUrl)) {
            return retrofit;
        } else {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }

    /**
     * Returns nothing: it only starts the request, and the result arrives later in the static
     * yKeys.
     */
    public void getYKeys() {
        // Maps the device language to the code sent to the server: Chinese gives "2", French "1",
        // anything else "0". For example, a French Canadian locale has language "fr" and sends
        // "1".
        Locale current = _context.getResources().getConfiguration().locale;
        String lang = "0";
        if (current.getLanguage().contains("zh")) {
            lang = "2";
        } else if (current.getLanguage().contains("fr")) {
            lang = "1";
        }

        ZenvadorAPI apiService;
        try {
            apiService = Preferences.getClient().create(ZenvadorAPI.class);
        } catch (Exception error) {
            return;
        }
        Call<List<String>> call = apiService.getYKeys(lang);
        // enqueue runs the request in the background and returns at once, so yKeys is usually
        // still unchanged when getYKeys returns.
        call.enqueue(new Callback<List<String>>() {
            @Override
            public void onResponse(Call<List<String>>call, Response<List<String>> response) {
                // Retrofit leaves body() null for non-success responses, so an error status also
                // keeps the previous list.
                if (response.body() != null) {
                    yKeys = response.body();
                }
            }

            // Network or parsing failures are ignored, leaving yKeys as it was.
            @Override
            public void onFailure(Call<List<String>>call, Throwable t) {
            }
        });
    }

    public String getOnlineSharingParams() {
        SharedPreferences preferences = _context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Returns null when never set; a null passed to the setter removes the key, which then
        // reads back as null too.
        return preferences.getString("onlineSharingParams", null);
    }

    public void setOnlineSharingParams(String params) {
        SharedPreferences preferences = _context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putString("onlineSharingParams", params);
        ed.commit();
    }

    public String getScanSharingParams() {
        SharedPreferences preferences = _context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return preferences.getString("scanSharingParams", null);
    }

    public void setScanSharingParams(String params) {
        SharedPreferences preferences = _context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putString("scanSharingParams", params);
        ed.commit();
    }

    public int getBS() {
        SharedPreferences preferences = _context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return preferences.getInt("bs", 0);
    }

    public void setBS(int bs) {
        SharedPreferences preferences = _context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putInt("bs", bs);
        ed.commit();
    }

    /**
     * Returns the base URL set in the system property zenvador.baseUrl, ProdUrl when none is set.
     * getClient() only rebuilds its client when this value changes.
     */
    public static String getBaseUrl() {
        return System.getProperty("zenvador.baseUrl", Preferences.ProdUrl);
    }
}
