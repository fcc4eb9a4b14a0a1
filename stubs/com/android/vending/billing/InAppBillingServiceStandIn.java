/*
 * Stand-in for the in-app billing service, which can't be had here: an in-process service with
 * only the members the app calls. It answers unpaid: it reports no owned items and lets no
 * purchase through. Only a test's own call to grantForTest makes it report a SKU as owned. Item
 * details come from listing.json beside it, as a store's listing would.
 */
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingServiceStandIn extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final JSONObject m_listing;
    /** Owned SKU to its purchase token. */
    private final Map<String, String> m_owned = new LinkedHashMap<String, String>();

    public InAppBillingServiceStandIn() {
        try (InputStream is = getClass().getResourceAsStream("listing.json")) {
            m_listing = new JSONObject(new String(is.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("listing.json unreadable", e);
        }
    }

    /** A test's own call: the store now reports this SKU as owned. */
    public void grantForTest(String sku) {
        m_owned.put(sku, "token-" + sku);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            JSONObject item = m_listing.optJSONObject(sku);
            if (item != null) {
                try {
                    details.add(new JSONObject(item.toString()).put("productId", sku).put("type", type).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    /** No purchase goes through: there is nobody here to pay. */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        for (Map.Entry<String, String> owned : m_owned.entrySet()) {
            skus.add(owned.getKey());
            data.add("{\"productId\":\"" + owned.getKey() + "\",\"purchaseToken\":\"" + owned.getValue() + "\"}");
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        // Every owned SKU is listed whatever the type, and continuationToken is ignored. The real
        // service filters by type, pages with INAPP_CONTINUATION_TOKEN and also returns
        // INAPP_DATA_SIGNATURE_LIST, which this bundle lacks.
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return m_owned.values().remove(purchaseToken) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
}
