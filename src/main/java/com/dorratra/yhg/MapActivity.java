package com.dorratra.yhg;

import android.app.Activity;

public class MapActivity extends Activity {
}
