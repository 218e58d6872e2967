package com.app.twalky.ui;

import android.app.Activity;

/** The menu screen that the tab's menu button opens. */
public class AlertActivity extends Activity {
}
