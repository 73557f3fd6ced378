/*
 * Converts metric lengths and weights into imperial values and display strings, with inches
 * rounded to the nearest quarter. convertMeters splits meters into feet, whole inches and quarter
 * inches, and meterValueForFeet converts back. imperialLengthDescriptionFromMeters formats a
 * length either as total inches or as feet and inches, using fraction characters.
 */
package com.zenvador.zenvador.utils;

public class NEUnitConverter {

    public enum NEImperialLengthFormat{
        NEImperialLengthFormat_InchesAndFeets,
        NEImperialLengthFormat_Inches;
    }

    private static float Unit_1FootInInches = 12f;
    private static float Unit_1FootInMeters = 0.3048f;
    private static float Unit_1MeterInInches = 39.37008f;


    /**
     * Example: 1.8 m is 5.9055 ft, so 5 feet; 0.9055 × 12 = 10.866 in, so 10 whole inches;
     * round(0.866 × 4) = 3 quarters. The result is {5, 10, 3}. The quarter count can round up to
     * 4, which the caller must carry.
     */
    public static int[] convertMeters(float meters){
        float feet = meters/Unit_1FootInMeters;
        int feetInteger = (int) feet;
        float inches = (feet-feetInteger) * Unit_1FootInInches;
        int inchesInteger = (int) inches;
        int inchesFraction = (int) Math.round((inches-inchesInteger) * 4.0);

        return new int[]{feetInteger, inchesInteger, inchesFraction};
    }

    /**
     * quarter counts quarter inches. For {5, 10, 3} this gives 1.524 + 10.75 / 39.37008 = 1.797 m.
     */
    public static float meterValueForFeet(float feet, float inches, float quarter){
        return (float) ((feet * Unit_1FootInMeters) + ((inches + (quarter*0.25)) / Unit_1MeterInInches));
    }

    public static String imperialLengthDescriptionFromMeters(float meters, NEImperialLengthFormat format){
        String result = "";
        String fractionStr;

        // Example: 0.5 m is 19.685 in, so 19 whole inches and round(2.74) = 3 quarters, which
        // prints as 19¾ followed by a space and a double quote.
        if(format == NEImperialLengthFormat.NEImperialLengthFormat_Inches){
            float inches = meters * Unit_1MeterInInches;
            int inchesInteger = (int) inches;
            int inchesFraction = Math.round((inches-inchesInteger) * 4.0f);
            fractionStr = "";

            if(inchesFraction == 1){
                fractionStr = "\u00BC";
            }else if(inchesFraction == 2){
                fractionStr = "\u00BD";
            }else if(inchesFraction == 3){
                fractionStr = "\u00BE";
            }else if(inchesFraction == 4){
                // A fourth quarter, from a remainder of 0.875 or more, becomes one more whole inch
                // with no fraction.
                inchesInteger++;
            }

            result = inchesInteger + fractionStr + " \"";

        }else if(format == NEImperialLengthFormat.NEImperialLengthFormat_InchesAndFeets){
            int[] tabResult = convertMeters(meters);
            int feetsInteger = tabResult[0];
            int inchesInteger = tabResult[1];
            int inchesFraction = tabResult[2];
            fractionStr = "";

            if(inchesFraction == 1){
                fractionStr = "\u00BC";
            }else if(inchesFraction == 2){
                fractionStr = "\u00BD";
            }else if(inchesFraction == 3){
                fractionStr = "\u00BE";
            }else if(inchesFraction == 4){
                // The rounded inch carries into feet when it reaches 12, so 5 ft 11.9 in prints as
                // 6' 0".
                inchesInteger++;
                if(inchesInteger == Unit_1FootInInches){
                    feetsInteger++;
                    inchesInteger = 0;
                }
            }

            // In this format the fraction follows the inch mark, unlike the inches-only format
            // above.
            result = feetsInteger + "' " + inchesInteger + "\"" + fractionStr;
        }

        // A format matching neither branch, including null, returns the empty string.
        return result;
    }


    /**
     * Divides by 0.45359236 kg per pound and rounds to the nearest whole pound, so 70 kg gives
     * 154.32, which becomes 154.
     */
    public static int poundsValueForKilograms(float kilograms){
        return Math.round(kilograms / 0.45359236f);
    }


    public static String imperialWeightDescriptionFromKilograms(float kilograms){
        return poundsValueForKilograms(kilograms) + " lb";
    }
    


}
