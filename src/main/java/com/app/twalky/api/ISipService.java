package com.app.twalky.api;

import android.os.RemoteException;

/** What the SIP service offers to the screens that bind it. */
public interface ISipService {
	SipCallSession[] getCalls() throws RemoteException;

	void setAccountRegistration(int accountId, int renew) throws RemoteException;

	void sipStop() throws RemoteException;
}
