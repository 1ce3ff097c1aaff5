/*
 * Represents one purchase for revenue reporting as an immutable value built through BuilderImpl.
 * The builder takes the required transaction id, product id, price and currency up front, and lets
 * title and description be set by chained calls. build checks the required strings before copying
 * every field into a new instance. A missing title or description reads back as an empty string,
 * and toJson emits the fields under the keys transactionId, productId, price, currency, title and
 * description.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSRevenue;

import org.json.JSONObject;

public final class RevenueImpl extends MRGSRevenue {

    private final String transactionId;
    private final String productId;
    private final float price;
    private final String priceCurrency;
    private final String title;
    private final String description;

    private RevenueImpl(BuilderImpl builder) {
        this.transactionId = builder.transactionId;
        this.productId = builder.productId;
        this.price = builder.price;
        this.priceCurrency = builder.priceCurrency;
        this.title = builder.title;
        this.description = builder.description;
    }


    @Override
    public String getTransactionId() {
        return transactionId;
    }

    @Override
    public String getProductId() {
        return productId;
    }

    @Override
    public String getTitle() {
        // Null becomes an empty string, so callers and toJson never get null; toString still
        // prints the raw field, showing null.
        return title != null ? title : "";
    }

    @Override
    public String getDescription() {
        return description != null ? description : "";
    }

    @Override
    public float getPrice() {
        return price;
    }

    @Override
    public String getPriceCurrency() {
        return priceCurrency;
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("transactionId", transactionId);
            json.put("productId", productId);
            // The float is stored as a JSON number, not as text.
            json.put("price", price);
            json.put("currency", priceCurrency);
            json.put("title", getTitle());
            json.put("description", getDescription());
            return json;
        } catch (Throwable thr) {
            // sneakyThrow never returns; the throw keyword only tells the compiler that this path
            // ends.
            throw sneakyThrow(thr);
        }
    }

    @Override
    public String toString() {
        return "MRGSRevenue{" +
                "transactionId='" + transactionId + '\'' +
                ", productId='" + productId + '\'' +
                ", price='" + price + '\'' +
                ", priceCurrency='" + priceCurrency + '\'' +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                '}';
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class BuilderImpl implements MRGSRevenue.Builder {

        private final String transactionId;
        private final String productId;
        private final float price;
        private final String priceCurrency;
        private String title;
        private String description;

        /**
         * Required values are taken here and cannot change afterwards; only title and description
         * have setters.
         */
        public BuilderImpl(String transactionId, String productId, float price, String priceCurrency) {
            this.transactionId = transactionId;
            this.productId = productId;
            this.price = price;
            this.priceCurrency = priceCurrency;
        }

        @Override
        public MRGSRevenue.Builder setTitle(String title) {
            this.title = title;
            // Returns the same builder for chaining; calling again overwrites the earlier value.
            return this;
        }

        @Override
        public MRGSRevenue.Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        @Override
        public MRGSRevenue build() {
            // Each failed check overwrites error, so when several values are empty the message
            // names the last one checked, in the order transactionId, productId, priceCurrency.
            // For example, an empty productId and an empty priceCurrency report priceCurrency.
            String error = null;

            if (transactionId.isEmpty()) {
                error = "transactionId is empty,this parameter is required";
            }

            if (productId.isEmpty()) {
                error = "productId is empty,this parameter is required";
            }

            if (priceCurrency.isEmpty()) {
                error = "priceCurrency is empty,this parameter is required";
            }

            if (error != null) {
                throw new IllegalArgumentException(error);
            }
            // The instance copies the builder's fields, so later setter calls on the builder do
            // not change it.
            return new RevenueImpl(this);
        }
    }
}
