/*
 * Connects Google Play in-app billing, through IabHelper, to a Unity object. Create builds one
 * instance and starts billing setup. getItemDetails queries products and owned purchases,
 * StartPurchase runs the purchase flow, and consumePurchase and consumePurchaseAll consume items.
 * Results go to the Unity object named by setRecieverClass through UnitySendMessage. Owned
 * purchases are held in mPurchase, keyed by developer payload, and getPurchaseNum, getPurchaseID,
 * getTransactionString and the consume calls read that map. canMakePayments becomes true only
 * after an inventory query has sent its product list to Unity.
 */
package jp.co.calvotor.oe.subaru;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.calvotor.oe.subaru.billing.util.Base64;
import jp.co.calvotor.oe.subaru.billing.util.IabHelper;
import jp.co.calvotor.oe.subaru.billing.util.IabResult;
import jp.co.calvotor.oe.subaru.billing.util.Inventory;
import jp.co.calvotor.oe.subaru.billing.util.Purchase;
import jp.co.calvotor.oe.subaru.billing.util.SkuDetails;
import jp.co.calvotor.oe.subaru.iap.IAPDef;

import org.json.JSONArray;
import org.json.JSONObject;

public class InAppPurchase {
    
    private static String TAG = "Unity:IAP";
        
    private IabHelper mHelper;
    
    /**
     * Keyed by developer payload, which the lookup methods call tid. Insertion order is kept, so
     * the indexes in getPurchaseID follow the order in which entries were added.
     */
    private Map<String, Purchase> mPurchase;
    
    private Activity mActivity;
    private Context  mContext;
    /**
     * Target GameObject name for every UnitySendMessage call, so set it before querying or
     * purchasing.
     */
    private String   mUnityObserver;
	
	// (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;
    
    private String      mSku = null;
    /**
     * Holds the payload of the latest StartPurchase call, and the purchase listener both reports
     * and stores under this value.
     */
    private String      mPayloadContents = null;
    
	private boolean canPayment;
    
	private List<String> mPid_list = new ArrayList<String>();
    
	private static InAppPurchase m_instance = null;

	/**
	 * If an instance already exists it is returned and act is ignored; call Destroy first to
	 * rebuild with a different activity.
	 */
	public static InAppPurchase Create(Activity act) {
		
        if (m_instance == null) {
        	m_instance = new InAppPurchase(act);
		}
		
		return m_instance;
	}
	
