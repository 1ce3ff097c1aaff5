/*
 * Describes server requests as nested MRGSMap data. It holds three maps, and build() places them
 * under the keys "GET", "POST" and "SENDING_PARAMS". BankCheckReceipt fills fixed fields and flags
 * in its constructor. Its chained setters then add purchase details to one or more of those maps,
 * or to a nested product map. Callers create the request, chain setters, then call build() to get
 * the combined map.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSMap;

public abstract class MRGSRequest {

    /**
     * Entries later placed under "GET" by build().
     */
    protected final MRGSMap mGet = new MRGSMap();
    /**
     * Entries later placed under "POST" by build().
     */
    protected final MRGSMap mPost = new MRGSMap();
    /**
     * Flags and store-specific data placed under "SENDING_PARAMS" rather than in the GET or POST
     * maps.
     */
    protected final MRGSMap mSendingParams = new MRGSMap();

    public MRGSMap build() {
        return new MRGSMap()
                .addObject("GET", mGet)
                .addObject("POST", mPost)
                .addObject("SENDING_PARAMS", mSendingParams);
    }
    public static final class BankCheckReceipt extends MRGSRequest {

        /**
         * Collects product fields and is put into POST under "product" by the constructor.
         */
        private final MRGSMap mProduct = new MRGSMap();

        public BankCheckReceipt(boolean statOnly, boolean storeReceipt) {
            mGet.put("action", "BankCheckReceipt");
            mPost.put("product", mProduct);
            mPost.put("platform", "Android");
            // The same flag is stored twice in different forms. statOnly=true gives POST
            // "stat_only"=1 and PAYMENT_STAT_ONLY=true. statOnly=false gives 0 and false.
            mPost.put("stat_only", statOnly ? 1 : 0);

            mSendingParams.put("SEND_NOW", true);
            mSendingParams.put("SECURE", true);
            mSendingParams.put("PAYMENT_STAT_ONLY", statOnly);
            // NOT_STORE is added only when storeReceipt is false. Otherwise the key is absent
            // rather than set to false.
            if (!storeReceipt) {
                mSendingParams.put("NOT_STORE", true);
            }
        }

        public BankCheckReceipt setBilling(String billing) {
            mPost.put("billing", billing);
            return this;
        }

        public BankCheckReceipt setTransactionId(String transactionId) {
            mPost.put("transactionId", transactionId);
            return this;
        }

        public BankCheckReceipt setTransactionReceipt(String transactionReceipt) {
            mPost.put("transactionReceipt", transactionReceipt);
            return this;
        }

        /**
         * One SKU is written to three places: GET "sq", POST "transactionIdentifier" and product
         * "productIdentifier".
         */
        public BankCheckReceipt setProductSku(String productSku) {
            mGet.put("sq", productSku);
            mPost.put("transactionIdentifier", productSku);
            mProduct.put("productIdentifier", productSku);
            return this;
        }

        public BankCheckReceipt setProductTitle(String productTitle) {
            mProduct.put("localizedTitle", productTitle);
            return this;
        }

        public BankCheckReceipt setProductDescription(String productDescription) {
            mProduct.put("localizedDescription", productDescription);
            return this;
        }

        /**
         * Writes the numeric price and its locale. The String overload below uses the same "price"
         * key, so whichever is called last sets that key.
         */
        public BankCheckReceipt setPrice(double price, String priceLocale) {
            mProduct.put("price", price);
            mProduct.put("localeIdentifier", priceLocale);
            return this;
        }

        /**
         * @param priceFormatted отформатированая цена продукта с валютой
         */
        public BankCheckReceipt setPrice(String priceFormatted) {
            // Leaves "localeIdentifier" untouched, so a locale from an earlier numeric call stays
            // in the product map.
            mProduct.put("price", priceFormatted);
            return this;
        }

        public BankCheckReceipt setUserId(String userId) {
            mPost.put("userId", userId);
            return this;
        }

        public BankCheckReceipt setProductType(String productType) {
            mPost.put("productType", productType);
            return this;
        }

        public BankCheckReceipt setQuantity(int quantity) {
            mPost.put("quantity", quantity);
            return this;
        }

        public BankCheckReceipt setTransactionUser(String transactionUser) {
            mPost.put("transactionUser", transactionUser);
            return this;
        }

        public BankCheckReceipt setVerifyUrl(String verifyUrl) {
            mPost.put("verifyUrl", verifyUrl);
            return this;
        }

        public BankCheckReceipt setCarrierId(String carrierId) {
            mPost.put("carrierId", carrierId);
            return this;
        }

        /**
         * Google purchase data goes into the sending params, not the POST body.
         */
        public BankCheckReceipt setGooglePurchaseInfo(String googleItem, String googleData, String googleSignature) {
            mSendingParams.put("GOOGLE_ITEM", googleItem);
            mSendingParams.put("GOOGLE_DATA", googleData);
            mSendingParams.put("GOOGLE_SIGNATURE", googleSignature);
            return this;
        }

        /**
         * Groups the Huawei fields into one map under HUAWEI_ITEM. priceAmountMicros is a long and
         * is stored exactly as given, with no conversion.
         */
        public BankCheckReceipt setHuaweiPurchaseInfo(final String productId,
                                                      final String transactionId,
                                                      final String type,
                                                      long priceAmountMicros,
                                                      final String priceCurrencyCode) {
            final MRGSMap huaweiItem = new MRGSMap();
            huaweiItem.put("productId", productId);
            huaweiItem.put("transaction_id", transactionId);
            huaweiItem.put("price_amount_micros", priceAmountMicros);
            huaweiItem.put("price_currency_code", priceCurrencyCode);
            huaweiItem.put("type", type);
            mSendingParams.put("HUAWEI_ITEM", huaweiItem);
            return this;
        }


        /**
         * Uses the same keys as the Huawei variant but under SAMSUNG_ITEM. Here
         * price_amount_micros is a String, so the value's type differs between the two stores.
         */
        public BankCheckReceipt setSamsungPurchaseInfo(final String productId,
                                                              final String transactionId,
                                                              final String type,
                                                              final String priceAmountMicros,
                                                              final String priceCurrencyCode) {
            final MRGSMap samsungItem = new MRGSMap();
            samsungItem.put("productId", productId);
            samsungItem.put("transaction_id", transactionId);
            samsungItem.put("price_amount_micros", priceAmountMicros);
            samsungItem.put("price_currency_code", priceCurrencyCode);
            samsungItem.put("type", type);
            mSendingParams.put("SAMSUNG_ITEM", samsungItem);
            return this;
        }
    }
}
