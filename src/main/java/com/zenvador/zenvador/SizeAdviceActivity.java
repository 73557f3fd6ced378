/*
 * Shows size advice for the current manikin: the user picks a clothing category, the server
 * returns size groups per region, and the chosen region's sizes and fit notes are listed as rows.
 * Control runs from onResume to colorizeCategory (or first to getDemoInfo for demo manikins), then
 * getSizes; its async response builds one region button per group and calls colorizeCountry, which
 * fills sizes_container through createTextViewSize, createTextViewAddInfo and
 * descriptionForAdditionalInfo. The chosen category and region indexes live in preferences, so
 * later requests and taps read them back. The fields countrySizes, demoInfos and isBandeA are set
 * by callbacks and read by later taps, so colorizeCountry can only work once a size response has
 * set countrySizes.
 */
package com.zenvador.zenvador;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvador.zenvador.models.NECountrySizeGroup;
import com.zenvador.zenvador.models.NEDemoManikinInfo;
import com.zenvador.zenvador.models.NEDimension.NEClothesCategory;
import com.zenvador.zenvador.models.NEManikin;
import com.zenvador.zenvador.models.NESizeInfoTemplate;
import com.zenvador.zenvador.network.ZenvadorAPI;
import com.zenvador.zenvador.network.SizeResponse;
import com.zenvador.zenvador.utils.FontManager;
import com.zenvador.zenvador.utils.Preferences;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SizeAdviceActivity extends BaseActivity {

    /**
     * Filled in onCreate before any row is built; density turns dp into pixels, e.g. at density
     * 2.0 a 50dp row is 100px tall.
     */
    private DisplayMetrics metrics = new DisplayMetrics();
    /**
     * Picks the background of the next size row; it flips on every row built, so consecutive size
     * rows alternate between two band images.
     */
    private boolean isBandeA = true;

    private LinearLayout country_container;
    private LinearLayout category_container;
    private LinearLayout sizes_container;


    private ImageView category1;
    private ImageView category2;
    private ImageView category3;
    private ImageView category4;
    private ImageView category5;

    /**
     * Region groups from the last size response with a body; null until then. A group's position
     * in this list matches the child index of its button in country_container.
     */
    private ArrayList<NECountrySizeGroup> countrySizes;

    /**
     * Demo manikin ids from getDemoInfo; null until that call succeeds, and onResume skips the
     * demo fetch once it is set.
     */
    private ArrayList<NEDemoManikinInfo> demoInfos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_size_advice);

        TextView textViewTitle = (TextView)findViewById(R.id.textViewTitle);
        FontManager fontManager = FontManager.getInstance(getApplicationContext());
        textViewTitle.setTypeface(fontManager.getHelveticaNeueFont());

        findViewById(R.id.textViewMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Must run before any row is created, because every dp size below is multiplied by
        // metrics.density.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        TextView textViewName = (TextView)findViewById(R.id.textViewName);
        // Reads the shared static user, so the current manikin has to be set before this activity
        // opens.
        textViewName.setText(NEManikinContainerActivity.user.currentManikin.name);

        country_container = (LinearLayout)findViewById(R.id.country_container);

        category_container = (LinearLayout)findViewById(R.id.category_container);
        sizes_container = (LinearLayout)findViewById(R.id.sizes_container);

        category1 = (ImageView)findViewById(R.id.category1);
        category2 = (ImageView)findViewById(R.id.category2);
        category3 = (ImageView)findViewById(R.id.category3);
        category4 = (ImageView)findViewById(R.id.category4);
        category5 = (ImageView)findViewById(R.id.category5);
        // Icons and the number of visible categories depend on the manikin's gender, so this runs
        // before the listeners are wired and again on resume.
        setImgCategory();

        // Each icon passes its position, which is both the child index highlighted in
        // category_container and the value saved as the size category preference that getStringCat
        // and colorizeCountry read.
        category1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorizeCategory(0);
            }
        });
        category2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorizeCategory(1);
            }
        });
        category3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorizeCategory(2);
            }
        });
        category4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorizeCategory(3);
            }
        });
        category5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorizeCategory(4);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Real manikins (not the demo tab and with a nonzero weight) load sizes straight away, as
        // do demo manikins once demoInfos is known. Otherwise demo ids are fetched first, because
        // getSizes needs them; e.g. bodies tab 2 with demoInfos null goes to getDemoInfo, whose
        // response then runs the same two calls.
        if ((preferences.getBodiesTab() != 2 && NEManikinContainerActivity.user.currentManikin.weight != 0) || (demoInfos != null)) {
            colorizeCategory(preferences.getSizeCategory());
            // Re-applies the icons for the current manikin's gender each time the screen returns.
            setImgCategory();
        }
        else {
            getDemoInfo();
        }
    }

    //SET ICON CATEGORY
    private void setImgCategory() {
        // Men get four category icons and the fifth is hidden, so index 4 can only be picked for
        // women.
        if (NEManikinContainerActivity.user.currentManikin.gender == NEManikin.Gender.GenderMale) {
            category1.setImageResource(R.mipmap.ico_size_fit_categorie_unisex_top);
            category2.setImageResource(R.mipmap.ico_size_fit_categorie_unisex_pant);
            category3.setImageResource(R.mipmap.ico_size_fit_categorie_man_shirt);
            category4.setImageResource(R.mipmap.ico_size_fit_categorie_man_suit);

            category5.setVisibility(View.GONE);


        }
        else {
            category1.setImageResource(R.mipmap.ico_size_fit_categorie_unisex_top);
            category2.setImageResource(R.mipmap.ico_size_fit_categorie_unisex_pant);
            category3.setImageResource(R.mipmap.ico_size_fit_categorie_woman_dress);

            category4.setImageResource(R.mipmap.skirt);
            category5.setImageResource(R.mipmap.ico_size_fit_categorie_woman_bra);
            category5.setVisibility(View.VISIBLE);
        }
    }

    //COLORIZE COUNTRY
    private void colorizeCountry(int index) {
        // Saved before the range check below, so the user's original pick is kept for later lists.
        preferences.setSizeCountry(index);
        // The stored country preference is reused when the category changes and a new region list
        // arrives. Past the end of a shorter list the first region shows, and the saved choice
        // stays for the categories that have it.
        if (index >= countrySizes.size()) {
            index = 0;
        }
        // Buttons were added one per group in list order, so child i stands for
        // countrySizes.get(i).
        for (int i = 0; i < country_container.getChildCount(); i++) {
            TextView textView = (TextView)country_container.getChildAt(i);
            if (i == index) {
                textView.setBackground(getDrawable(R.drawable.shape_menu_green));
                textView.setTextColor(Color.parseColor("#ffffff"));
            }
            else {
                textView.setBackground(getDrawable(R.drawable.shape_menu_body_white));
                textView.setTextColor(getResources().getColor(R.color.colorButtonBG));
            }
        }

        // Old rows are removed first so that repeated taps do not stack lists. A list with no
        // region shows no sizes.
        sizes_container.removeAllViews();
        if (countrySizes.isEmpty()) {
            return;
        }
        // The clamp above keeps this index within the list; the empty case returned already.
        NECountrySizeGroup countrySizeGroup =  countrySizes.get(index);
        ArrayList<View> array = new ArrayList<>();
        ArrayList<String> sizes = countrySizeGroup.Sizes;
        String region = countrySizeGroup.RegionGroup;

        // Some gender and category pairs get a custom layout; any pair not handled here leaves
        // array empty and reaches the generic listing further down.
        if (NEManikinContainerActivity.user.currentManikin.gender == NEManikin.Gender.GenderMale) {
            switch (preferences.getSizeCategory()) {
                case 1: //pant
                    // US and UK trousers with at least two sizes show waist and length together,
                    // e.g. sizes ["32","34"] give rows "32W - 34L" and "32 - 34"; entries past the
                    // second are not shown.
                    if ((region.equalsIgnoreCase("US") || region.equalsIgnoreCase("UK")) && sizes.size() >= 2) {
                        String first = sizes.get(0);
                        String second = sizes.get(1);
                        array.add(createTextViewSize(first + "W - " + second + "L"));
                        array.add(createTextViewSize(first + " - " + second));
                    } else {
                        for (String size : sizes) {
                            array.add(createTextViewSize(size));
                        }
                    }

                    // Fit notes always come after the size rows, and templates are optional in a
                    // group.
                    if (countrySizeGroup.Templates != null) {
                        for (NESizeInfoTemplate sizeInfo : countrySizeGroup.Templates) {
                            array.add(createTextViewAddInfo(descriptionForAdditionalInfo(sizeInfo, region, NEClothesCategory.NEClothesCategory_MenTrousers)));
                        }
                    }
                    break;
                case 2://shirt
                    // US and UK shirts with three sizes show the first alone, then first to
                    // second, then third to first, e.g. ["A","B","C"] gives "A", "A - B" and "C -
                    // A".
                    if ((region.equalsIgnoreCase("US") || region.equalsIgnoreCase("UK")) && sizes.size() >= 3) {
                        String first = sizes.get(0);
                        String second = sizes.get(1);
                        String third = sizes.get(2);
                        array.add(createTextViewSize(first));
                        array.add(createTextViewSize(first + " - " + second));
                        array.add(createTextViewSize(third + " - " + first));

                    } else if (sizes.size() >= 2) {
                        String first = sizes.get(0);
                        String second = sizes.get(1);
                        array.add(createTextViewSize(second));
                        array.add(createTextViewSize(first + " - " + second));
                    }
                    if (countrySizeGroup.Templates != null) {
                        for (NESizeInfoTemplate sizeInfo : countrySizeGroup.Templates) {
                            array.add(createTextViewAddInfo(descriptionForAdditionalInfo(sizeInfo, region, NEClothesCategory.NEClothesCategory_MenTrousers)));
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        else {
            // For women only dresses and skirts get a custom layout: one size list is split so
            // dresses take its first two entries and skirts the entries from index 2, and
            // templates are filtered by Id (1 and 2 for dresses, 3 and 4 for skirts).
            switch (preferences.getSizeCategory()) {
                case 2://dresses
                    ArrayList<String> dressesSizes = new ArrayList<>();
                    ArrayList<NESizeInfoTemplate>  dressesTemplates = new ArrayList<>();

                    // US needs four sizes here, other regions three. E.g. US ["2","4","6","8"]
                    // gives dress rows 2 and 4 and skirt rows 6 and 8; ["36","38","40"] elsewhere
                    // gives dress rows 36 and 38 and a skirt row 40.
                    if ((region.equalsIgnoreCase("US") && sizes.size() >= 4)) {
                        dressesSizes.add(sizes.get(0));
                        dressesSizes.add(sizes.get(1));
                    } else if (sizes.size() >= 3){
                        dressesSizes.add(sizes.get(0));
                        dressesSizes.add(sizes.get(1));
                    }

                    if (countrySizeGroup.Templates != null) {
                        for (NESizeInfoTemplate sizeInfo : countrySizeGroup.Templates) {
                            if (sizeInfo.Id == 1 || sizeInfo.Id == 2) {
                                dressesTemplates.add(sizeInfo);
                            }
                        }
                    }

                    for (String size : dressesSizes) {
                        array.add(createTextViewSize(size));
                    }
                    for (NESizeInfoTemplate template : dressesTemplates) {
                        array.add(createTextViewAddInfo(descriptionForAdditionalInfo(template, region,NEClothesCategory.NEClothesCategory_WomenDresses )));
                    }
                    break;
                case 3: //skirt
                    // These locals were declared in the dresses case; a switch body is one scope,
                    // so they are only reassigned here, and must be, since this path skips the
                    // earlier initialisers.
                    dressesSizes = new ArrayList<>();
                    dressesTemplates = new ArrayList<>();

                    // A US list with exactly three sizes fails the first test and takes the second
                    // branch, so its skirt shows only the third entry.
                    if ((region.equalsIgnoreCase("US") && sizes.size() >= 4)) {
                        dressesSizes.add(sizes.get(2));
                        dressesSizes.add(sizes.get(3));
                    } else if (sizes.size() >= 3) {
                        dressesSizes.add(sizes.get(2));
                    }

                    if (countrySizeGroup.Templates != null) {
                        for (NESizeInfoTemplate sizeInfo : countrySizeGroup.Templates) {
                            if (sizeInfo.Id == 3 || sizeInfo.Id == 4) {
                                dressesTemplates.add(sizeInfo);
                            }
                        }
                    }

                    for (String size : dressesSizes) {
                        array.add(createTextViewSize(size));
                    }
                    for (NESizeInfoTemplate template : dressesTemplates) {
                        array.add(createTextViewAddInfo(descriptionForAdditionalInfo(template, region,NEClothesCategory.NEClothesCategory_WomenSkirts )));
                    }
                    break;
            }
        }

        // Generic listing, used whenever the custom layouts added nothing (e.g. men's tops at
        // index 0 always land here): every size as a row, then every template described under a
        // category picked from the saved index.
        if (array.size() == 0) {
            for (String size : countrySizeGroup.Sizes) {
                array.add(createTextViewSize(size));
            }

            if (countrySizeGroup.Templates != null) {

                // Stays null for an index with no mapping; descriptionForAdditionalInfo then
                // matches no branch and returns empty text.
                NEClothesCategory category = null;
                if (NEManikinContainerActivity.user.currentManikin.gender == NEManikin.Gender.GenderMale) {
                    switch (preferences.getSizeCategory()) {
                        case 0://top
                            category = NEClothesCategory.NEClothesCategory_MenUpperBody;
                            break;
                        case 1://pant
                            category = NEClothesCategory.NEClothesCategory_MenTrousers;
                            break;
                        case 2: //shirt
                            category = NEClothesCategory.NEClothesCategory_MenShirts;
                            break;
                        case 3://suit
                            category = NEClothesCategory.NEClothesCategory_MenJackets;
                        default:
                            break;
                    }
                } else {
                    switch (preferences.getSizeCategory()) {
                        case 0:
                            category = NEClothesCategory.NEClothesCategory_WomenUpperBody;
                            break;
                        case 1:
                            category = NEClothesCategory.NEClothesCategory_WomenLowerBody;
                            break;
                        case 2://dresses
                            category = NEClothesCategory.NEClothesCategory_WomenDresses;
                            break;
                        case 3: //skirt
                            category = NEClothesCategory.NEClothesCategory_WomenSkirts;
                            break;
                        case 4://bra
                            category = NEClothesCategory.NEClothesCategory_WomenBras;
                        default:
                            break;
                    }
                }
                for (NESizeInfoTemplate template : countrySizeGroup.Templates) {
                    array.add(createTextViewAddInfo(descriptionForAdditionalInfo(template, region, category)));
                }
            }
        }

        // Rows are attached in build order, so sizes appear above their fit notes.
        for (View view : array) {
            sizes_container.addView(view);
        }
    }

    /**
     * Builds one fit note as a label followed by a bold value. The label and value come from the
     * category and the template Id: the women's categories show one or two sizes joined by the
     * "or" string, while the men's categories give each Id its own label and a single size or a
     * fixed word. An Id that a men's branch does not handle yields empty text. The builder is
     * copied into a SpannableString for the caller.
     */
    private SpannableString descriptionForAdditionalInfo(NESizeInfoTemplate info, String countryName, NEClothesCategory category) {
        SpannableStringBuilder mySpannableString = new SpannableStringBuilder();
        int Id = info.Id;
        String size1 = null;
        String size2 = null;
        // Placeholder token that the BETTER_PANT_SIZE string must contain; the size is put in its
        // place.
        String joker1 = "%@";
        // One span object can mark only one range, since setting it again moves it, so the second
        // bold size below uses a new StyleSpan.
        StyleSpan bold = new StyleSpan(Typeface.BOLD);
        StyleSpan none = new StyleSpan(Typeface.NORMAL);

        if (category == NEClothesCategory.NEClothesCategory_WomenUpperBody) {
            // The women's branches read the first entry without a check, so these templates need
            // at least one size.
            size1 = info.Sizes.get(0);
            if (info.Sizes.size() >= 2) {
                size2 = info.Sizes.get(1);
            }
            String front = null;
            switch (Id) {
                case 1:
                    front = getString(R.string.SLIM_FIT);
                    break;
                case 2:
                    front = getString(R.string.RELAX_FIT);
                    break;
                default:
                    break;
            }
            mySpannableString.append(front);

            mySpannableString.append(" ");

            // The offset is taken before appending, so the bold covers only the size; e.g. a label
            // of 8 characters plus a space gives start 9, and size "M" is bold over 9 to 10.
            int startSize1 = mySpannableString.length();
            mySpannableString.append(size1);
            mySpannableString.setSpan(bold, startSize1, mySpannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (size2 != null) {
                mySpannableString.append(" ");
                mySpannableString.append(getString(R.string.TXT_OR));
                mySpannableString.append(" ");

                int startSize2 = mySpannableString.length();
                mySpannableString.append(size2);
                // A fresh span, because bold is already attached to the first size.
                mySpannableString.setSpan(new StyleSpan(Typeface.BOLD), startSize2, mySpannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else if (category == NEClothesCategory.NEClothesCategory_WomenLowerBody) {
            size1 = info.Sizes.get(0);
            if (info.Sizes.size() >= 2) {
                size2 = info.Sizes.get(1);
            }
            String front = null;
            switch (Id) {
                case 1:
                    front = getString(R.string.SLIM_OR_ELASTIC_FABRIC);
                    break;
                case 2:
                    front = getString(R.string.RELAX_FIT);
                    break;
                default:
                    break;
            }
            mySpannableString.append(front);

            mySpannableString.append(" ");

            int startSize1 = mySpannableString.length();
            mySpannableString.append(size1);
            mySpannableString.setSpan(bold, startSize1, mySpannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (size2 != null) {
                mySpannableString.append(" ");
                mySpannableString.append(getString(R.string.TXT_OR));
                mySpannableString.append(" ");

                int startSize2 = mySpannableString.length();
                mySpannableString.append(size2);
                mySpannableString.setSpan(new StyleSpan(Typeface.BOLD), startSize2, mySpannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else if (category == NEClothesCategory.NEClothesCategory_WomenDresses || category == NEClothesCategory.NEClothesCategory_WomenSkirts) {
            // Dresses and skirts share this branch because the template filter in colorizeCountry
            // gives dresses Ids 1 and 2 and skirts Ids 3 and 4, which map to the same slim and
            // relaxed labels.
            size1 = info.Sizes.get(0);
            if (info.Sizes.size() >= 2) {
                size2 = info.Sizes.get(1);
            }
            String front = null;
            switch (Id) {
                case 1:
                case 3:
                    front = getString(R.string.SLIM_FIT);
                    break;
                case 2:
                case 4:
                    front = getString(R.string.RELAX_FIT);
                    break;
                default:
                    break;
            }
            mySpannableString.append(front);

            mySpannableString.append(" ");

            int startSize1 = mySpannableString.length();
            mySpannableString.append(size1);
            mySpannableString.setSpan(bold, startSize1, mySpannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (size2 != null) {
                mySpannableString.append(" ");
                mySpannableString.append(getString(R.string.TXT_OR));
                mySpannableString.append(" ");

                int startSize2 = mySpannableString.length();
                mySpannableString.append(size2);
                mySpannableString.setSpan(new StyleSpan(Typeface.BOLD), startSize2, mySpannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        else if (category == NEClothesCategory.NEClothesCategory_MenUpperBody) {

            // Ids 1 and 2 show a size, while Ids 3 to 6 show a fixed word for neck or sleeve, so
            // Sizes is only read for the first two.
            switch (Id) {
                case 1: {
                    mySpannableString.append(getString(R.string.SLIM_FIT));
                    mySpannableString.append(" ");

                    int startSize2 = mySpannableString.length();
                    mySpannableString.append(info.Sizes.get(0));
                    mySpannableString.setSpan(bold, startSize2, mySpannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                }
                case 2: {
                    mySpannableString.append(getString(R.string.RELAX_FIT));
                    mySpannableString.append(" ");

                    int startSize2 = mySpannableString.length();
                    mySpannableString.append(info.Sizes.get(0));
                    mySpannableString.setSpan(bold, startSize2, mySpannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                }
                case 3: {
                    mySpannableString.append(getString(R.string.PRODUCT_NECK));
                    mySpannableString.append(" ");

                    int startSize2 = mySpannableString.length();
                    mySpannableString.append(getString(R.string.TIGHT));
                    mySpannableString.setSpan(bold, startSize2, mySpannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                }
                case 4: {
                    mySpannableString.append(getString(R.string.PRODUCT_NECK));
                    mySpannableString.append(" ");

                    int startSize2 = mySpannableString.length();
                    mySpannableString.append(getString(R.string.RELAX));
                    mySpannableString.setSpan(bold, startSize2, mySpannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                }
                case 5: {
                    mySpannableString.append(getString(R.string.SLEEVE_LENGHT));
                    mySpannableString.append(" ");

                    int startSize2 = mySpannableString.length();
                    mySpannableString.append(getString(R.string.LONGER));
                    mySpannableString.setSpan(bold, startSize2, mySpannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                }
                case 6: {
                    mySpannableString.append(getString(R.string.SLEEVE_LENGHT));
                    mySpannableString.append(" ");

                    int startSize2 = mySpannableString.length();
                    mySpannableString.append(getString(R.string.SHORTER));
                    mySpannableString.setSpan(bold, startSize2, mySpannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                }
                default:
                    break;
            }
        }

        else if (category == NEClothesCategory.NEClothesCategory_MenTrousers) {
            // Only Id 1 produces text for trousers; any other Id gives an empty note.
            switch (Id) {
                case 1: {
                    mySpannableString.append(getString(R.string.SLIM_OR_ELASTIC_FABRIC));
                    mySpannableString.append(" ");

                    int startSize2 = mySpannableString.length();
                    mySpannableString.append(info.Sizes.get(0));
                    mySpannableString.setSpan(bold, startSize2, mySpannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                }
                default:
                    break;
            }
        }

        else if (category == NEClothesCategory.NEClothesCategory_MenJackets) {
            // Ids 1 and 2 use a label plus a bold size; Id 3 uses a sentence with the size
            // embedded in it.
            switch (Id) {
                case 1: {
                    mySpannableString.append(getString(R.string.SLIMMER_JACKET));
                    mySpannableString.append(" ");

                    int startSize2 = mySpannableString.length();
                    mySpannableString.append(info.Sizes.get(0));
                    mySpannableString.setSpan(bold, startSize2, mySpannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                }
                case 2: {
                    mySpannableString.append(getString(R.string.MORE_RELAX_JACKET));
                    mySpannableString.append(" ");

                    int startSize2 = mySpannableString.length();
                    mySpannableString.append(info.Sizes.get(0));
                    mySpannableString.setSpan(bold, startSize2, mySpannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                }
                case 3: {
                    // The placeholder is replaced by the size, which is then shown in bold
                    String front = getString(R.string.BETTER_PANT_SIZE);
                    // The placeholder's index in the unreplaced text is also where the size starts
                    // after replacement, since nothing before it changes; e.g. "Take %@ pants" has
                    // it at 5, and size "32" becomes bold over 5 to 7. Without the placeholder the
                    // index would be -1 and setSpan would throw.
                    int startSize = front.indexOf(joker1);

                    String size1tmp = info.Sizes.get(0);
                    front = front.replace(joker1, size1tmp);
                    mySpannableString.append(front);

                    mySpannableString.setSpan(bold, startSize, startSize + size1tmp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                }
                default:
                    break;
            }
        }
        // Copies the builder with its spans into the immutable type the row expects.
        return SpannableString.valueOf(mySpannableString);
    }

    // CREATE RECTANGLE SIZE AFTER GET SIZE API
    private TextView createTextViewSize(String text) {
        TextView textView = new TextView(SizeAdviceActivity.this);
        // Fixed 50dp height with a 20dp gap below, scaled by screen density.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int) (50 * metrics.density));
        params.bottomMargin = (int) (20 * metrics.density);
        textView.setLayoutParams(params);
        textView.setText(text);
        textView.setGravity(Gravity.CENTER);
        // The appearance is applied first, because it also sets style and colour; the bold
        // typeface and orange colour set afterwards win over it.
        textView.setTextAppearance(SizeAdviceActivity.this, android.R.style.TextAppearance_Large);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setTextColor(Color.parseColor("#FFCC5500"));

        // The field is not reset when the list is cleared, so a new list continues the pattern;
        // e.g. after rows A, B, A the next list starts with B.
        if (isBandeA) {
            isBandeA = false;
            textView.setBackgroundResource(R.mipmap.bandle_a);
        }
        else {
            textView.setBackgroundResource(R.mipmap.bandle_b);
            isBandeA = true;

        }
        return textView;
    }

    private TextView createTextViewAddInfo(SpannableString text) {
        TextView textView = new TextView(SizeAdviceActivity.this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Height wraps the text since a fit note can span lines; the 17sp size is set after the
        // appearance so it overrides the Large size.
        params.bottomMargin = (int) (15 * metrics.density);
        textView.setLayoutParams(params);
        textView.setText(text);
        textView.setGravity(Gravity.CENTER);
        textView.setTextAppearance(SizeAdviceActivity.this, android.R.style.TextAppearance_Large);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);

        return textView;
    }


    //COLORIZE CATEGORY
    private void colorizeCategory(int index) {
        // Saved first, because getSizes (via getStringCat) and later colorizeCountry read the
        // category back from preferences.
        preferences.setSizeCategory(index);

        // Highlights the tapped icon in green with a white tint and resets the others; child order
        // matches the indexes passed by the icon listeners.
        for (int i = 0; i < category_container.getChildCount(); i++) {
            ImageView imageView = (ImageView)category_container.getChildAt(i);
            if (i == index) {
                imageView.setBackground(getDrawable(R.drawable.shape_menu_green));
                imageView.setColorFilter(Color.parseColor("#ffffff"));
            }
            else {
                imageView.setBackground(getDrawable(R.drawable.shape_menu_body_white));
                imageView.setColorFilter(getResources().getColor(R.color.colorButtonBG));
            }
        }

        setTextDescription(index);
        // Every category change starts a new request; the region buttons and size rows are rebuilt
        // only when its response arrives.
        getSizes();
    }

    //SET TEXT DESCRIPTION
    private void setTextDescription(int index) {
        TextView textViewName = (TextView)findViewById(R.id.textViewTitle2);

        // Index values without a case leave the subtitle unchanged.
        if (NEManikinContainerActivity.user.currentManikin.gender == NEManikin.Gender.GenderMale) {
            switch (index) {
                case 0:
                    textViewName.setText(getString(R.string.FILTER_MEN_TOP));
                    break;
                case 1:
                    textViewName.setText(getString(R.string.FILTER_MEN_TROUSERS));
                    break;
                case 2:
                    textViewName.setText(getString(R.string.FILTER_MEN_SHIRTS));
                    break;
                case 3:
                    textViewName.setText(getString(R.string.FILTER_MEN_SUITS));
                    break;
                default:
                    break;
            }
        }
        else {
            switch (index) {
                case 0:
                    textViewName.setText(getString(R.string.FILTER_WOMEN_TOP));
                    break;
                case 1:
                    textViewName.setText(getString(R.string.FILTER_WOMEN_BOTTOM));
                    break;
                case 2:
                    textViewName.setText(getString(R.string.FILTER_WOMEN_DRESS));
                    break;
                case 3:
                    textViewName.setText(getString(R.string.FILTER_WOMEN_SKIRTS));
                    break;
                case 4:
                    textViewName.setText(getString(R.string.FILTER_WOMEN_BRA));
                    break;
                default:
                    break;

            }
        }
    }

    //GET CAT STRING
    private String getStringCat() {
        // Turns the saved category index into the enum ordinal, as text, that the size request
        // sends; any index without a match, such as 4 for men, falls through to the ordinal for
        // all categories. E.g. a male index 1 sends the ordinal of MenTrousers.
        if (NEManikinContainerActivity.user.currentManikin.gender == NEManikin.Gender.GenderMale) {
            int index = preferences.getSizeCategory();
            if (index == 0) {
                return String.valueOf(NEClothesCategory.NEClothesCategory_MenUpperBody.ordinal());
            }
            else if (index == 1) {
                return String.valueOf(NEClothesCategory.NEClothesCategory_MenTrousers.ordinal());
            }
            else if (index == 2) {
                return String.valueOf(NEClothesCategory.NEClothesCategory_MenShirts.ordinal());
            }
            else if (index == 3) {
                return String.valueOf(NEClothesCategory.NEClothesCategory_MenJackets.ordinal());
            }
        }
        else {
            int index = preferences.getSizeCategory();
            if (index == 0) {
                return String.valueOf(NEClothesCategory.NEClothesCategory_WomenUpperBody.ordinal());
            }
            else if (index == 1) {
                return String.valueOf(NEClothesCategory.NEClothesCategory_WomenLowerBody.ordinal());
            }
            else if (index == 2) {
                return String.valueOf(NEClothesCategory.NEClothesCategory_WomenDresses.ordinal());
            }
            else if (index == 3) {
                return String.valueOf(NEClothesCategory.NEClothesCategory_WomenDresses.ordinal());
            }
            else if (index == 4) {
                return String.valueOf(NEClothesCategory.NEClothesCategory_WomenBras.ordinal());
            }
        }
        return String.valueOf(NEClothesCategory.NEClothesCategory_ALL.ordinal());
    }

    private void getSizes() {
        // If the client cannot be built the method returns before the progress indicator starts,
        // so nothing is left spinning.
        ZenvadorAPI apiService = null;
        try {
            apiService = Preferences.getClient().create(ZenvadorAPI.class);
        } catch (Exception e) {
            return;
        }

        startProgress("");
        String userId = String.valueOf(NEManikinContainerActivity.user.userId);
        String manikinId = String.valueOf(NEManikinContainerActivity.user.currentManikin.humId);
        String category = getStringCat();
        String region = String.valueOf(0);

        // Demo manikins use the ids of the matching demo account
        if ((preferences.getBodiesTab() == 2) || (NEManikinContainerActivity.user.currentManikin.weight == 0)) {
            String userName = "";
            // humId values 0 to 3 each select one demo account name; any other id leaves the name
            // blank.
            switch (NEManikinContainerActivity.user.currentManikin.humId) {
                case 0:
                    userName = "kate.before@demo.us";
                    break;
                case 1:
                    userName = "joe.before@demo.us";
                    break;
                case 2:
                    userName = "joe.after@demo.us";
                    break;
                case 3:
                    userName = "kate.after@demo.us";
                    break;
                default:
                    break;
            }

            // With no demo list or no matching name, the request keeps the user's own ids.
            if (demoInfos != null) {
                for (NEDemoManikinInfo info : demoInfos) {
                    if (info.Username.equalsIgnoreCase(userName)) {
                        userId = String.valueOf(info.UserId);
                        manikinId = String.valueOf(info.ManikinId);
                        break;
                    }
                }
            }
        }

        // Sent asynchronously; Retrofit runs these callbacks on the main thread on Android, so
        // they may touch views directly.
        Call<SizeResponse> call = apiService.getSizes(userId, manikinId,category, getAuthHeader());
        call.enqueue(new Callback<SizeResponse>() {
            @Override
            public void onResponse(Call<SizeResponse> call, Response<SizeResponse> response) {
                stopProgress();
                // A missing body (Retrofit gives null for error responses) leaves the previous
                // buttons and rows on screen.
                if (response.body() != null) {

                    // Old region buttons are removed before rebuilding, so repeated category taps
                    // do not stack them.
                    country_container.removeAllViews();

                    countrySizes = response.body().CountrySizes;

                    int index=0;
                    for (NECountrySizeGroup countrySizeGroup : countrySizes) {
                        TextView textView = new TextView(SizeAdviceActivity.this);
                        // Square 37dp buttons with 10dp on each side, scaled by density.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (37 * metrics.density), (int) (37 * metrics.density));
                        params.leftMargin = (int) (10 * metrics.density);
                        params.rightMargin = (int) (10 * metrics.density);
                        textView.setLayoutParams(params);
                        textView.setText(countrySizeGroup.RegionGroup);
                        textView.setGravity(Gravity.CENTER);
                        textView.setTextAppearance(SizeAdviceActivity.this, android.R.style.TextAppearance_Large);
                        textView.setTextSize(13);

                        // Copied into a final local for the listener; the value is the group's
                        // position in countrySizes, which colorizeCountry uses as its index.
                        final int finalIndex = index;
                        textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                colorizeCountry(finalIndex);
                            }
                        });

                        index++;
                        country_container.addView(textView);
                    }

                    // Restores the saved region; colorizeCountry falls back to the first one when
                    // the new list is shorter.
                    colorizeCountry(preferences.getSizeCountry());
                }

            }
            @Override
            public void onFailure(Call<SizeResponse> call, Throwable t) {
                // A failed request only hides the progress indicator; the last shown lists stay.
                stopProgress();
            }
        });
    }

    private void getDemoInfo() {
        // Unlike getSizes, the indicator starts before the API client is created.
        startProgress("Loading...");
        ZenvadorAPI apiService = null;
        try {
            apiService = Preferences.getClient().create(ZenvadorAPI.class);
        } catch (Exception e) {
            return;
        }
        Call<List<NEDemoManikinInfo>> call = apiService.getDemoInfo(getAuthHeader());
        call.enqueue(new Callback<List<NEDemoManikinInfo>>() {
            @Override
            public void onResponse(Call<List<NEDemoManikinInfo>> call, Response<List<NEDemoManikinInfo>> response) {
                stopProgress();
                if (response.body() != null) {
                    // The cast expects the list produced by the converter to be an ArrayList.
                    demoInfos = (ArrayList<NEDemoManikinInfo>) response.body();
                    // Once demo ids are known, this runs the same load path that onResume takes
                    // for real manikins.
                    colorizeCategory(preferences.getSizeCategory());
                    setImgCategory();
                }
            }
            @Override
            public void onFailure(Call<List<NEDemoManikinInfo>> call, Throwable t) {
                stopProgress();
                t.printStackTrace();
            }
        });
    }




}
