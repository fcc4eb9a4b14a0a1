/*
 * Resets the app to a fresh state, but only on debuggable builds. removeAllPurchases consumes the
 * in-app purchases that the billing service reports for this package, and clearAppDirectory
 * deletes the app's internal files directory. Each action runs only when three things hold: its
 * constructor flag is set, the FLAG_DEBUGGABLE bit is on, and its static flag is still false.
 * Because the static flag is set before the work starts, each action runs at most once per
 * process, across all instances.
 */
package com.valvatix.kp;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.io.File;
import java.util.ArrayList;

import javax.security.auth.x500.X500Principal;

import org.json.JSONException;
import org.json.JSONObject;

public class Virginizer {
	private Context m_context;
	
	private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");

	/**
	 * Static, so every instance shares these flags; once set, a later instance skips the action
	 * even if the earlier attempt threw.
	 */
	public static boolean purchasesCleared = false;
	public static boolean appDirectoryCleared = false;
	
	private boolean m_clearPurchases=false;
	private boolean m_clearAppDirectory=false;
	
	private boolean isDebuggable(Context ctx)
    {
        return (m_context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

	public Virginizer(Context context,boolean clearPurchases, boolean clearAppDirectory) {
		m_context = context;
		m_clearPurchases = clearPurchases;
		m_clearAppDirectory = clearAppDirectory;
	}
	
	public void removeAllPurchases(IInAppBillingService service) {
		if(m_clearPurchases && isDebuggable(m_context) 
				&& purchasesCleared == false) {
			purchasesCleared = true;
			try {
				
				// Uses billing API version 3, asks for "inapp" items only and passes a null
				// continuation token.
				Bundle purchasesBundle = service.getPurchases(3,m_context.getPackageName(),"inapp",null);
				
				ArrayList<String> purchaseDataListJSON = purchasesBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				// A RESPONSE_CODE other than 0 leaves every purchase unconsumed.
				if (purchasesBundle.getInt("RESPONSE_CODE") == 0) {

					for (String purchaseDataString : purchaseDataListJSON) {

						// Each entry is one purchase as a JSON string, and its purchaseToken is
						// what consumePurchase needs; a JSONException ends the loop at that entry.
						JSONObject purchaseData = new JSONObject(purchaseDataString);
						String purchaseToken = purchaseData.getString("purchaseToken");
						
						service.consumePurchase(3,m_context.getPackageName(),purchaseToken);	
					}
				}
					
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	public void clearAppDirectory() {
		if(m_clearAppDirectory && isDebuggable(m_context) && appDirectoryCleared == false) {
			appDirectoryCleared = true;
			File file = m_context.getFilesDir();
			DeleteRecursive(file);
		}
	}
	
	/**
	 * Deletes children first, since a directory is only removed once it is empty; the directory
	 * passed in is itself deleted last.
	 */
	private void DeleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            DeleteRecursive(child);

	    fileOrDirectory.delete();
	}
}
