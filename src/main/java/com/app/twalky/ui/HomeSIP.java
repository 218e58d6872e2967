/*
 * Launcher activity that binds SipService and hosts the settings screen as tab "3". The binder is
 * published in the static service field for other screens; the cast works because the service
 * returns an in-process binder that implements ISipService.
 */
package com.app.twalky.ui;

import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.app.twalky.api.ISipService;
import com.app.twalky.service.SipService;

/** The launcher: binds the SIP service and holds the app's tabs. */
public class HomeSIP extends TabActivity {
	public static ISipService service;
	public static boolean calloghit;

	private final ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = (ISipService) binder;
		}

		public void onServiceDisconnected(ComponentName name) {
			// Reset when the service's connection is lost, so callers see null rather than a dead
			// binder.
			service = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindService(new Intent(this, SipService.class), connection, Context.BIND_AUTO_CREATE);
		getTabHost().addTab(getTabHost().newTabSpec("3").setIndicator("Settings")
				.setContent(new Intent(this, Settings_Tab.class)));
	}

	@Override
	protected void onDestroy() {
		unbindService(connection);
		super.onDestroy();
	}
}
