/*
 * Wraps the in-app billing helper and mirrors owned product SKUs into a string set in the default
 * preferences, so isPurchased can answer without a billing connection. The constructor starts
 * setup, which is skipped on emulators, and then refreshes the cache from the inventory. purchase
 * adds a SKU to the cache and consume removes one, each before notifying its listener. The
 * preferences handle is a static field shared by all instances and set by the constructor, and the
 * instance methods rely on it.
 */
package mobi.ixlarel.library.core.component;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

import mobi.ixlarel.library.core.Iab.IabException;
import mobi.ixlarel.library.core.Iab.IabHelper;
import mobi.ixlarel.library.core.Iab.IabResult;
import mobi.ixlarel.library.core.Iab.Inventory;
import mobi.ixlarel.library.core.Iab.Purchase;
import mobi.ixlarel.library.core.R;
import mobi.ixlarel.library.core.utils.Utils;

public class Billing extends IabHelper {
    public static final String PREF_KEY_TEST_PURCHASER = "PREF_KEY_TEST_PURCHASER";
    private static final String PREF_KEY_PURCHASED_ITEMS = "PREF_KEY_PURCHASED_ITEMS";
    private static SharedPreferences _prefs;
    private final int REQUEST_CODE = 2200;
    private final String PAYLOAD = "payload";
    QueryInventoryFinishedListener OnQueryInventoryFinishedListener = new QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isSuccess()) {
                cachePurchasedItems(inventory.getPurchasedSkus());
            }
        }
    };

    public Billing(final Context context) {
        // The public key is built by joining three string resources in order.
        super(context, context.getString(R.string.app_base64_public_key_1) + context.getString(R.string.app_base64_public_key_2) + context.getString(R.string.app_base64_public_key_3));

        _prefs = PreferenceManager.getDefaultSharedPreferences(context);
        enableDebugLogging(BaseApp.IsDebug);

        if (!Utils.isEmulator()) {
            startSetup(new OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    try {
                        // The inventory query runs whatever the setup result is. On success the
                        // whole cache is replaced by the inventory's purchased SKUs.
                        queryInventoryAsync(OnQueryInventoryFinishedListener);
                    } catch (IabAsyncInProgressException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public static boolean isPurchased(Context context, String productId) {
        // In debug builds the test-purchaser preference answers for every product id, so either
        // all products read as bought or none do.
        if (BaseApp.IsDebug) {
            return BaseApp.Prefs.getBoolean(PREF_KEY_TEST_PURCHASER, false);
        }

        // An absent key reads as an empty set, so nothing counts as purchased before the first
        // inventory or purchase result.
        return PreferenceManager.getDefaultSharedPreferences(context).getStringSet(PREF_KEY_PURCHASED_ITEMS, new HashSet<String>()).contains(productId);
    }

    public void purchase(Activity activity, String type, final String SKU, final BillingListener listener) {
        try {
            launchPurchaseFlow(activity, SKU, type, null, REQUEST_CODE, new OnIabPurchaseFinishedListener() {
                @Override
                public void onIabPurchaseFinished(IabResult result, Purchase info) {
                    if (result.isSuccess()) {
                        // Only purchases that return the same payload string sent at launch update
                        // the cache and reach the listener. Failures and mismatches never call the
                        // listener.
                        if (info.getDeveloperPayload().equals(PAYLOAD)) {
                            Set<String> set = _prefs.getStringSet(PREF_KEY_PURCHASED_ITEMS, new HashSet<String>());
                            set.add(info.getSku());
                            cachePurchasedItems(set);

                            listener.onPurchaseSuccess(info);
                        }
                    } else if (result.isFailure()) {
                        result.getResponse();
                    }
                }
            }, PAYLOAD);
        } catch (IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    public void consume(final String SKU, final BillingListener listener) {
        try {
            // The inventory is queried synchronously on the calling thread. If the SKU is not
            // owned, nothing is consumed and the listener is never called.
            final Purchase purchase = queryInventory().getPurchase(SKU);
            if (purchase != null) {
                consumeAsync(purchase, new OnConsumeFinishedListener() {
                    @Override
                    public void onConsumeFinished(Purchase purchase, IabResult result) {
                        if (result.isSuccess()) {
                            Set<String> set = _prefs.getStringSet(PREF_KEY_PURCHASED_ITEMS, new HashSet<String>());
                            set.remove(purchase.getSku());
                            cachePurchasedItems(set);

                            listener.onConsumeSuccess(purchase);
                        }
                    }
                });
            }
        } catch (IabAsyncInProgressException e) {
            e.printStackTrace();
        } catch (IabException e) {
            e.printStackTrace();
        }
    }

    private void cachePurchasedItems(Set<String> set) {
        // Replaces the stored set by clearing the key, then writing the given set and committing
        // it synchronously with the same editor.
        SharedPreferences.Editor editor = _prefs.edit();
        editor.remove(PREF_KEY_PURCHASED_ITEMS);
        editor.apply();
        editor.putStringSet(PREF_KEY_PURCHASED_ITEMS, set);
        editor.commit();
    }

    public interface BillingListener {
        void onPurchaseSuccess(Purchase purchase);

        void onConsumeSuccess(Purchase purchase);
    }
}
