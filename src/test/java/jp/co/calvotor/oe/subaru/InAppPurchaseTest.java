/*
 * Drives InAppPurchase the way Unity's scripts would, against the billing service that Hosts
 * binds, and checks the messages it sends to UnityPlayer. Each test starts from fresh hosts and a
 * launched activity with one product, gem_100, in the store. Messages are expected as the receiver
 * class, a method name and an argument, such as IAPObserver.FailedMessage(tid-1).
 */
package jp.co.calvotor.oe.subaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.net.URLEncoder;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {
	private Hosts hosts;
	private SubaruUnityActivity activity;
	private InAppPurchase iap;

	@Before
	public void launch() throws Exception {
		hosts = new Hosts();
		hosts.store.addProduct("gem_100", "100 Gems", "$0.99");
		activity = Robolectric.buildActivity(SubaruUnityActivity.class).setup().get();
		// The main looper is idled so that work posted during launch has run before the singleton
		// is taken.
		shadowOf(Looper.getMainLooper()).idle();
		iap = InAppPurchase.Instance();
		iap.setRecieverClass("IAPObserver");
	}

	@After
	public void stop() {
		// Stopping the hosts also destroys the InAppPurchase singleton, so the next test begins
		// without it.
		hosts.stop();
	}

	/** The user's answer on the store's purchase screen, delivered as its activity result. */
	private void answerPurchaseScreen(int resultCode, Intent data) {
		// Checks that the purchase was started with RC_REQUEST, then hands the answer back through
		// onActivityResult under that same code.
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		assertEquals(InAppPurchase.RC_REQUEST, request.requestCode);
		activity.onActivityResult(request.requestCode, resultCode, data);
	}

	@Test
	public void setupFailureIsLoggedWithoutBillingService() {
		// The instance is destroyed first so Create runs setup again, this time with the billing
		// intent resolving to nothing. The failure is expected under the log tag Unity:IAP.
		InAppPurchase.Destroy();
		shadowOf(activity.getPackageManager()).removeResolveInfosForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), "com.android.vending");
		ShadowLog.clear();
		InAppPurchase.Create(activity);
		assertTrue(ShadowLog.getLogsForTag("Unity:IAP").stream().anyMatch(l -> l.msg.startsWith("Error: Problem setting up")));
	}

	@Test
	public void productListLeavesOutUnknownIds() throws Exception {
		// The test expects canMakePayments to turn true only after item details have arrived. The
		// list comes back from another thread, so waitFor runs the main looper until a message
		// appears. The expected JSON is URL-encoded and leaves out no_such_item.
		assertFalse(iap.canMakePayments());
		iap.getItemDetails("gem_100,no_such_item");
		Hosts.waitFor(() -> !UnityPlayer.sentMessages.isEmpty());
		String json = "{\"detail\":[{\"product_id\":\"gem_100\",\"name\":\"100 Gems\",\"price\":\"$0.99\"}]}";
		assertEquals(List.of("IAPObserver.UpdateProductListMessage(" + URLEncoder.encode(json, "UTF-8") + ")"),
				UnityPlayer.sentMessages);
		assertTrue(iap.canMakePayments());
	}

	@Test
	public void canceledPurchaseIsFailed() {
		assertTrue(iap.StartPurchase("gem_100", "tid-1"));
		// A canceled answer with no data is expected to report failure for the transaction id
		// passed to StartPurchase.
		answerPurchaseScreen(Activity.RESULT_CANCELED, null);
		assertEquals(List.of("IAPObserver.FailedMessage(tid-1)"), UnityPlayer.sentMessages);
	}

	@Test
	public void purchaseFailingSignatureCheckIsFailedAndNotStored() throws Exception {
		assertTrue(iap.StartPurchase("gem_100", "tid-2"));
		// The signature given does not verify against the app's key, so the purchase is expected
		// to fail. Nothing is stored: index 0 yields an empty id, lookups by tid-2 give null or
		// false, and consumePurchaseAll on an empty store leaves the count at 0.
		answerPurchaseScreen(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gem_100\",\"developerPayload\":\"tid-2\",\"purchaseToken\":\"tok\"}")
				.putExtra("INAPP_DATA_SIGNATURE", "bWFkZS11cA=="));
		assertEquals(List.of("IAPObserver.FailedMessage(tid-2)"), UnityPlayer.sentMessages);
		assertEquals(0, iap.getPurchaseNum());
		assertEquals("", iap.getPurchaseID(0));
		assertNull(iap.getTransactionString("tid-2"));
		assertFalse(iap.consumePurchase("tid-2"));
		iap.consumePurchaseAll();
		assertEquals(0, iap.getPurchaseNum());
	}

	@Test
	public void otherRequestCodeIsNotHandled() {
		iap.StartPurchase("gem_100", "tid-3");
		// A different code is not handled and leaves the waiting purchase in place, so the
		// matching code is still handled afterwards.
		assertFalse(iap.handleActivityResult(InAppPurchase.RC_REQUEST + 1, Activity.RESULT_CANCELED, null));
		assertTrue(iap.handleActivityResult(InAppPurchase.RC_REQUEST, Activity.RESULT_CANCELED, null));
	}
}
