/*
 * Provides the shared behaviour of the app's settings screens, and subclasses supply only their
 * layout through setupContentView, which onCreate calls after starting the billing bind and
 * loading the purchase preferences. Purchases go through the Google Play in-app billing service,
 * whose binder is kept in a static field so every instance shares one connection. buyItem starts a
 * purchase and onInAppPurchaseFinished records a completed one. checkPurchase and isPurchased
 * query owned items and cache the answer, falling back to the cache when the service cannot
 * answer. Version, donate and feedback dialogs, an uninstall path that first drops device admin
 * rights, and an email helper complete the class.
 */
package com.galverix.glance.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.purchase.InAppPurchaseResult;
import com.google.android.gms.ads.purchase.PlayStorePurchaseListener;
import com.android.vending.billing.IInAppBillingService;
import com.galverix.glance.DonateView;
import com.galverix.glance.FeedbackView;
import com.galverix.glance.GlanceApp;
import com.galverix.glance.R;
import com.galverix.glance.data.SettingsStore;
import com.galverix.glance.receiver.AdminReceiver;
import com.galverix.glance.util.AppConstants;
import com.galverix.glance.util.Logger;
import com.galverix.glance.util.PrefsManager;

import java.util.List;

public abstract class SettingsBaseActivity extends AppCompatActivity implements PlayStorePurchaseListener {
	/**
	 * Connection from the most recent bind attempt; it is replaced on every attempt made while
	 * billingService is null, so only the latest one is held here.
	 */
	private ServiceConnection serviceConnection;
	/**
	 * Shared by all instances and subclasses: it is set when a connection reports connected and
	 * cleared on disconnect, and while it is null initPurchaseService and buyItem bind again and
	 * queryPurchasedItems throws.
	 */
	public static IInAppBillingService billingService;
	/**
	 * Purchase flags keyed by product id, written by checkPurchase and onInAppPurchaseFinished and
	 * read back as the fallback answer when the billing service cannot answer.
	 */
	private PrefsManager purchaseStore;

	/**
	 * Holds the result of the last bindService call made with serviceConnection.
	 */
	private boolean serviceBound = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Binding is asynchronous, so billingService is usually still null right after this call,
		// and purchase checks made before the connection completes fall back to stored flags.
		initPurchaseService();

