/*
 * Stand-in for the Google Play Store app's in-app billing service (bound with the action
 * "com.android.vending.billing.InAppBillingService.BIND" in package "com.android.vending"). It
 * answers unpaid: billing is supported, nothing is owned, the buy screen ends cancelled by the
 * user, and consuming anything answers "item not owned".
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

public class StoreService extends Service {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    /**
     * The action of the buy screen's intent, which the host answers.
     */
    public static final String ACTION_BUY = "com.android.vending.billing.PURCHASE";
    /**
     * The result code the buy screen ends with; buyResult() is its data.
     */
    public static final int BUY_RESULT_CODE = Activity.RESULT_CANCELED;

    /**
     * What the buy screen returns: the user cancelled.
     */
    public static Intent buyResult() {
        return new Intent().putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_USER_CANCELED);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return BILLING_RESPONSE_RESULT_OK;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                Intent buy = new Intent(ACTION_BUY).setPackage("com.android.vending")
                        .putExtra("sku", sku).putExtra("type", type).putExtra("packageName", packageName);
                Bundle b = new Bundle();
                b.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
                b.putParcelable("BUY_INTENT", PendingIntent.getActivity(StoreService.this, 0, buy,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                return b;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                Bundle b = new Bundle();
                b.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
                b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
                b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
                return b;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
            }
        };
    }
}
