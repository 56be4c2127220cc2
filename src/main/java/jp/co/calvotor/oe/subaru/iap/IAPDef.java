package jp.co.calvotor.oe.subaru.iap;

public class IAPDef {
	/**
	 * The app's Google Play licence key (base64, X.509 RSA), which every purchase's signature is
	 * verified against. A placeholder: the real key is not available here, so no purchase verifies.
	 */
	public static final String base64EncodedPublicKey = "";
}
