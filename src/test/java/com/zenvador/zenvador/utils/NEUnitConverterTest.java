package com.zenvador.zenvador.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NEUnitConverterTest {
    @Test
    public void feetAndInchesCarryAWholeFoot() {
        // 71.9 inches: 5 ft 11 in and a fraction that rounds up to a whole inch, so 6 ft 0 in
        float meters = 71.9f / 39.37008f;
        assertEquals("6' 0\"", NEUnitConverter.imperialLengthDescriptionFromMeters(meters,
                NEUnitConverter.NEImperialLengthFormat.NEImperialLengthFormat_InchesAndFeets));
    }
}
