/*
 * Stand-in for the app's SIP service: the SIP stack itself is not part of this project, so no SIP
 * traffic is sent. Calls (none unless a test adds one), account registrations and the started
 * state are kept in memory.
 */
package com.app.twalky.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.app.twalky.api.ISipService;
import com.app.twalky.api.SipCallSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SipService extends Service {
	public final List<SipCallSession> calls = new ArrayList<>();
	/** Account id to its last registration request: 0 unregisters, any other value renews. */
	public final Map<Integer, Integer> registrations = new HashMap<>();
	public boolean started = true;

	private final IBinder binder = new SipBinder();

	private class SipBinder extends Binder implements ISipService {
		public SipCallSession[] getCalls() {
			return calls.toArray(new SipCallSession[0]);
		}

		public void setAccountRegistration(int accountId, int renew) {
			registrations.put(accountId, renew);
		}

		public void sipStop() {
			started = false;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
