// Stand-in for the MPAndroidChart 2.x chart library (not served by any registry we reach): only
// the members that Spectrum calls.
package com.github.mikephil.charting.components;

public class XAxis extends ComponentBase {
}
