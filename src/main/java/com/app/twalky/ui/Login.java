package com.app.twalky.ui;

public class Login {
	/** Set when the balance is to be asked for again after registering. */
	public static boolean reg_bal;
}