    /**
     * Disposes the helper and clears the instance, so the next Create starts a new billing setup
     * and Instance() returns null until then.
     */
    public static void Destroy() {
    	if (m_instance != null) {
    		m_instance.dispose();
    	}
    	m_instance = null;
    }

    
    public static InAppPurchase Instance() {
    	return m_instance;
    }
    
    
    /**
     * Constructor
     * 
     *  @param 	Activity
     */
	private InAppPurchase(Activity act) {
		
		// save activity and context.
		mActivity = act;
		// The helper gets the application context, while the activity is kept for
		// launchPurchaseFlow.
		mContext  = mActivity.getApplicationContext();

		// Checks that can use billing service or not.
		canPayment = false;
		
        // Create the helper, passing it our context and the public key to verify signatures with
        String base64EncodedPublicKey = IAPDef.base64EncodedPublicKey;
        mHelper = new IabHelper(mContext, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // A setup failure is only logged, and Unity gets no message from it.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }
            }
        });

    	mPurchase = new LinkedHashMap<String, Purchase>(); 
	}


    /**
     * Disposes the helper object
     */
	private void dispose() {
		Log.d(TAG, "Destroying helper.");
        if (mHelper != null) {
        	mHelper.dispose();
        }
        mHelper = null;
	}


    /**
     * @param	requestCode
     * @param	resultCode
     * @param	data
     */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

		boolean handled;
		
        try {
    		// Passes the activity result on so the helper can finish a flow started with
    		// RC_REQUEST. Any exception, including one from a null helper after Destroy, gives
    		// false.
    		handled = mHelper.handleActivityResult(requestCode, resultCode, data);
        }
        catch (Exception e) {
        	handled = false;
        }

		return handled;
	}
	
	
	public void setRecieverClass(String observer_class) {
		mUnityObserver = observer_class;
		Log.d(TAG, "Observer name = " + mUnityObserver);
	}
	
	
    /**
     * Can make payments or not.
     * 
     * @return true means payments enabled.
     */
    public boolean canMakePayments() {
    	return this.canPayment;
    }
	
	
    /**
     * Start getting the item information.
     * 
     * @param   Product Id Lists
     */
    public void getItemDetails(String pid_lists) {
    
    	Log.d(TAG, "pid_lists: " + pid_lists); 
    	
    	// Cleared and refilled on every call. The inventory listener later walks this list to
    	// build the detail array, so it uses whatever the list holds at that time.
    	mPid_list.clear();
    	
    	// use the string to retrieve the array 
    	String[] pid_array = pid_lists.split(","); 

    	// Pieces are kept as they are: "a, b" gives "a" and " b" with the space kept, and "" gives
    	// one empty id.
    	for (String pid : pid_array) {
        	mPid_list.add(pid);
        }

    	// query interface
    	try {
    		// true requests SKU details along with owned purchases. Exceptions are swallowed, and
    		// in that case Unity gets no product list.
    		mHelper.queryInventoryAsync(true, mPid_list, mGotInventoryListener);
    	}
    	catch (Exception e) {
    		// do not something
    	}
    }

    
    /**
     * Listener that's called when we finish querying the items and purchases your user owns:
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

        	Log.d(TAG, "Query inventory finished.");
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            // already buyed items.
            List<Purchase> purchase_list = inventory.getAllPurchases();
            if (purchase_list != null) {
                Iterator<Purchase> it = purchase_list.iterator();
                while (it.hasNext()) {
                    Purchase p = it.next();
                    Log.d(TAG, p.getSku() + " owned. tid:" + p.getDeveloperPayload());
                    // Purchases are put under their payload, replacing any entry with the same
                    // payload, and existing entries are never cleared here.
                    mPurchase.put(p.getDeveloperPayload(), p);
                }
            }

            JSONObject json_root = new JSONObject();    // '{}'
            JSONArray jarray     = new JSONArray();     // '[]'
            
            try {
                json_root.put("detail", jarray);
                
                for(String sku : mPid_list) {
                    SkuDetails detail = inventory.getSkuDetails(sku);
                    // SKUs that the store does not return are only logged and are left out of the
                    // array.
                    if (detail != null) {
                        Log.d(TAG, detail.getSku() + ":" + detail.getTitle() + ":" + detail.getPrice());
                        JSONObject jo = new JSONObject();
                        jo.put("product_id", detail.getSku());
                        jo.put("name", detail.getTitle());
                        jo.put("price", detail.getPrice());
                        jarray.put(jo);
                    }
                    else {
                        Log.d(TAG, sku + " not found.");
                    }
                }

            	// The JSON is URL-encoded as UTF-8 before it is sent: {"detail":[]} becomes
            	// %7B%22detail%22%3A%5B%5D%7D.
            	String json_enc_str = URLEncoder.encode(json_root.toString(), "UTF-8");
            	Log.d(TAG, "itemlist: " + json_enc_str);

            	// send to observer
                UnityPlayer.UnitySendMessage(mUnityObserver, "UpdateProductListMessage", json_enc_str);
                // This is set only after the list has been sent, so a JSON or encoding exception
                // leaves payments disabled.
                canPayment = true;
            }
            catch (Exception e) {
            	// do not something
            }
        }
    };


    /**
     * Start the billing procesure
     * 
     */
    public boolean StartPurchase(String sku, String payloadContents) {

    	// set member variable for value passing
        mSku = sku;
        mPayloadContents = payloadContents;
        
        Log.d (TAG, "StartPurchase: " + sku + " " + payloadContents);
        
        // Starts the billing flow.  
        boolean bCheck;
        try {
        	// RC_REQUEST links the later activity result to this flow through
        	// handleActivityResult. A true return means the flow was launched, not that the
        	// purchase succeeded.
        	mHelper.launchPurchaseFlow(mActivity, sku, RC_REQUEST, mPurchaseFinishedListener, payloadContents);
        	bCheck = true;
        }
        catch (Exception e) {
        	bCheck = false;
        }
        
    	return bCheck;
    }

    
	/** 
     * 	Listener that's called when we finish a purchase flow
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
    	
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            
            // Check billing result.
            if (result.isFailure()) {
                // On failure Unity receives the stored payload, not the purchase, so it can match
                // the failure to its request.
                UnityPlayer.UnitySendMessage(mUnityObserver, "FailedMessage", mPayloadContents);
                return;
            }
            else {
                Log.d(TAG, "Purchase successful.");
                Log.d(TAG, "Json: " + purchase.getOriginalJson());
                try {
                	UnityPlayer.UnitySendMessage(mUnityObserver, "PurchasedMessage", mPayloadContents);
                	// The purchase is stored under the requested payload only after Unity has been
                	// told, so it is not stored if UnitySendMessage throws.
                	mPurchase.put(mPayloadContents, purchase);
                }
                catch (Exception e) {
                	// do not something
                }
            }
        }
    };
    

    /**
     * @return	int
     */
    public int getPurchaseNum() {
    	return mPurchase.size();
    }


    /**
     * @return	String
     */
    public String getPurchaseID(int index) {
    	
    	// The keys are copied in insertion order on every call, so index 0 is the oldest entry. An
    	// index out of range returns an empty string.
    	List<String> purchaseKeys = new ArrayList<String>(mPurchase.keySet());
    	return ((index >= 0) && (index < purchaseKeys.size())) ? purchaseKeys.get(index) : "";
    }


    /**
     * @return	String
     */
    public String getTransactionString(String tid) {

    	String res_str = null;
    	Purchase purchase = mPurchase.get(tid);
    	
        if (purchase != null) {
            JSONObject json_root = new JSONObject();
            
            try {
            	// Base64 Encoding
            	String enc_data = Base64.encode(purchase.getOriginalJson().getBytes());
            	String enc_sign = Base64.encode(purchase.getSignature().getBytes());
            	                	
            	json_root.put("data", enc_data);
            	json_root.put("signature", enc_sign);
            	json_root.put("product_id", purchase.getSku());

            	res_str = URLEncoder.encode(json_root.toString(), "UTF-8");
            }
            catch (Exception e) {
            	// do not something
            }
        }
        
    	return res_str;
    }
    

    /**
     * Consume the specified transaction.
     * 
     */
    public boolean consumePurchase(String tid) {
    	
    	// Get buyed item from Map
    	boolean bCheck = false;
    	Purchase purchase = mPurchase.get(tid);
    	if (purchase != null) {
    		try {
        		// true means only that a consume was requested; the entry leaves the map later, in
        		// the consume listener.
        		mHelper.consumeAsync(purchase, mOnConsumeFinishedListener);
        		bCheck = true;
    		}
    		catch (Exception e) {
    			// do not something
    		}
    	}
    	
    	return bCheck;
    }


    // Callback for when a consumption is finished
    IabHelper.OnConsumeFinishedListener mOnConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            // The entry is removed under the purchase's own payload, and result is not examined
            // here.
            String payload = purchase.getDeveloperPayload();
            mPurchase.remove(payload);
        }
    };

    
    /**
     * Consume all purchase item.
     * 
     */
    public void consumePurchaseAll() {

    	// A consume request is sent for each stored purchase, and the first exception ends the
    	// loop so later entries are not requested.
    	for (Map.Entry<String, Purchase> entry : mPurchase.entrySet()) {
    		
        	Purchase purchase = entry.getValue();
    		try {
    			mHelper.consumeAsync(purchase, mOnConsumeFinishedListener);
    		}
    		catch (Exception e) {
    			break;
    		}
    	}
    }
    
    
    private void alert(String message) {
    	Log.w(TAG, message);
    }

    private void complain(String message) {
        alert("Error: " + message);
    }
}
