/*
 * Checks the FEC text lookup by mod, fec index and pilot. An index within a list gives its
 * fraction, while an index past a list's end, a negative index or an unlisted mod gives -/-.
 */
package com.melsaro.ssf;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** native-lib's FEC text, called as MainActivity calls it with the meter's mod, fec and pilot. */
public class CommonNativeTest extends AppTest {

    @Test
    public void fecTextForDvbSAndDvbS2AndOutsideTheLists() {
        start();
        Common comm = new Common(main);
        assertEquals("1/2", comm.getFECfromNum(0, 0, 0));
        assertEquals("7/8", comm.getFECfromNum(0, 4, 0));
        // Index 5 is one past mod 0's list, whose last entry is 7/8 at index 4.
        assertEquals("-/-", comm.getFECfromNum(0, 5, 0));
        assertEquals("1/4", comm.getFECfromNum(1, 0, 0));
        assertEquals("9/10", comm.getFECfromNum(1, 10, 0));
        assertEquals("3/5", comm.getFECfromNum(2, 4, 1));
        assertEquals("-/-", comm.getFECfromNum(2, 11, 0));
        assertEquals("-/-", comm.getFECfromNum(1, -1, 0));
        assertEquals("-/-", comm.getFECfromNum(3, 0, 0));
    }
}
