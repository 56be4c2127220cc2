/*
 * Keeps a purchase's JSON and signature as given, and reads its product id, developer payload and
 * token once. Fields that are absent become empty strings through optString. Text that is not a
 * JSON object throws JSONException, which handleActivityResult reports as IABHELPER_BAD_RESPONSE.
 * The product id is also the key Inventory stores purchases under.
 */
package jp.co.calvotor.oe.subaru.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase, as the store's INAPP_PURCHASE_DATA JSON and its INAPP_DATA_SIGNATURE.
 */
public class Purchase {
	private final String mOriginalJson;
	private final String mSignature;
	private final String mSku;
	private final String mDeveloperPayload;
	private final String mToken;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
	}

	public String getSku() { return mSku; }
	public String getDeveloperPayload() { return mDeveloperPayload; }
	public String getToken() { return mToken; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }
}
