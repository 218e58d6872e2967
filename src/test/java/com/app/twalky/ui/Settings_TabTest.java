/*
 * Robolectric tests of the settings tab that HomeSIP hosts, run against an HTTP provisioning
 * server started once as a separate JVM process. Before each test an in-memory SipService is
 * bound, the provisioning method and link go into preferences, and HomeSIP starts; openTab then
 * runs tab "3" with HomeSIP as parent. AsyncTask work runs inline, so a tapped submit finishes its
 * request at once and only its result waits on the main looper. Tests check alerts, stored account
 * rows, preferences and the service's calls, registrations and started state.
 */
package com.app.twalky.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.app.twalky.R;
import com.app.twalky.api.SipCallSession;
import com.app.twalky.api.SipProfile;
import com.app.twalky.db.DBProvider;
import com.app.twalky.service.SipService;
import com.app.twalky.utils.PreferencesWrapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class Settings_TabTest {
	private static Process server;
	private static String link;

	private Application app;
	private SipService sip;
	private HomeSIP home;
	private Settings_Tab tab;

	/** Starts the provisioning stand-in of stubs/ on a free loopback port. */
	@BeforeClass
	public static void startServer() throws Exception {
		// Runs the server source with the JVM running the tests; port 0 lets it take a free port,
		// and its stderr appears in the test output.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/ProvisioningServer.java", "0").redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Blocks until the server prints its port as its first output line, which happens only
		// once it is listening.
		String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		link = "http://127.0.0.1:" + port + "/";
	}

	@AfterClass
	public static void stopServer() {
		// Ends the server process once every test in the class has run.
		server.destroy();
	}

	/** The host's part: the service's binder for bindService, then HomeSIP as the launcher. */
	@Before
	public void startHome() {
		app = RuntimeEnvironment.getApplication();
		// Runs AsyncTask background work on the calling thread, so the HTTP request completes
		// inside tap.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		sip = Robolectric.setupService(SipService.class);
		// Makes bindService for SipService deliver this very binder, so tests can inspect the
		// service's fields after the screens call it.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, SipService.class), sip.onBind(null));
		// The tab reads these two settings; the method name is later expected as
		// Splash.SOAP_ACTION.
		setProvisioning("method_name", "getUserSettings");
		setProvisioning("opxmllink", link);
		home = Robolectric.buildActivity(HomeSIP.class).setup().get();
		// Delivers the queued service connection so HomeSIP.service is set before any test runs.
		shadowOf(getMainLooper()).idle();
	}

	private void setProvisioning(String name, String value) {
		// Each value lives in a preference file named after its own key.
		app.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(name, value).commit();
	}

	/** Runs tab "3" as the TabHost would, with HomeSIP as its parent. */
	private ActivityController<Settings_Tab> openTab() {
		Intent i = shadowOf(shadowOf(home.getTabHost()).getSpecByTag("3")).getContentAsIntent();
		ActivityController<Settings_Tab> c = Robolectric.buildActivity(Settings_Tab.class, i);
		// Setting the parent before setup sends the tab's parent calls to HomeSIP, which
		// backOnTheTabClosesHome relies on.
		shadowOf(c.get()).setParent(home);
		tab = c.setup().get();
		return c;
	}

	private EditText field(int id) {
		return tab.findViewById(id);
	}

	private void submit(String brandpin, String username, String password, String phone) {
		tap(brandpin, username, password, phone);
		// Draining the looper delivers the request's result and any alert it shows.
		shadowOf(getMainLooper()).idle();
	}

	/** Taps submit; the request's result waits on the main looper. */
	private void tap(String brandpin, String username, String password, String phone) {
		field(R.id.brandpin).setText(brandpin);
		field(R.id.screen_identity_editText_impi).setText(username);
		field(R.id.screen_identity_editText_password).setText(password);
		field(R.id.screen_identity_editText_phone).setText(phone);
		tab.findViewById(R.id.screen_identity_btnsubmit).performClick();
	}

	private String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().trim();
	}

	private String pref(String key) {
		return new PreferencesWrapper(app).getPreferenceStringValue(key);
	}

	/** The stored accounts, read through the provider. */
	private List<ContentValues> accounts() {
		List<ContentValues> rows = new ArrayList<>();
		// The table uri has no id segment, so every row comes back; try-with-resources closes the
		// cursor.
		try (Cursor c = app.getContentResolver().query(SipProfile.ACCOUNT_URI,
				DBProvider.ACCOUNT_FULL_PROJECTION, null, null, null)) {
			while (c.moveToNext()) {
				ContentValues row = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(c, row);
				rows.add(row);
			}
		}
		return rows;
	}

	@Test
	public void startBindsSipServiceAndHostsSettingsTab() {
		// assertSame shows HomeSIP received the service's binder object itself.
		assertSame(sip.onBind(null), HomeSIP.service);
		Intent i = shadowOf(shadowOf(home.getTabHost()).getSpecByTag("3")).getContentAsIntent();
		assertEquals(Settings_Tab.class.getName(), i.getComponent().getClassName());
	}

	@Test
	public void emptyDatabaseShowsHintsVersionAndReadsProvisioningSettings() {
		openTab();
		assertEquals("Version:1.0", ((TextView) tab.findViewById(R.id.version)).getText().toString());
		assertEquals("BrandPin", field(R.id.brandpin).getHint().toString());
		assertEquals("Username", field(R.id.screen_identity_editText_impi).getHint().toString());
		assertEquals("Password", field(R.id.screen_identity_editText_password).getHint().toString());
		assertEquals("Phone Number", field(R.id.screen_identity_editText_phone).getHint().toString());
		assertEquals("3", pref("tab_num"));
		assertEquals(link, Splash.userSettings_httpLink);
		assertEquals("getUserSettings", Splash.SOAP_ACTION);
	}

	@Test
	public void storedAccountIsShownWithPhoneFromAccId() {
		SipProfile p = new SipProfile();
		p.display_name = "1001";
		p.username = "alice";
		p.data = "secret";
		// The phone shown is the part of acc_id before the '<'.
		p.acc_id = "5551234<sip:alice@127.0.0.1>";
		app.getContentResolver().insert(SipProfile.ACCOUNT_URI, p.getDbContentValues());
		openTab();
		assertEquals("1001", field(R.id.brandpin).getText().toString());
		assertEquals("alice", field(R.id.screen_identity_editText_impi).getText().toString());
		assertEquals("secret", field(R.id.screen_identity_editText_password).getText().toString());
		assertEquals("5551234", field(R.id.screen_identity_editText_phone).getText().toString());
	}

	@Test
	public void showPasswordSwitchesIconAndInputType() {
		openTab();
		CheckBox show = tab.findViewById(R.id.screen_identity_checkBox_showPassword);
		EditText password = field(R.id.screen_identity_editText_password);
		password.setText("secret");
		show.setChecked(true);
		assertEquals(R.drawable.login_viewpassword_icon_selected,
				shadowOf(show.getButtonDrawable()).getCreatedFromResId());
		// Checked leaves only the password variation flag, without TYPE_CLASS_TEXT; unchecking
		// sets class and variation together.
		assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
		show.setChecked(false);
		assertEquals(R.drawable.login_viewpassword_icon,
				shadowOf(show.getButtonDrawable()).getCreatedFromResId());
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
				password.getInputType());
	}

	@Test
	public void menuButtonOpensAlertActivity() {
		openTab();
		tab.findViewById(R.id.menubutton_settings).performClick();
		assertEquals(AlertActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void badInputAlertsAndSendsNoRequest() {
		openTab();
		// A blank pin, username or password, spaces alone counting as blank, gives the first
		// message; a space inside a filled value gives the second. Phone is empty in every case.
		String[][] cases = { { "", "alice", "pw", "Please enter the credentials" },
				{ "1001", " ", "pw", "Please enter the credentials" },
				{ "1001", "alice", "  ", "Please enter the credentials" },
				{ "10 01", "alice", "pw", "Please enter the valid credentials" },
				{ "1001", "al ice", "pw", "Please enter the valid credentials" } };
		for (String[] c : cases) {
			submit(c[0], c[1], c[2], "");
			assertEquals(c[3], alert());
		}
		// The latest dialog is not a progress dialog, and no account row was written.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog);
		assertTrue(accounts().isEmpty());
	}

	@Test
	public void activeCallAsksToDisconnectFirst() {
		// One active call makes submit stop at a dialog before any request.
		sip.calls.add(new SipCallSession(true));
		openTab();
		submit("1001", "alice", "pw", "");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Please disconnect the call first",
				((TextView) dialog.findViewById(R.id.tv_alert_title)).getText().toString());
		dialog.findViewById(R.id.btn_alert_ok).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(accounts().isEmpty());
	}

	@Test
	public void activePinStoresAccountThenUpdatesIt() {
		// A call that is not active does not block saving.
		sip.calls.add(new SipCallSession(false));
		ActivityController<Settings_Tab> c = openTab();
		submit("1001", "alice", "pw", "555 1234");
		ContentValues row = accounts().get(0);
		// Row id 1 is the first row of a fresh table.
		assertEquals("1", row.getAsString("id"));
		// The phone is stored without its space in acc_id, but as typed in the phonevalue
		// preference.
		assertEquals("5551234<sip:alice@127.0.0.1>", row.getAsString("acc_id"));
		assertEquals("sip:127.0.0.1:5062", row.getAsString("reg_uri"));
		assertEquals("sip:127.0.0.1:5070", row.getAsString("proxy"));
		assertEquals("4010", row.getAsString("rtp_port"));
		assertEquals("600", row.getAsString("reg_timeout"));
		assertEquals("15", row.getAsString("ka_interval"));
		assertEquals("20", pref("ptime"));
		assertEquals("on", pref("vpn"));
		assertEquals("00", pref("pref"));
		assertEquals("5062", pref("sprt"));
		assertEquals("555 1234", pref("phonevalue"));
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(HomeSIP.class.getName(), next.getComponent().getClassName());
		// Saving the first account asks the service for no registration change.
		assertTrue(sip.registrations.isEmpty());

		// A second success rewrites the same row instead of adding one, unregisters account 1 with
		// renew 0 and stops the SIP service.
		submit("1001", "bob", "pw2", "777");
		assertEquals(1, accounts().size());
		assertEquals("bob", accounts().get(0).getAsString("username"));
		assertEquals(Integer.valueOf(0), sip.registrations.get(1));
		assertFalse(sip.started);

		// The server can't be reached: the earlier success must not save these credentials.
		setProvisioning("opxmllink", "http://127.0.0.1:1/");
		// Pausing and resuming lets the tab pick up the changed link.
		c.pause().resume();
		submit("1001", "carol", "pw3", "");
		// Port 1 refuses the connection, and the alert shown is the wrong-pin one.
		assertEquals("Wrong BrandPin", alert());
		assertEquals("bob", accounts().get(0).getAsString("username"));
	}

	@Test
	public void serverRefusalsShowTheirAlert() {
		ActivityController<Settings_Tab> c = openTab();
		submit("2002", "alice", "pw", "");
		assertEquals("Inactive BrandPin", alert());
		// The & is sent escaped, so the server reads the pin a&b itself; the test expects it
		// refused as wrong.
		submit("a&b", "alice", "pw", "");
		assertEquals("Wrong BrandPin", alert());
		// The server answers any method other than getUserSettings with status 3, shown as Server
		// Error 3.
		setProvisioning("method_name", "getBalance");
		c.pause().resume();
		submit("1001", "alice", "pw", "");
		assertEquals("Server Error 3", alert());
		assertTrue(accounts().isEmpty());

		// Leaving the tab before the refusal arrives: no alert on the destroyed screen.
		tap("2002", "alice", "pw", "");
		c.pause().stop().destroy();
		shadowOf(getMainLooper()).idle();
		// The latest alert is still the progress message, so the queued refusal showed nothing.
		assertEquals("Registering ...", alert());
	}

	@Test
	public void backOnTheTabClosesHome() {
		openTab();
		// Back on the tab finishes its parent HomeSIP.
		tab.onBackPressed();
		assertTrue(home.isFinishing());
	}
}
