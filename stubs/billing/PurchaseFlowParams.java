package billing;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;

import billingutil.FixedList;

/**
 * Stand-in for the Play billing library's BillingFlowParams.
 */
public final class PurchaseFlowParams {
  public boolean hasPackageName;
  public String accountId;
  public String profileId;
  public UpdateParams updateParams;
  public ArrayList<SkuDetails> skuDetailsList;
  public boolean offerPersonalized;
  public FixedList<ProductParams> productParamsList;

  public static final class UpdateParams {
    public String oldPurchaseToken;
    public int prorationMode;
  }

  public static final class ProductParams {
    public final ProductInfo product;
    public final String offerToken;

    ProductParams(Builder builder) {
      this.product = builder.product;
      this.offerToken = builder.offerToken;
    }

    public static final class Builder {
      public ProductInfo product;
      public String offerToken;

      public Builder setProduct(ProductInfo product) {
        this.product = product;
        return this;
      }

      /**
       * Checks nothing and has no setOfferToken; the library's builder offers one and throws when
       * ProductDetails is missing.
       */
      public ProductParams build() {
        return new ProductParams(this);
      }
    }
  }
}
