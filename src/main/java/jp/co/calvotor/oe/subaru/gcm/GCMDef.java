package jp.co.calvotor.oe.subaru.gcm;

public class GCMDef {
	/** GCM sender id (the Google API project number). A placeholder: the app's real one is not available here. */
	public static final String SENDER_ID = "000000000000";
}
