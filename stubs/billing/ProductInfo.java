package billing;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play billing library's ProductDetails, read from the store's JSON.
 */
public final class ProductInfo {
  public final String productId;
  public final String productType;
  public final String detailsToken;
  /** The offers of a subscription; null for other products. */
  public final List<OfferDetails> offerDetails;
  private final String packageName;

  /**
   * Reads only these keys and each offer's token; the library's ProductDetails also parses title,
   * name, description and offer pricing phases.
   */
  public ProductInfo(String json) throws JSONException {
    JSONObject product = new JSONObject(json);
    productId = product.getString("productId");
    productType = product.getString("type");
    packageName = product.optString("packageName");
    detailsToken = product.optString("skuDetailsToken");
    JSONArray offers = product.optJSONArray("subscriptionOfferDetails");
    if (offers == null) {
      offerDetails = null;
    } else {
      offerDetails = new ArrayList<>();
      for (int i = 0; i < offers.length(); i++) {
        offerDetails.add(new OfferDetails(offers.getJSONObject(i).getString("offerIdToken")));
      }
    }
  }

  public String getPackageName() {
    return packageName;
  }

  public static final class OfferDetails {
    public final String offerToken;

    OfferDetails(String offerToken) {
      this.offerToken = offerToken;
    }
  }
}
