package games.my.mrgs;

import games.my.mrgs.internal.RevenueImpl;

import org.json.JSONObject;

/**
 * A purchase made outside the supported stores, reported with MRGSPurchaseEvent.custom.
 */
public abstract class MRGSRevenue {

    /**
     * All four values are required; build() checks them.
     */
    public static Builder newBuilder(String transactionId, String productId, float price, String priceCurrency) {
        return new RevenueImpl.BuilderImpl(transactionId, productId, price, priceCurrency);
    }

    public abstract String getTransactionId();

    public abstract String getProductId();

    public abstract String getTitle();

    public abstract String getDescription();

    public abstract float getPrice();

    public abstract String getPriceCurrency();

    public abstract JSONObject toJson();

    /**
     * Title and description are optional, and each setter returns the builder for chaining.
     */
    public interface Builder {
        Builder setTitle(String title);

        Builder setDescription(String description);

        MRGSRevenue build();
    }
}