		purchaseStore = ((GlanceApp)getApplication()).getPurchasePrefWrapper();
		// Runs last, so content set up by a subclass can already rely on purchaseStore being
		// assigned.
		setupContentView(savedInstanceState);

	}


	@Override
	public void onDestroy() {
		// Pending shared preference changes are synced as the activity is destroyed; an exception
		// here is only logged.
		try {
			((GlanceApp)getApplication()).syncSharedPref();
			Logger.debug("On destroy activity");
			super.onDestroy();
		} catch (Exception e) {
			Logger.error(e.getMessage());
		}
	}

	@Override
	public void onPause() {
		// The same sync runs on every pause, so changes are synced as soon as the screen leaves
		// the foreground.
		try {
			Logger.debug("On pause activity");
			((GlanceApp)getApplication()).syncSharedPref();
			super.onPause();
		} catch (Exception e) {
			Logger.error(e.getMessage());
		}
	}

	/**
	 * Gesture listener for the hidden toggles in the version dialog; action selects which flag a
	 * double tap flips, and any other value makes a double tap do nothing.
	 */
	class DoubleTapListener extends GestureDetector.SimpleOnGestureListener{
		public String action = "";
		public DoubleTapListener(String actionName){
			action = actionName;
		}
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			try {
				// The toast names the state after the flip, the log extra carries the value before
				// it, and the flag flips last: with LOGGING_ENABLED true, the toast says disabled,
				// the extra is true and the flag ends false.
				if(action.equals("logging")){
					if (Logger.LOGGING_ENABLED) {
						Toast.makeText(getApplicationContext(), "Logging is disable", Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(getApplicationContext(), "Logging is enabled", Toast.LENGTH_SHORT).show();
					}

					Intent intent = new Intent("com.galverix.glance");
					intent.putExtra("action", "logging");
					intent.putExtra("log", Logger.LOGGING_ENABLED);
					sendBroadcast(intent);

					Logger.LOGGING_ENABLED = !Logger.LOGGING_ENABLED;
				} else if(action.equals("wakelock")){
					if (AppConstants.wakelockEnabled) {
						Toast.makeText(getApplicationContext(), "Wakelock is disable", Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(getApplicationContext(), "Wakelock is enabled", Toast.LENGTH_SHORT).show();
					}

					Intent intent = new Intent("com.galverix.glance");
					intent.putExtra("action", "wakelock");
					intent.putExtra("enable", AppConstants.wakelockEnabled);
					sendBroadcast(intent);

					AppConstants.wakelockEnabled = !AppConstants.wakelockEnabled;
				}
			} catch (Exception ex) {
				Logger.error(ex.getMessage());
			}

			// Every double tap is reported as consumed, including one for an unknown action or one
			// whose handling threw.
			return true;
		}
	};

	/**
	 * Shows the app's version with two hidden double tap toggles attached; only
	 * NameNotFoundException is caught here, so any other exception reaches the caller.
	 */
	protected void showVersionDialog() {
		try {
			View view = this.getLayoutInflater().inflate(R.layout.settings_version, null);

			AlertDialog.Builder fdb = new AlertDialog.Builder(this);
			String version;
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			TextView verName = (TextView) view.findViewById(R.id.version);
			verName.setText("Version: " + version);
			// A double tap on the version text toggles logging
			verName.setOnTouchListener(new View.OnTouchListener() {
				private final GestureDetector gestureDetector = new GestureDetector(getApplicationContext(), new DoubleTapListener("logging"));

				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					// Every event is fed to the detector and consumed, so the detector sees the
					// complete down and up sequence it needs to recognise a double tap.
					gestureDetector.onTouchEvent(motionEvent);
					return true;
				}
			});

			// A double tap on the logo toggles the wakelock
			TextView verWakeLock = (TextView) view.findViewById(R.id.logo);
			verWakeLock.setOnTouchListener(new View.OnTouchListener() {
				private final GestureDetector gestureDetector = new GestureDetector(getApplicationContext(), new DoubleTapListener("wakelock"));

				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					gestureDetector.onTouchEvent(motionEvent);
					return true;
				}
			});

			fdb.setIcon(R.drawable.ic_launcher);
			fdb.setTitle(R.string.version);
			fdb.setView(view);

			fdb.create();
			fdb.show();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the donation choices and starts a purchase for the checked one when OK is pressed; any
	 * failure while building the dialog is logged.
	 */
	protected void showDonateDialog() {
		try {
			// Starts binding now so the service may be connected by the time OK is pressed; if it
			// is not, buyItem binds on its own.
			initPurchaseService();
			final DonateView m_donateView = new DonateView(this);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setTitle(R.string.donate_dialog_title);
			builder.setView(m_donateView);

			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
				}
			});

			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try {
						// The tag of the checked radio button is the product id
						RadioGroup group = (RadioGroup) m_donateView.findViewById(R.id.group);
						// With nothing checked this is -1, findViewById gives null and getTag
						// throws; the exception is logged and the dialog still closes without a
						// purchase.
						int radioButtonId = group.getCheckedRadioButtonId();

						RadioButton selection = (RadioButton) m_donateView.findViewById(radioButtonId);
						// The tag must be a String product id, otherwise the cast throws and no
						// purchase starts.
						String productId = (String) selection.getTag();
						buyItem(productId);
					} catch (Exception exec) {
						Logger.error(exec.getMessage());
					}

					dialog.dismiss();
				}
			});
			builder.create();
			builder.show();
		} catch (Exception exc) {
			Logger.error(exc.getMessage());
		}
	}

	/**
	 * Shows a feedback form and, on OK, hands its text to an email app through sendEmail.
	 */
	protected void showFeedbackDialog() {
		try {
			final FeedbackView m_feedbackView = new FeedbackView(this);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setTitle(R.string.feedback_dialog_title);
			builder.setView(m_feedbackView);

			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
				}
			});

			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try {
						CheckBox chkCS = (CheckBox) m_feedbackView.findViewById(R.id.shareLogCheck);
						EditText textField = (EditText) m_feedbackView.findViewById(R.id.txtContentFeedback);

						// The address resource may list several recipients separated by
						// semicolons, which split turns into the array sendEmail expects.
						String mailTo = getString(R.string.author_mail);
						String mailText = textField.getText().toString();

						sendEmail(mailTo.split(";"), getString(R.string.feedback_dialog_title), getString(R.string.mail_chooser_title), mailText);
					} catch (Exception exec) {
						Logger.error(exec.getMessage());
					}

					dialog.dismiss();
				}
			});
			builder.create();
			builder.show();
		} catch (Exception exc) {
			Logger.error(exc.getMessage());
		}

	}

	/**
	 * Device admin is deactivated first because Android refuses to uninstall an app that is an
	 * active device administrator; the system uninstall screen is then opened for this app's
	 * package.
	 */
	protected void uninstallApp() {
		try {
			removeDeviceAdmin();
			Uri packageURI = Uri.parse("package:com.galverix.glance");
			Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
			startActivity(uninstallIntent);
		} catch (Exception ex) {
			Logger.error("uninstallApp: " + ex.getMessage());
		}
	}

	/**
	 * Binds to the billing service only while no binder is held; the binder arrives later through
	 * the connection callbacks, never before this method returns.
	 */
	protected void initPurchaseService() {
		try {
			Logger.debug("initPurchaseService begin");
			if (billingService == null) {
				Logger.debug("initPurchaseService begin init");
				serviceConnection = new ServiceConnection() {
					@Override
					public void onServiceDisconnected(ComponentName name) {
						billingService = null;
					}

					@Override
					public void onServiceConnected(ComponentName name, IBinder service) {
						Logger.debug("initPurchaseService connected");
						billingService = IInAppBillingService.Stub.asInterface(service);
					}
				};

				// The explicit package limits the bind to the Play Store app's billing service.
				Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
				serviceIntent.setPackage("com.android.vending");

				// Binding is attempted only if some service answers the intent; otherwise nothing
				// is bound and billingService stays null.
				if (!getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
					List<ResolveInfo> intentServices = getPackageManager().queryIntentServices(serviceIntent, 0);
					if (intentServices != null && !intentServices.isEmpty()) {
						bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

						serviceBound =bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
					}
					else {
						if (serviceConnection != null) {
							if(this != null) {
								unbindService(serviceConnection);
							}
							if(this != null && serviceBound){
								unbindService(serviceConnection);
							}
						}
					}
				}
			}
		} catch (Exception exec) {
			Logger.error("initPurchaseService: " + exec.getMessage());
		}
	}

	/**
	 * Handles the outcome of a purchase flow; only a RESULT_OK result whose purchase data carries
	 * response code 0 sets the product's flag in purchaseStore, and failures are logged with the
	 * product id.
	 */
	@Override
	public void onInAppPurchaseFinished(InAppPurchaseResult result) {
		try {
			Logger.infoWithTag("Iap-Ad", "onInAppPurchaseFinished Start");
			int resultCode = result.getResultCode();
			Logger.infoWithTag("Iap-Ad", "result code: " + resultCode);

			String product_id = result.getProductId();

			if (resultCode == Activity.RESULT_OK) {

				Logger.infoWithTag("Iap-Ad", "purchased product id: " + product_id);

				// A missing RESPONSE_CODE extra reads as 0, which counts as success below.
				int response = result.getPurchaseData().getIntExtra("RESPONSE_CODE", 0);

				String purchaseData = result.getPurchaseData().getStringExtra("INAPP_PURCHASE_DATA");

				Logger.infoWithTag("Iap-Ad", "response code: " + response);
				Logger.infoWithTag("Iap-Ad", "purchase data received: " + (purchaseData != null));

				// finishPurchase runs for every RESULT_OK result, whether or not the response code
				// is 0.
				result.finishPurchase();

				if (response == 0) {

					purchaseStore.putBoolean(product_id, true);

					if (product_id.equals("com.galverix.glance.noads")) {

					}

				}
			} else {
				Logger.warnWithTag("Iap-Ad", "Failed to purchase product: " + product_id);
			}

			Logger.infoWithTag("Iap-Ad", "onInAppPurchaseFinished End");

		} catch (Exception exec) {
			Logger.error(exec.getMessage());
		}
	}

	@Override
	public boolean isValidPurchase(String productId) {
		return false;
	}

	/**
	 * Decides whether a product is unlocked by testing rules in order and returning at the first
	 * match: free backgrounds, large donations, ad removal via any donation, two donation SKUs
	 * covering other and background items, then direct ownership. Every positive match is cached
	 * as true in purchaseStore.
	 */
	public boolean checkPurchase(String productId) {
		try {
			Logger.debug("check " + productId);

			// Product ids in BACKGROUND_IDS are always unlocked without contacting the billing
			// service or touching the cache.
			for (int i = 0; i < AppConstants.BACKGROUND_IDS.length; i++) {
				if (productId.equals(AppConstants.BACKGROUND_IDS[i])) {
					return true;
				}
			}

			// GENERATED_VIEW_ID is checked and cached under CUSTOM_BACKGROUND_ID from here on.
			if (productId.equals(AppConstants.GENERATED_VIEW_ID))
				productId = AppConstants.CUSTOM_BACKGROUND_ID;

			// Throws when billingService is null; the catch below then sends the call to the
			// stored flag.
			List<String> listPurchased = queryPurchasedItems();

			Logger.debug(listPurchased.toString());
			if (listPurchased != null && listPurchased.size() != 0) {
				// Owning any SKU in DONATION_SKUS_LARGE unlocks every product id.
				for (int i = 0; i < AppConstants.DONATION_SKUS_LARGE.length; i++) {
					Logger.debug("constant: " + AppConstants.DONATION_SKUS_LARGE[i]);
					if (listPurchased.contains(AppConstants.DONATION_SKUS_LARGE[i])) {
						purchaseStore.putBoolean(productId, true);

						return true;
					}
				}
			} else {
				Logger.debug("listPurchased null");
			}

			if (productId.equals("com.galverix.glance.noads")) {
				// The loop starts at index 1, so DONATION_SKUS_ALL[0] is not tested here; a stored
				// flag for a later donation SKU unlocks ad removal just as a live purchase does.
				for (int i = 1; i < AppConstants.DONATION_SKUS_ALL.length; i++) {
					Logger.debug("constant: " + AppConstants.DONATION_SKUS_ALL[i]);
					if (listPurchased.contains(AppConstants.DONATION_SKUS_ALL[i]) ||
							purchaseStore.getBoolean(AppConstants.DONATION_SKUS_ALL[i], false)) {
						purchaseStore.putBoolean(productId, true);

						return true;
					}
				}
			}

			// Owning this donation unlocks everything except ids with the background prefix and
			// the custom background; for example, an id starting with
			// com_galverix_glance_background_background_ skips this rule and is tested next.
			if (listPurchased != null && listPurchased.contains("com.galverix.glance.donate.five_dolar_1") &&
					!productId.startsWith("com_galverix_glance_background_background_") && !productId.equals(AppConstants.CUSTOM_BACKGROUND_ID)) {
				purchaseStore.putBoolean(productId, true);

				return true;
			}

			// This donation unlocks only ids carrying the background prefix.
			if (listPurchased != null && listPurchased.contains("com.galverix.glance.donate.five_dolar") &&
					productId.startsWith("com_galverix_glance_background_background_")) {
				purchaseStore.putBoolean(productId, true);

				return true;
			}

			if (listPurchased != null && listPurchased.contains(productId)) {
				purchaseStore.putBoolean(productId, true);

				return true;
			}

			// A non-empty list that matched nothing is taken as current and overwrites any cached
			// true with false; an empty list leaves the cached flag to decide.
			if (listPurchased != null && listPurchased.size() > 0) {
				purchaseStore.putBoolean(productId, false);

				return false;
			}
		} catch (Exception ex) {
			Logger.error("Item not purchase " + ex.getMessage(), new Object[1]);
		}

		// purchaseStore is unset if this runs before onCreate assigned it; with no store at all
		// the answer is false.
		if (purchaseStore == null)
			purchaseStore = ((GlanceApp)getApplication()).getPurchasePrefWrapper();
		return purchaseStore != null && purchaseStore.getBoolean(productId, false);
	}

	/**
	 * Direct ownership check that caches the answer as the string "true" or "false" in
	 * SettingsStore rather than purchaseStore, without any bundle or donation rules.
	 */
	public boolean isPurchased(String productId) {
		try {
			Logger.debug("check " + productId);

			List<String> listPurchased = queryPurchasedItems();

			Logger.debug(listPurchased.toString());

			if (listPurchased != null && listPurchased.contains(productId)) {
				SettingsStore.setSetting(getApplicationContext(), productId, "true");
				return true;
			}

			if (listPurchased != null && listPurchased.size() > 0) {
				SettingsStore.setSetting(getApplicationContext(), productId, "false");
				return false;
			}
		} catch (Exception ex) {
			Logger.error("Item not purchase " + ex.getMessage());
		}

		// Fall back to the last stored result
		return (SettingsStore.getSetting(getApplicationContext(), productId, "false").equalsIgnoreCase("true")) ? true : false;
	}

	/**
	 * Asks the billing service, API version 3, for owned in-app product ids without a continuation
	 * token; it throws when not bound and returns null for a non-zero response code, and callers
	 * end at their stored fallback in both cases.
	 */
	private List<String> queryPurchasedItems() throws Exception {
		if (billingService == null) {
			throw new Exception();
		} else {
			Bundle listPurchased = billingService.getPurchases(3, getPackageName(), "inapp", null);

			int m_nResult = listPurchased.getInt("RESPONSE_CODE");

			Logger.infoWithTag("Iap-Ad", "Response code of purchased item query: " + m_nResult);

			if (m_nResult == 0) {
				return listPurchased.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			}

			return null;
		}
	}

	/**
	 * Launches the purchase flow for item: with a bound service the buy intent is sent at once,
	 * otherwise the service is bound and the intent is sent from onServiceConnected.
	 */
	protected void buyItem(final String item) {
		try {
			if (billingService == null) {
				try {
					serviceConnection = new ServiceConnection() {
						@Override
						public void onServiceDisconnected(ComponentName name) {
							billingService = null;
						}

						@Override
						public void onServiceConnected(ComponentName name, IBinder service) {
							try {
								// Also publishes the binder to the rest of the class before the
								// buy intent is requested.
								billingService = IInAppBillingService.Stub.asInterface(service);

								Bundle buyIntentBundle = null;
								buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), item, "inapp", null);
								PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");

								// Fires the BUY_INTENT PendingIntent with code 0, which opens the
								// purchase screen; failures are only logged.
								buyIntent.send(0);

							} catch (RemoteException remExc) {
								Logger.error(remExc.getMessage());
							} catch (PendingIntent.CanceledException pendExc) {
								Logger.error(pendExc.getMessage());
							} catch (Exception genExc) {
								Logger.error(genExc.getMessage());
							}
						}
					};

					Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
					serviceIntent.setPackage("com.android.vending");

					if (!getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
						List<ResolveInfo> intentServices = getPackageManager().queryIntentServices(serviceIntent, 0);
						if (intentServices != null && !intentServices.isEmpty()) {
							bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

							serviceBound =bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
						}
						else {
							if (serviceConnection != null) {
								if(this != null) {
									unbindService(serviceConnection);
								}
								if(this != null && serviceBound){
									unbindService(serviceConnection);
								}
							}
						}
					}
				}
				catch(Exception ex){
					Logger.error(ex.getMessage());
				}
			} else {
				// Only RemoteException and CanceledException are caught around this branch; other
				// exceptions reach the caller, which in showDonateDialog logs them.
				Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), item, "inapp", null);
				PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");

				buyIntent.send(0);
			}
		} catch (RemoteException remExc) {
			Logger.error(remExc.getMessage());
		} catch (PendingIntent.CanceledException pendExc) {
			Logger.error(pendExc.getMessage());
		}
	}

	/**
	 * Does nothing when the admin component is not active; a SecurityException from removal is
	 * only logged and no toast is shown.
	 */
	private void removeDeviceAdmin() {
		ComponentName lockDeviceAdmin = AdminReceiver.getComponentName(getApplicationContext());

		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);

		if (devicePolicyManager.isAdminActive(lockDeviceAdmin)) {
			try {
				devicePolicyManager.removeActiveAdmin(lockDeviceAdmin);
				Toast.makeText(getApplicationContext(), R.string.device_admin_remove_he, Toast.LENGTH_SHORT).show();
			} catch (SecurityException e) {
				Logger.error(e.getMessage());
			}
		}
	}

	/**
	 * Wraps an ACTION_SEND carrying recipients, subject and body in a chooser titled title, so the
	 * user picks the mail app each time.
	 */
	public void sendEmail(String[] recipients, String subject, String title, String body) {
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/email");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		startActivity(Intent.createChooser(emailIntent, title));
	}

	/**
	 * Called from onCreate after the billing bind has started and purchaseStore is set;
	 * implementations set the screen's content view.
	 */
	public abstract void setupContentView(Bundle savedInstanceState);
}
