package mobi.ixlarel.library.core.Iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: the signed JSON data and its signature.
 */
public class Purchase {
    private String _itemType;
    private String _sku;
    private String _token;
    private String _developerPayload;
    private String _originalJson;
    private String _signature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        _itemType = itemType;
        _originalJson = jsonPurchaseInfo;
        _signature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        _sku = o.optString("productId");
        _developerPayload = o.optString("developerPayload");
        // Older store versions named the token "token".
        _token = o.optString("token", o.optString("purchaseToken"));
    }

    public String getItemType() {
        return _itemType;
    }

    public String getSku() {
        return _sku;
    }

    public String getToken() {
        return _token;
    }

    public String getDeveloperPayload() {
        return _developerPayload;
    }

    public String getOriginalJson() {
        return _originalJson;
    }

    public String getSignature() {
        return _signature;
    }
}
