/*
 * A login form for one SIP account, stored at database id 1. The form is filled from that account,
 * and on submit it runs a background brand-pin request; on success it saves the server's values to
 * preferences and to the account, then returns to HomeSIP. onCreate loads the account and wires
 * the listeners. onResume refills the fields and copies the stored web-service settings into
 * Splash's static fields, which doInBackground reads. The submit path is: the call check, then
 * buildAccount validation, then getAccount_details, then setProfileAccount and the account save.
 * The static status and is_screen_active fields pass state from the background task to
 * onPostExecute.
 */
package com.app.twalky.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.twalky.Iconstants.DataParsing;
import com.app.twalky.R;
import com.app.twalky.api.ISipService;
import com.app.twalky.api.SipCallSession;
import com.app.twalky.api.SipProfile;
import com.app.twalky.db.DBProvider;
import com.app.twalky.utils.Log;
import com.app.twalky.utils.PreferencesProviderWrapper;
import com.app.twalky.utils.PreferencesWrapper;

public class Settings_Tab extends Activity {
	/**
	 * Loaded from database id 1 in onCreate and loaded again in onPreExecute. setProfileAccount
	 * changes it and onPostExecute saves it; an id of -1L makes the save an insert rather than an
	 * update.
	 */
	private SipProfile account = null;
	private InputMethodManager mInputMethodManager;
	private EditText mEtbrandpin;
	private EditText mEtUsername;
	private EditText mEtPassword;
	private EditText mETphone;
	private PreferencesProviderWrapper prefProviderWrapper;
	private CheckBox mshowPassword;
	/**
	 * Used by exit_dialog to unregister account 1, and only when it is non-null.
	 */
	public static ISipService service;
	private TextView tv_version;
	/**
	 * Set true in onCreate and onResume and false in onDestroy; onPostExecute shows its error
	 * alert only while this is true.
	 */
	private static boolean is_screen_active = false;
	/**
	 * These four hold the trimmed field values captured by buildAccount, so the background task
	 * and setProfileAccount use what was typed when submit was pressed.
	 */
	private String username;
	private String brandpin;
	private String password;
	private String callId;
	ImageView menubutton_settings;
	/**
	 * Holds the "tab_num" preference as it was before onResume overwrites it with "3".
	 */
	String tabnum;
	private SharedPreferences sp, sp_webmethod, sp_brandkey,sp_carrierkey,sp_countrykey,sp_imeikey,sp_versionkey;
	/**
	 * Result code of the last brand-pin request; onPostExecute branches on it.
	 */
	private static int status = 0;
	boolean some=true;
	TextView screen_identity_text_brandpin;
	Button submit, cancel;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_tab);
		is_screen_active = true;
		prefProviderWrapper = new PreferencesProviderWrapper(
				getApplicationContext());

		mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		mEtbrandpin = findViewById(R.id.brandpin);
		mEtUsername = findViewById(R.id.screen_identity_editText_impi);
		mETphone = findViewById(R.id.screen_identity_editText_phone);
		mEtPassword = findViewById(R.id.screen_identity_editText_password);
		mshowPassword = findViewById(R.id.screen_identity_checkBox_showPassword);
		tv_version = findViewById(R.id.version);
		submit = findViewById(R.id.screen_identity_btnsubmit);
		cancel = findViewById(R.id.screen_identity_btncancel);
		menubutton_settings=findViewById(R.id.menubutton_settings);
		screen_identity_text_brandpin= findViewById(R.id.screen_identity_text_brandpin);
		// Only submit is shown; the cancel button stays hidden for the life of the screen.
		cancel.setVisibility(View.GONE);
		
		// The account always comes from the fixed id 1, so this screen edits a single account
		// only.
		account = SipProfile.getProfileFromDbId(this, 1L,
				DBProvider.ACCOUNT_FULL_PROJECTION);
		
		/** For tab menubutton settings */
		menubutton_settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),
						AlertActivity.class);
				startActivity(i);
			}
		});
		
		// If the package lookup fails, the exception is ignored and the version label keeps its
		// layout text.
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			tv_version.setText("Version:" + pinfo.versionName);
		} catch (Exception e1) {
		}

		if (mEtPassword.length() == 0) {
			mEtPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		
		mshowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if (isChecked) {
					mshowPassword
							.setButtonDrawable(R.drawable.login_viewpassword_icon_selected);
					mEtPassword
							.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
				} else {
					mshowPassword
							.setButtonDrawable(R.drawable.login_viewpassword_icon);
					if (mEtPassword.length() == 0) {
						mEtPassword
								.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
					} else {
						mEtPassword
								.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					}
				}
			}
		});
		
		submit.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Both flags are set on every tap, even when the submit later stops at the call
				// check or at validation.
				Login.reg_bal=true;
				prefProviderWrapper
						.getPreferenceBooleanValue("registered", false);
				HomeSIP.calloghit = true;
				final PreferencesWrapper prefsWrapper = new PreferencesWrapper(
						getApplicationContext());
				// Sets totalCalls to "0" when there are no calls or the last call is inactive, and
				// to the number of calls while it is active. The check below therefore sees a
				// fresh value.
				checkCallStatus(prefsWrapper);
				// Any exception from reading totalCalls or from buildAccount is swallowed, so the
				// tap then only hides the keyboard.
				try {
					if (prefsWrapper.getPreferenceStringValue("totalCalls")
							.equals("0")) {
						buildAccount();
					} else {

						// The message starts with "Please", so its OK button only dismisses the
						// dialog and does not quit.
						invokeCloseDialog("Please disconnect the call first");
					}
				} catch (Exception e) {
				}
				if (mInputMethodManager != null) {
					mInputMethodManager.hideSoftInputFromWindow(mEtPassword
							.getWindowToken(), 0);
				}
			}

			// Leaves totalCalls unchanged when HomeSIP.service is null or getCalls throws, so the
			// check then reads the older value. Example: two calls with the last one active stores
			// "2", which blocks the submit.
			private void checkCallStatus(final PreferencesWrapper prefsWrapper) {

				if (HomeSIP.service != null) {
					try {
						final SipCallSession[] calls = HomeSIP.service
								.getCalls();
						if (calls.length > 0) {
							if (calls[calls.length - 1].isActive()) {
								prefsWrapper.setPreferenceStringValue("totalCalls",
										String.valueOf(calls.length));
							} else {
								prefsWrapper.setPreferenceStringValue(
										"totalCalls", "0");
							}

						} else {
							prefsWrapper.setPreferenceStringValue("totalCalls",
									"0");
						}
					} catch (final RemoteException e) {
						e.printStackTrace();
					}
				}

			}

			/**
			 * 
			 * Method to create an Alert dialog
			 */
			private void invokeCloseDialog(final String msg) {
				// Shows a titleless custom dialog with OK and cancel buttons; cancel always just
				// dismisses it.
				final Dialog dialog1 = new Dialog(Settings_Tab.this);
				dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog1.setContentView(R.layout.dialog);
				final TextView tv_title = dialog1
						.findViewById(R.id.tv_alert_title);

				final Button yes = dialog1
						.findViewById(R.id.btn_alert_ok);
				final Button no = dialog1
						.findViewById(R.id.btn_alert_cancel);
				tv_title.setText(msg);
				yes.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// Messages that start with "Please" are warnings and are only dismissed.
						// Any other message marks has_been_quit and unregisters through
						// exit_dialog.
						if (msg.startsWith("Please"))
							dialog1.dismiss();
						else {
							prefProviderWrapper.setPreferenceBooleanValue(
									"has_been_quit", true);
							exit_dialog();
						}

					}
				});

				no.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						dialog1.dismiss();

					}
				});

				dialog1.show();
			}
		});
	
		mETphone.setText(prefProviderWrapper.getPreferenceStringValue("phonevalue",
				""));

	}


	/** Unregisters the account, broadcasts the unregister request and finishes */
	private void exit_dialog() {
		Log.d("HomeSIP", "True disconnection...");

		if (service != null) {
			try {
				// Turns registration off for account id 1; a RemoteException is printed and the
				// broadcast below is still sent.
				service.setAccountRegistration(1, 0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		Intent intent = new Intent("com.app.twalky.service.ACTION_OUTGOING_UNREGISTER");
		// The extra names HomeSIP as the activity behind the unregister request.
		intent.putExtra("outgoing_activity", new ComponentName(this, HomeSIP.class));
		sendBroadcast(intent);

		finish();
	}
	@Override
	protected void onResume() {
		is_screen_active = true;

		if (mInputMethodManager != null) {
			mInputMethodManager.hideSoftInputFromWindow(mEtUsername
					.getWindowToken(), 0);
		}
		// Undoes the disable done in onPreExecute, so submit is usable after the screen comes
		// back.
		submit.setEnabled(true);
		mshowPassword.setChecked(false);
		mEtPassword.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		final PreferencesProviderWrapper prefs = new PreferencesProviderWrapper(
				getApplicationContext());
		tabnum = prefs.getPreferenceStringValue("tab_num", "0");
		prefs.setPreferenceStringValue("tab_num", "3");

		// An account with an id fills the fields from its stored values; otherwise only hints are
		// shown.
		if (account.id != -1L) {
			updateDataBaseDescriptions();
		} else {
			updateDescriptions();
		}
		
		// Copies the stored web-service link, method name and keys into Splash statics, with empty
		// strings as defaults and the keys trimmed. doInBackground reads the link and method name,
		// so they must be loaded here before a submit. SOAP_ACTION is set to the method name.
		sp = getApplicationContext().getSharedPreferences("opxmllink",
				Context.MODE_PRIVATE);
		sp_webmethod = getApplicationContext().getSharedPreferences(
				"method_name", Context.MODE_PRIVATE);

		sp_brandkey = getApplicationContext().getSharedPreferences("key",Context.MODE_PRIVATE);
		sp_countrykey = getApplicationContext().getSharedPreferences("counrtkey",Context.MODE_PRIVATE);
		sp_carrierkey = getApplicationContext().getSharedPreferences("ispkey",Context.MODE_PRIVATE);
		sp_imeikey = getApplicationContext().getSharedPreferences("imeikey",Context.MODE_PRIVATE);
		sp_versionkey = getApplicationContext().getSharedPreferences("versionkey", Context.MODE_PRIVATE);
		Splash.userSettings_httpLink = sp.getString("opxmllink", "");
		Splash.METHOD_NAME = sp_webmethod.getString("method_name", "");
		Splash.SOAP_ACTION=Splash.METHOD_NAME;
		Splash.brand_key=sp_brandkey.getString("webkey","").trim();
		Splash.country_key=sp_countrykey.getString("save_country_key","").trim();
		Splash.isp_key=sp_carrierkey.getString("save_carrier_key", "").trim();
		Splash.imei_key=sp_imeikey.getString("save_imei_key","").trim();
		Splash.versionNum_key=sp_versionkey.getString("save_version_key","").trim();

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		is_screen_active = false;
		super.onDestroy();
	}
	
	/**
	 * Passes back presses to the parent activity. With no parent the call throws, the exception is
	 * swallowed and back does nothing.
	 */
	public void onBackPressed() {
	try{
		super.getParent().onBackPressed();
	}catch(Exception e){}
	}

	protected void buildAccount() {
		// Merge fields to account
		PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		brandpin = mEtbrandpin.getText().toString().trim();
		username = mEtUsername.getText().toString().trim();
		password = mEtPassword.getText().toString().trim();
        // All spaces are removed from the phone, so "12 34" becomes "1234".
        callId=mETphone.getText().toString().trim().replace(" ", "");
		
		
		// Brandpin, username and password must be non-empty after trimming. Brandpin and username
		// also must not contain inner spaces, so "ab c" is rejected while the password may contain
		// them.
		if (brandpin.trim().length() == 0 ||username.trim().length() == 0
				|| password.length() == 0) {
			new AlertDialog.Builder(this)
			.setTitle("ALERT")
			.setMessage(" Please enter the credentials ")
			.show();
		} else if (brandpin.contains(" ") ||username.contains(" ")) {
		new AlertDialog.Builder(this)
			.setTitle("ALERT")
			.setMessage("Please enter the valid credentials")
			.show();

		} else {

					// A new task is made for each submit; onPreExecute disables submit so that a
					// second tap waits for the result.
					new getAccount_details().execute();
		}

	}

	/**
	 * Must run only after a status-5 response, since it reads the DataParsing fields filled by
	 * that request. Empty values fall back to the defaults sprt 2635, rtrp 4000, rereg 1800 and
	 * keep-alive 5.
	 */
	protected void setProfileAccount() {
		prefProviderWrapper = new PreferencesProviderWrapper(
				getApplicationContext());
		prefProviderWrapper.setPreferenceStringValue("ptime",
				DataParsing.size.trim());
		prefProviderWrapper.setPreferenceStringValue("vpn",
				DataParsing.vpn.trim());
		prefProviderWrapper.setPreferenceStringValue("newkey",
				DataParsing.newkey.trim());
		prefProviderWrapper.setPreferenceStringValue("en_pref",
				DataParsing.en_pref);
		prefProviderWrapper.setPreferenceStringValue("pref",
				DataParsing.prefix.trim());
		prefProviderWrapper.setPreferenceStringValue("oldkey",
				DataParsing.oldkey.trim());
		// Stores the raw phone text with its spaces, while acc_id uses callId with the spaces
		// removed.
		prefProviderWrapper.setPreferenceStringValue("phonevalue",
				mETphone.getText().toString());

		if (DataParsing.sprt == null || DataParsing.sprt.length() == 0) {
			prefProviderWrapper.setPreferenceStringValue("sprt", "2635");

		} else {
			prefProviderWrapper.setPreferenceStringValue("sprt",
					DataParsing.sprt.trim());
		}

		if (DataParsing.rtrp.trim() == null
				|| DataParsing.rtrp.trim().length() == 0) {
			prefProviderWrapper.setPreferenceStringValue("rtrp", "4000");
			// A value that is not a number makes parseInt throw; onPostExecute's catch then skips
			// the database save.
			account.rtp_port = Integer.parseInt("4000");
		} else {
			prefProviderWrapper.setPreferenceStringValue("rtrp", DataParsing.rtrp.trim());
			account.rtp_port = Integer.parseInt(DataParsing.rtrp.trim());
		}

		
		account.display_name = brandpin;
		account.username = username;
		account.data = password;

		if (DataParsing.rereg.trim() == null
				|| DataParsing.rereg.trim().length() == 0) {

			prefProviderWrapper.setPreferenceStringValue("rereg", "1800");
			account.reg_timeout = Integer.parseInt("1800");
		} else {

			prefProviderWrapper.setPreferenceStringValue("rereg", DataParsing.rereg.trim());
			account.reg_timeout = Integer.parseInt(DataParsing.rereg.trim());
		}

		if (DataParsing.keep.trim() == null
				|| DataParsing.keep.trim().length() == 0) {
			account.ka_interval = Integer.parseInt("5");
		} else {
			account.ka_interval = Integer.parseInt(DataParsing.keep.trim());
		}

		account.reg_uri = "sip:" + DataParsing.registrarIp.trim();
		String [] serverParts =account.reg_uri.split(":");
		account.acc_id =callId + "<sip:" + Uri.encode(username) + "@"
				+ serverParts[1].trim() + ">";

		account.realm = "*";
		account.scheme = "Digest";
		account.datatype = 0;
		account.transport = 0;
		// A proxy is set only when vpn equals "on", ignoring case; otherwise any earlier proxy is
		// cleared.
		if (DataParsing.vpn.trim().equalsIgnoreCase("on")) {
			account.proxies = new String[] { "sip:" + DataParsing.ip.trim() };
		} else {
			account.proxies = null;
		}
		// A stored account that has a running service is first unregistered and SIP is stopped, so
		// the saved settings take effect on the next start.
		if (account.id != -1L && HomeSIP.service != null) {
			try {
				HomeSIP.service
						.setAccountRegistration(1, 0);
			} catch (final RemoteException e) {
				e.printStackTrace();
			}
			try {
				HomeSIP.service.sipStop();
			} catch (final RemoteException e) {
				e.printStackTrace();
			}
		}

	}

	private void close() {
		
		// The set_tab value is written before HomeSIP is opened; CLEAR_TOP returns to an existing
		// HomeSIP instance.
		prefProviderWrapper.setPreferenceStringValue("set_tab", "1");
			try
			{
				// Any exception from hiding the balance view is ignored, so navigation still
				// happens.
				Dialerpage.bal.setVisibility(View.INVISIBLE);
			}
			catch(Exception e){}
			Intent intent = new Intent(Settings_Tab.this, HomeSIP.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
	}

	/**
	 * Takes the phone number from the part of acc_id before "<": "1234<sip:alice@host>" gives
	 * "1234", and an empty prefix shows a hint instead. acc_id must contain "<", or substring
	 * throws.
	 */
	private void updateDataBaseDescriptions() {

		mEtbrandpin.setText(account.display_name);
		mEtUsername.setText(account.username);
		mEtPassword.setText(account.data);
		mETphone.setText(prefProviderWrapper
				.getPreferenceStringValue("phonevalue"));
		final String callid = account.acc_id.substring(0, account.acc_id
				.indexOf("<"));
		if (callid != null && callid.length() > 0) {

			mETphone.setText(callid);
		} else {
			mETphone.setHint("Phone Number");
		}

	}

	/**
	 * Used when the account has no database id; only the hints are set, so the fields keep
	 * whatever text they hold.
	 */
	private void updateDescriptions() {

		mEtbrandpin.setHint("BrandPin");
		mEtUsername.setHint("Username");
		mEtPassword.setHint("Password");
		mETphone.setHint("Phone Number");

	}

/**
 * Runs the brand-pin request off the UI thread and applies its result in onPostExecute.
 */
private class getAccount_details extends AsyncTask<Void, Void, Void>
{

		private ProgressDialog progressDialog;

	/**
	 * Exceptions here are swallowed and may stop the later steps, such as showing the progress
	 * dialog.
	 */
	protected void onPreExecute() {
		try{
		ConnectivityManager conMgr = (ConnectivityManager)Settings_Tab.this.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null)
			conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
		if (conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null)
			conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
		submit.setEnabled(false);
		DataParsing.balance="";
		// Reloads the account so the insert-or-update decision in onPostExecute uses the current
		// database id.
		account = SipProfile.getProfileFromDbId(Settings_Tab.this,
				1,
				DBProvider.ACCOUNT_FULL_PROJECTION);
		// The dialog can be cancelled by the user, which does not stop the request.
		progressDialog = ProgressDialog.show(Settings_Tab.this, null, "Registering ...", true, true);
		}catch(Exception e){}
	}
	@Override
	protected Void doInBackground(Void... params) {
		{

			try {
				// Sets Splash.status_opxml to 11 before each request.
				Splash.status_opxml=11;
								
				// status is static and is written on the background thread, then read in
				// onPostExecute after the task ends. A failed request sets it to 0, not success.
				status = DataParsing.setOpxmlUDP(Splash.userSettings_httpLink,Splash.METHOD_NAME,brandpin,getApplicationContext());
				
			} catch (Exception e) {
				System.out.println("Exception in Reading the Contacts");
				status = 0;

			}

		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {

		// Only status 5 saves the profile. Status 111 shows no alert. Any other status shows an
		// alert, and only while is_screen_active is set, that is, until the screen is destroyed.
		if (status == 5) {
		
		try
		{	setProfileAccount();
					
			// An account with id -1L is inserted as a new row; any other id updates its row by
			// that id.
			if (account.id == -1L) {
				getContentResolver().insert(SipProfile.ACCOUNT_URI,
						account.getDbContentValues());
			} else {
				getContentResolver().update(ContentUris
						.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE,
								account.id), account.getDbContentValues(),
						null, null);
			}
			 
			
			submit.setEnabled(true);
			// close() runs before the progress dialog is dismissed. An exception anywhere in this
			// block skips the remaining steps, leaving submit disabled.
			close();
			
			progressDialog.dismiss();
		}
		catch(Exception e){}
		} else if (is_screen_active && status != 111) {

			// Status 2 and status 3 have their own messages; every other code, including 0 from a
			// failed request, shows "Wrong BrandPin".
			String message = "Wrong BrandPin";

			if (status == 2) {
				message = "Inactive BrandPin";
			}
			if (status == 3) {
				message = "Server Error 3";
			}
			
			
// Submit is enabled again only on this alert path and on success; status 111 leaves it disabled
// and the progress dialog showing.
submit.setEnabled(true);
			new AlertDialog.Builder(Settings_Tab.this)
					
					.setTitle("ALERT")
					.setMessage(message)
					.show();
				
		

			try{
			progressDialog.dismiss();
			}catch(Exception e){}
		}

	}

}

}
