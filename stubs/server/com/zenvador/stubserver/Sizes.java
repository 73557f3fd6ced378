/*
 * Stand-in for the size advice of the app's web API (users/{u}/manikins/{h}/dress/{category}).
 * Part of the stand-in server (ApiServer): it estimates the body's girths from its stored height,
 * weight and gender, and looks them up in plain size tables for three regions.
 */
package com.zenvador.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Locale;

final class Sizes {

    static final String[] REGIONS = {"EU", "UK", "US"};
    private static final String[] LETTERS = {"XS", "S", "M", "L", "XL", "XXL", "3XL"};
    private static final String[] CUPS = {"A", "B", "C", "D", "E", "F"};

    private Sizes() {
    }

    /**
     * Category numbers are the app's NEClothesCategory ordinals: 1 women tops, 2 women bottoms,
     * 3 women dresses and skirts, 4 bras, 5 men tops, 6 men trousers, 7 men shirts, 8 men jackets.
     * Returns null for any other number.
     */
    static JsonObject advise(String gender, int heightMm, int weightG, int category) {
        if (category < 1 || category > 8) {
            return null;
        }
        Body b = new Body(gender, heightMm, weightG);
        JsonArray groups = new JsonArray();
        for (String region : REGIONS) {
            JsonObject group = new JsonObject();
            group.addProperty("RegionGroup", region);
            group.addProperty("Default", region.equals("EU"));
            JsonArray sizes = new JsonArray();
            JsonArray templates = new JsonArray();
            fill(b, region, category, sizes, templates);
            group.add("Sizes", sizes);
            group.add("Templates", templates);
            groups.add(group);
        }
        JsonObject reply = new JsonObject();
        reply.add("CountrySizes", groups);
        return reply;
    }

    private static void fill(Body b, String region, int category, JsonArray sizes, JsonArray templates) {
        boolean inches = !region.equals("EU");
        switch (category) {
            case 1: { // women tops, by bust: EU 38 at 88 cm, one size per 4 cm
                int i = step(b.bust, 88, 4);
                sizes.add(womenSize(region, i));
                sizes.add(letter(i - 1));
                templates.add(template(1, region, womenSize(region, i + 1)));
                templates.add(template(2, region, womenSize(region, i), womenSize(region, i - 1)));
                break;
            }
            case 2: { // women bottoms, by hips: EU 38 at 99 cm, one size per 5 cm
                int i = step(b.hips, 99, 5);
                sizes.add(womenSize(region, i));
                sizes.add(letter(i - 1));
                templates.add(template(1, region, womenSize(region, i + 1)));
                templates.add(template(2, region, womenSize(region, i), womenSize(region, i - 1)));
                break;
            }
            case 3: { // dresses by the larger of bust and hips, skirts by hips
                int dress = Math.max(step(b.bust, 88, 4), step(b.hips, 99, 5));
                int skirt = step(b.hips, 99, 5);
                sizes.add(womenSize(region, dress));
                sizes.add(letter(dress - 1));
                sizes.add(womenSize(region, skirt));
                if (region.equals("US")) {
                    sizes.add(letter(skirt - 1));
                }
                templates.add(template(1, region, womenSize(region, dress + 1)));
                templates.add(template(2, region, womenSize(region, dress)));
                templates.add(template(3, region, womenSize(region, skirt + 1)));
                templates.add(template(4, region, womenSize(region, skirt)));
                break;
            }
            case 4: { // bras: band from the underbust, cup from bust minus underbust
                int band = Math.max(60, Math.min(110, 5 * (int) Math.round(b.underbust / 5)));
                int cup = Math.max(0, Math.min(CUPS.length - 1, (int) Math.floor((b.bust - b.underbust - 12) / 2)));
                String bandText = inches ? String.valueOf(32 + 2 * (band - 70) / 5) : String.valueOf(band);
                sizes.add(bandText + CUPS[cup]);
                break;
            }
            case 5: // men tops, by chest: EU 50 at 100 cm, one size per 4 cm
            case 8: { // men jackets, the same grading
                int i = step(b.chest, 100, 4);
                sizes.add(menChest(region, i));
                sizes.add(letter(i + 1));
                if (category == 5) {
                    templates.add(template(1, region, letter(i + 2)));
                    templates.add(template(2, region, letter(i + 1)));
                    // neck note: a heavy build finds standard collars tight
                    templates.add(template(b.bmi > 25 ? 3 : 4, region));
                    // sleeve note: tall bodies need longer sleeves, short ones shorter
                    if (b.heightCm >= 185) {
                        templates.add(template(5, region));
                    } else if (b.heightCm <= 170) {
                        templates.add(template(6, region));
                    }
                } else {
                    templates.add(template(1, region, menChest(region, i + 1)));
                    templates.add(template(2, region, menChest(region, i)));
                    templates.add(template(3, region, trousers(b, region, 0)[0]));
                }
                break;
            }
            case 6: { // men trousers, by waist (and inseam for UK and US)
                String[] t = trousers(b, region, 0);
                for (String s : t) {
                    sizes.add(s);
                }
                templates.add(template(1, region, trousers(b, region, 1)[0]));
                break;
            }
            case 7: { // men shirts, by neck (and sleeve for UK and US); one note, the next size up
                if (inches) {
                    double neck = Math.round(b.neck / 2.54 * 2) / 2.0;
                    sizes.add(half(neck));
                    sizes.add(half(neck + 0.5));
                    sizes.add(String.valueOf(Math.round(b.sleeve / 2.54)));
                    templates.add(template(1, region, half(neck + 0.5)));
                } else {
                    long neck = Math.round(b.neck);
                    sizes.add(String.valueOf(neck));
                    sizes.add(String.valueOf(neck + 1));
                    templates.add(template(1, region, String.valueOf(neck + 1)));
                }
                break;
            }
            default:
                break;
        }
    }

