// Stand-in for the Google Play store behind IInAppBillingService (billing is not rebuilt): a
// catalog of products that a run fills. It owns nothing for the app, which is unpaid: no
// purchases, and consuming is refused. Its purchase screen is the user's part; a run answers it
// as the activity result.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStore extends IInAppBillingService.Stub {
	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context mContext;
	private final Map<String, String> mCatalog = new LinkedHashMap<String, String>();

	public PlayStore(Context context) {
		mContext = context;
	}

	public void addProduct(String sku, String title, String price) throws JSONException {
		mCatalog.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
				.put("title", title).put("price", price).toString());
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (mCatalog.containsKey(sku)) {
				details.add(mCatalog.get(sku));
			}
		}
		Bundle reply = response(RESULT_OK);
		reply.putStringArrayList("DETAILS_LIST", details);
		return reply;
	}

	/**
	 * Unlike Google Play, this stub gives a buy intent for any catalog item without checking
	 * ownership, so it never answers ITEM_ALREADY_OWNED (7).
	 */
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!mCatalog.containsKey(sku)) {
			return response(RESULT_ITEM_UNAVAILABLE);
		}
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
				.putExtra("sku", sku).putExtra("developerPayload", developerPayload);
		Bundle reply = response(RESULT_OK);
		reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
		return reply;
	}

	/**
	 * Google Play also returns INAPP_PURCHASE_ITEM_LIST beside these two lists; this stub sends
	 * only the two lists, both empty, and never a continuation token.
	 */
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle reply = response(RESULT_OK);
		reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return reply;
	}

	/**
	 * Google Play consumes an owned purchase and answers 0; this stub answers ITEM_NOT_OWNED (8)
	 * for every token.
	 */
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return RESULT_ITEM_NOT_OWNED;
	}

	private static Bundle response(int code) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", code);
		return b;
	}
}
