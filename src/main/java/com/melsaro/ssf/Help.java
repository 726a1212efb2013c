/*
 * A screen that shows the bundled HTML user manual in a WebView, with the standard header reduced
 * to a title and a back button. The "helpType" extra from the caller picks where the manual opens:
 * "0" opens it at the top and "1" jumps to the "-2-" section.
 */
package com.melsaro.ssf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class Help extends Activity {

    private Intent intent;

    private ConstraintLayout
            ConstraintLayoutBackIcon;
    private TextView
            tvPageTitle;

    private ImageView
            ivWifiConn,
            ivMenu;

    private ProgressBar pbBattery;

    private LinearLayout llBattery;

    private WebView wvManual;

    private String HelpType = "0";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        intent = getIntent();

        // Replaces the default "0" with whatever the caller passed.
        HelpType = intent.getStringExtra("helpType");

        ConstraintLayoutBackIcon = (ConstraintLayout) findViewById(R.id.ConstraintLayoutBackIcon);
        tvPageTitle = (TextView) findViewById(R.id.tvPageTitle);
        ivWifiConn = (ImageView) findViewById(R.id.ivWifiConn);
        ivMenu = (ImageView) findViewById(R.id.ivMenuIcon);
        pbBattery = (ProgressBar) findViewById(R.id.pbBattery);
        llBattery = (LinearLayout) findViewById(R.id.llBattery);

        tvPageTitle.setText(R.string.user_manual);
        // The Wi-Fi icon and battery widgets from the shared header are hidden on this page.
        ivWifiConn.setVisibility(View.GONE);
        pbBattery.setVisibility(View.GONE);
        llBattery.setVisibility(View.GONE);

        ConstraintLayoutBackIcon.setVisibility(View.VISIBLE);
        ConstraintLayoutBackIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Back closes the screen with RESULT_CANCELED and hands back the launching intent.
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
            }
        });

        wvManual = (WebView) findViewById(R.id.wvManual);
        // Values other than "0" or "1" leave the WebView empty.
        if (HelpType.equals("0")) {
            wvManual.loadUrl("file:///android_asset/CSM_Manual.html");
        } else if (HelpType.equals("1")) {
            wvManual.loadUrl("file:///android_asset/CSM_Manual.html#-2-");
        }
    }
}
