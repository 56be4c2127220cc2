/*
 * Reads a product's id, title and price once, each absent field becoming an empty string. Text
 * that is not a JSON object throws JSONException, which the inventory query reports as
 * IABHELPER_REMOTE_EXCEPTION.
 */
package jp.co.calvotor.oe.subaru.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product as the store's getSkuDetails describes it.
 */
public class SkuDetails {
	private final String mSku;
	private final String mTitle;
	private final String mPrice;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.optString("productId");
		mTitle = o.optString("title");
		mPrice = o.optString("price");
	}

	public String getSku() { return mSku; }
	public String getTitle() { return mTitle; }
	public String getPrice() { return mPrice; }
}
