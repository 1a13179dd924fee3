// Stand-in for the Evnorix DJI dashboard, whose flight screens are not rebuilt: a plain Activity.
package com.evnorix.dji.ui;

import android.app.Activity;

public class DJIDashboardActivity extends Activity {
}
