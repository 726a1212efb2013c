package com.melsaro.ssf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.melsaro.ssf.host.Phone;

import org.junit.Test;

public class MainTest extends AppTest {

    @Test
    public void startCreatesTheFourPagesAndShowsParameter() {
        start();
        assertNotNull(page(0, MainActivity.class));
        assertNotNull(page(1, Find.class));
        assertNotNull(page(2, Spectrum.class));
        assertNotNull(page(3, Info.class));
        assertEquals(0, main.getTabHost().getCurrentTab());
        Phone.run(1500);
    }
}
