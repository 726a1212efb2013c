package com.melsaro.ssf;

import static org.junit.Assert.assertEquals;

import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;

public class ParameterMeterTest extends AppTest {

    @Test
    public void signalLineShowsOnTheParameterPage() throws Exception {
        startWithMeter();
        MainActivity parameter = page(0, MainActivity.class);
        meterSays("SSF~0,75,62,1,1150,1.5E-6,1,6,0,68");
        assertEquals("75 %", ((TextView) parameter.findViewById(R.id.tvStrV)).getText().toString());
        assertEquals("62 %", ((TextView) parameter.findViewById(R.id.tvQuaV)).getText().toString());
        assertEquals(75, ((ProgressBar) parameter.findViewById(R.id.pbStr)).getProgress());
        assertEquals("3/4", ((Button) parameter.findViewById(R.id.btnFECV)).getText().toString());
        assertEquals("11.5 db", ((Button) parameter.findViewById(R.id.btnMERV)).getText().toString());
        assertEquals("68 dBuv", ((Button) parameter.findViewById(R.id.btnPowerV)).getText().toString());
        assertEquals("1.50E-06", ((Button) parameter.findViewById(R.id.btnBERV)).getText().toString());
    }
}
