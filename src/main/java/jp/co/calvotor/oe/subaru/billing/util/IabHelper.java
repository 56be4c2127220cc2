/*
 * Binds to the Play billing service and then buys, lists and consumes in-app items through it.
 * startSetup must run first and succeed, because it alone sets mService. Every other public call
 * checks mService through checkSetupDone, and dispose or a disconnect clears it. A purchase is
 * split across two calls: launchPurchaseFlow stores the listener and request code, and
 * handleActivityResult takes them back. Inventory and consume calls each run on a new thread and
 * post their result to the main looper through mMainHandler.
 */
package jp.co.calvotor.oe.subaru.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Speaks Google Play In-app Billing v3 to the store's service. Every purchase's signature is
 * verified against the app's public key: one that fails is a failed purchase, or is left out of
 * the inventory. The async calls work on a background thread and call their listener on the main
 * thread.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";

	/**
	 * IabResult counts only 0 as success, so every other code reads as a failure. The negative
	 * codes are this helper's own, for failures that never came from the service.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	/**
	 * The item type sent on every service call, so only in-app items are bought, listed or
	 * consumed here.
	 */
	private static final String INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Async calls post their listener through this handler, so listeners always run on the main
	 * thread whatever thread did the work.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * mRequestCode and mPurchaseListener carry the purchase under way from launchPurchaseFlow to
	 * handleActivityResult; a null listener means no purchase is waiting.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// Holding the application context keeps no Activity alive, and bindService and
		// unbindService are called on this same context.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/** Binds to the store's billing service and checks that it supports in-app items. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			// Runs once the bind completes, later than startSetup returns. mService is kept only
			// when the service answers OK for billing API 3 and in-app items. For example, an
			// answer of 3 leaves mService null and the listener sees a failure.
			public void onServiceConnected(ComponentName name, IBinder service) {
				IInAppBillingService billing = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					response = billing.isBillingSupported(3, mContext.getPackageName(), INAPP);
				} catch (Exception e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				mService = response == BILLING_RESPONSE_RESULT_OK ? billing : null;
				listener.onIabSetupFinished(new IabResult(response, "Billing v3 support"));
			}

			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		// Naming the store's package in the intent limits binding to its service. If nothing
		// resolves or bindService refuses, the listener is told synchronously with code 3.
		// mServiceConn is cleared so that dispose does not unbind a connection that was never
		// bound.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		if (mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty()
				|| !mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/**
	 * Clearing mService makes later calls throw in checkSetupDone. Clearing the listener makes a
	 * late handleActivityResult return false.
	 */
	public void dispose() {
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/** Starts the store's purchase screen; its answer comes back through handleActivityResult. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		// Throws IllegalStateException before the listener hears anything if setup has not
		// succeeded.
		checkSetupDone();
		try {
			// extraData goes to the store as the developer payload, which Purchase later reads
			// back as developerPayload.
			Bundle buy = mService.getBuyIntent(3, mContext.getPackageName(), sku, INAPP, extraData);
			// A bundle without RESPONSE_CODE counts as OK here (see getResponseCode).
			int response = getResponseCode(buy);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
				return;
			}
			PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
			// These are set just before the screen starts, so handleActivityResult can match its
			// answer. The catch below clears the listener again, so a stray result is not taken
			// for this purchase.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			mPurchaseListener = null;
			// Any failure, from the service call or from starting the intent sender, reaches the
			// listener as IABHELPER_SEND_INTENT_FAILED with the exception's text.
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, e.toString()), null);
		}
	}

	/** @return false when requestCode is not that of the purchase flow under way. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// The listener is read and then cleared before it is called, so each purchase's listener
		// runs at most once and a repeated result returns false.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		if (requestCode != mRequestCode || listener == null) {
			return false;
		}
		mPurchaseListener = null;
		// A canceled answer with null data first gets -1002 here, then -1005 below, because a
		// resultCode other than RESULT_OK overrides any response.
		int response = data == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
		Purchase purchase = null;
		if (resultCode != Activity.RESULT_OK) {
			response = IABHELPER_USER_CANCELLED;
		} else if (response == BILLING_RESPONSE_RESULT_OK) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			// verifyPurchase catches its own errors and returns false, giving -1003. The catch
			// here takes the JSONException from a Purchase whose data is not a JSON object and
			// reports -1002. Either way purchase stays null.
			try {
				if (!verifyPurchase(purchaseData, signature)) {
					response = IABHELPER_VERIFICATION_FAILED;
				} else {
					purchase = new Purchase(purchaseData, signature);
				}
			} catch (Exception e) {
				response = IABHELPER_BAD_RESPONSE;
			}
		}
		IabResult result = new IabResult(response, "Purchase");
		logDebug("Purchase result: " + result);
		// The listener runs synchronously on the caller's thread, unlike the async queries.
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/** Queries the verified purchases owned and, when querySkuDetails, the details of moreSkus. */
	public void queryInventoryAsync(final boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		checkSetupDone();
		// moreSkus is copied before the thread starts, so later changes by the caller don't reach
		// the query; it must not be null.
		final ArrayList<String> skus = new ArrayList<String>(moreSkus);
		new Thread(new Runnable() {
			public void run() {
				Inventory inv = new Inventory();
				int response;
				try {
					// Sku details are asked for only after the owned purchases came back OK. Any
					// exception becomes IABHELPER_REMOTE_EXCEPTION, and the listener still gets
					// the partly filled inventory.
					response = queryPurchases(inv);
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
						response = querySkuDetails(inv, skus);
					}
				} catch (Exception e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				IabResult result = new IabResult(response, "Inventory refresh");
				mMainHandler.post(() -> listener.onQueryInventoryFinished(result, inv));
			}
		}).start();
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkSetupDone();
		new Thread(new Runnable() {
			public void run() {
				int response;
				try {
					// The purchase's token names what to consume; the result message names its
					// sku.
					response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
				} catch (Exception e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				IabResult result = new IabResult(response, "Consume " + purchase.getSku());
				mMainHandler.post(() -> listener.onConsumeFinished(purchase, result));
			}
		}).start();
	}

	private int queryPurchases(Inventory inv) throws Exception {
		// The continuation token is passed as null and none is followed, so only the first page of
		// owned purchases is read.
		Bundle owned = mService.getPurchases(3, mContext.getPackageName(), INAPP, null);
		int response = getResponseCode(owned);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return response;
		}
		List<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		List<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		// The two lists are paired by index. A purchase whose signature doesn't verify is skipped
		// without changing the OK result, and a later purchase with the same sku replaces an
		// earlier one in Inventory.
		for (int i = 0; i < dataList.size(); i++) {
			if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
				inv.addPurchase(new Purchase(dataList.get(i), signatureList.get(i)));
			}
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	private int querySkuDetails(Inventory inv, ArrayList<String> skus) throws Exception {
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", skus);
		Bundle details = mService.getSkuDetails(3, mContext.getPackageName(), INAPP, query);
		List<String> detailsList = details.getStringArrayList("DETAILS_LIST");
		// Without DETAILS_LIST, a non-OK code is passed on. If the service claimed OK but gave no
		// list, the result is IABHELPER_BAD_RESPONSE. Ids the store doesn't know are simply absent
		// from the list, so they get no entry.
		if (detailsList == null) {
			int response = getResponseCode(details);
			return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
		}
		for (String json : detailsList) {
			inv.addSkuDetails(new SkuDetails(json));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/** SHA1withRSA over signedData with the app's X.509 RSA key; an empty or malformed key verifies nothing. */
	private boolean verifyPurchase(String signedData, String signature) {
		// The key is decoded again on every call. Any exception, such as a null signedData or bad
		// base64, is logged and counts as not verified.
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
					android.util.Base64.decode(mSignatureBase64, android.util.Base64.DEFAULT))));
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(android.util.Base64.decode(signature, android.util.Base64.DEFAULT));
		} catch (Exception e) {
			Log.w(TAG, "Purchase signature not verified: " + e);
			return false;
		}
	}

	/**
	 * A null bundle, a missing code or a non-number counts as OK. Any Number is accepted, so an
	 * Integer 0 or a Long 0 both give 0.
	 */
	private static int getResponseCode(Bundle b) {
		Object o = b == null ? null : b.get("RESPONSE_CODE");
		return o instanceof Number ? ((Number) o).intValue() : BILLING_RESPONSE_RESULT_OK;
	}

	private void checkSetupDone() {
		if (mService == null) {
			throw new IllegalStateException("IabHelper is not set up.");
		}
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}
}
