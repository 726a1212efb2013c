/*
 * Activity that only shows the input_offsetangle layout, with no behavior of its own.
 */
package com.melsaro.ssf;

import android.app.Activity;
import android.os.Bundle;

public class InputOffSetAngle extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.input_offsetangle);
  }

}