    /** Whole sizes above (or below) the anchor girth, for a grading of width cm per size. */
    private static int step(double girth, double anchor, double width) {
        return (int) Math.round((girth - anchor) / width);
    }

    /** Women's sizes: EU 38 at step 0, UK = EU - 28, US = EU - 30. */
    private static String womenSize(String region, int i) {
        int eu = Math.max(30, Math.min(56, 38 + 2 * i));
        if (region.equals("UK")) return String.valueOf(eu - 28);
        if (region.equals("US")) return String.valueOf(eu - 30);
        return String.valueOf(eu);
    }

    /** Men's chest sizes: EU 50 at step 0; UK and US give the chest in inches, 40 at step 0. */
    private static String menChest(String region, int i) {
        int eu = Math.max(42, Math.min(64, 50 + 2 * i));
        if (region.equals("EU")) return String.valueOf(eu);
        return String.valueOf(40 + (eu - 50));
    }

    /** Trousers a given number of sizes up: EU by waist (48 at 86 cm), UK and US waist and inseam in inches. */
    private static String[] trousers(Body b, String region, int up) {
        if (region.equals("EU")) {
            int eu = Math.max(40, Math.min(66, 48 + 2 * (step(b.waist, 86, 4) + up)));
            return new String[]{String.valueOf(eu)};
        }
        long waist = Math.round(b.waist / 2.54) + 2L * up;
        long inseam = Math.round(b.inseam / 2.54);
        return new String[]{String.valueOf(waist), String.valueOf(inseam)};
    }

    /** Letter sizes: 0 is M, each step one letter up or down, kept within XS..3XL. */
    private static String letter(int i) {
        return LETTERS[Math.max(0, Math.min(LETTERS.length - 1, i + 2))];
    }

    private static String half(double v) {
        return v == Math.floor(v) ? String.valueOf((long) v) : String.format(Locale.ENGLISH, "%.1f", v);
    }

    private static JsonObject template(int id, String region, String... sizes) {
        JsonObject t = new JsonObject();
        t.addProperty("Id", id);
        t.addProperty("RegionGroup", region);
        JsonArray list = new JsonArray();
        for (String s : sizes) {
            list.add(s);
        }
        t.add("Sizes", list);
        return t;
    }

    /**
     * Girths in cm estimated from height and body-mass index: each scales with the height and with
     * the square root of the BMI against a reference BMI (21.5 for women, 23.5 for men).
     */
    private static final class Body {
        final double heightCm, bmi, bust, underbust, chest, waist, hips, neck, sleeve, inseam;

        Body(String gender, int heightMm, int weightG) {
            heightCm = heightMm / 10.0;
            double m = heightMm / 1000.0;
            bmi = (weightG / 1000.0) / (m * m);
            boolean female = "F".equalsIgnoreCase(gender);
            double f = Math.sqrt(bmi / (female ? 21.5 : 23.5));
            bust = 0.53 * heightCm * f;
            underbust = 0.445 * heightCm * f;
            chest = (female ? 0.53 : 0.55) * heightCm * f;
            waist = (female ? 0.42 : 0.47) * heightCm * f;
            hips = (female ? 0.59 : 0.55) * heightCm * f;
            neck = (female ? 0.20 : 0.215) * heightCm * f;
            sleeve = 0.485 * heightCm;
            inseam = 0.45 * heightCm;
        }
    }
}
