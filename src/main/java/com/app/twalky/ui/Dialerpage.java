package com.app.twalky.ui;

import android.widget.TextView;

public class Dialerpage {
	/** The dialer's balance view; null until the dialer shows it. */
	public static TextView bal;
}
