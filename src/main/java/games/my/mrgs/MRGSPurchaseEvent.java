/*
 * Turns store-specific purchase data into server requests for MRGSMetrics.addPurchase. Static
 * factories build one of five nested subclasses, each holding the raw strings or revenue it was
 * given without parsing them. For every kind except the custom one, addPurchase calls toRequest,
 * which first rejects empty inputs with IllegalArgumentException, then parses the JSON through
 * MRGSJson and fills an MRGSRequest.BankCheckReceipt with product, user, transaction and price
 * fields before it is queued for sending. Custom events never reach toRequest: addPurchase reads
 * their revenue and payment platform directly.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

/**
 * Can be provided to MRGSMetrics.addPurchase to initiate sending purchase
 * information to the server.
 */
public abstract class MRGSPurchaseEvent {

    /**
     * Billing label fixed by each subclass ("google", "amazon", "huawei", "samsung" or "custom");
     * the four store subclasses copy it into the request with setBilling.
     */
    protected final String billing;
    /**
     * Every subclass passes true, and the store subclasses hand it to the BankCheckReceipt
     * constructor as its first argument.
     */
    protected final boolean statOnly;

    /**
     * Private, so only the classes nested in this file can extend it; callers obtain instances
     * only through the static factories below.
     */
    private MRGSPurchaseEvent(String billing, boolean statOnly) {
        this.billing = billing;
        this.statOnly = statOnly;
    }

    /**
     * Keeps the Google Play strings as given; they are checked and parsed only when toRequest
     * runs, so a bad argument surfaces there rather than at creation.
     */
    static class GooglePurchaseEvent extends MRGSPurchaseEvent {

        final String skuDetails;
        final String purchaseData;
        final String dataSignature;

        private GooglePurchaseEvent(String skuDetails, String purchaseData, String dataSignature) {
            super("google", true);
            this.skuDetails = skuDetails;
            this.purchaseData = purchaseData;
            this.dataSignature = dataSignature;
        }

        @Override
        MRGSRequest toRequest() {
            // Runs before any parsing; the resulting IllegalArgumentException is caught and logged
            // by MRGSMetrics.addPurchase rather than reaching its caller.
            checkPreconditions();

            MRGSMap json = MRGSJson.mapWithString(purchaseData);
            MRGSMap skuJson = MRGSJson.mapWithString(skuDetails);

            // The two-argument get yields the default "" only when the key is absent or maps to
            // null, so a missing SKU field becomes an empty string in the request.
            String productId = (String) skuJson.get("productId", "");
            String title = (String) skuJson.get("title", "");
            String description = (String) skuJson.get("description", "");
            String type = (String) skuJson.get("type", "");
            String transactionId = getTransactionId(productId, json);

            // A numeric price with a currency code is preferred; the formatted price string read
            // below is used only when either part is missing.
            Optional<Double> priceDouble = getPriceDouble(skuJson);
            Optional<String> currency = getCurrency(skuJson);
            String price = (String) skuJson.get("price", "");

            // addObject drops null values, but both values were checked non-empty above, so the
            // receipt is a JSON object carrying the signature and the raw purchase data.
            MRGSMap sign = new MRGSMap().addObject("signature", dataSignature)
                    .addObject("data", purchaseData);
            String transactionReceipt = MRGSJson.stringWithMap(sign);

            // A purchase without a quantity field counts as a single item.
            Integer quantity = (Integer) json.get("quantity", 1);

            MRGSRequest.BankCheckReceipt request = new MRGSRequest.BankCheckReceipt(statOnly, true);

            // Product specific info
            request.setProductSku(productId);
            request.setProductDescription(description);
            request.setProductTitle(title);
            request.setProductType(type);

            // Validation data
            request.setUserId(getUserId());
            request.setTransactionId(transactionId);
            request.setTransactionReceipt(transactionReceipt);
            request.setBilling(billing);

            // Google specific info
            request.setQuantity(quantity);
            // The raw, unparsed strings travel alongside the extracted fields.
            request.setGooglePurchaseInfo(skuDetails, purchaseData, dataSignature);

            // Price
            if (priceDouble.isPresent() && currency.isPresent()) {
                request.setPrice(priceDouble.get(), currency.get());
            } else {
                // Fallback when micros or currency code is missing; this passes "" if the SKU has
                // no price field either.
                request.setPrice(price);
            }

            return request;
        }

        private void checkPreconditions() {
            if (MRGSStringUtils.isEmpty(skuDetails)) {
                throw new IllegalArgumentException("skuDetails - cannot be null or empty");
            }
            if (MRGSStringUtils.isEmpty(purchaseData)) {
                throw new IllegalArgumentException("purchaseData - cannot be null or empty");
            }
            if (MRGSStringUtils.isEmpty(dataSignature)) {
                throw new IllegalArgumentException("dataSignature - cannot be null or empty");
            }
        }

        /**
         * Picks the transaction id in three cases: the two test product ids, a purchase without
         * orderId, and the normal case using orderId.
         */
        private String getTransactionId(String productId, MRGSMap json) {
            String id;
            if (productId.equals("android.test.purchased")
                    || productId.equals("android.test.reward")) {
                // Test products get a fresh id each time, built from a generated unique id
                // followed by the current Unix time.
                id = MRGS.generateUniqueId() + MRGS.timeUnix();
            } else if (!json.containsKey("orderId")) {
                // With no orderId the id is an MD5 of productId, purchaseTime and purchaseToken
                // concatenated; a missing field contributes the text "null" through string
                // concatenation.
                id = MRGS.md5("" + json.get("productId") + json.get("purchaseTime")
                        + json.get("purchaseToken"));
            } else {
                id = json.valueForKey("orderId").toString();
            }
            return id;
        }

        private Optional<Double> getPriceDouble(MRGSMap skuJson) {
            Object priceMicros = skuJson.get("price_amount_micros");
            if (priceMicros != null) {
                // Converts micros to units, e.g. "1990000" becomes 1.99; parsing through toString
                // accepts the value whether the JSON held a number or a string, and a non-numeric
                // value throws NumberFormatException.
                return Optional.of(Double.parseDouble(priceMicros.toString()) * 0.000001);
            }
            return Optional.empty();
        }

        private Optional<String> getCurrency(MRGSMap skuJson) {
            Object currencyCode = skuJson.get("price_currency_code");
            if (currencyCode != null) {
                return Optional.of((String) currencyCode);
            }
            return Optional.empty();
        }
    }

    /**
     * Amazon events carry no signature; the product, receipt and user data are three separate JSON
     * strings, each parsed on its own in toRequest.
     */
    static class AmazonPurchaseEvent extends MRGSPurchaseEvent {

        private final String productJson;
        private final String receiptJson;
        private final String userDataJson;

        private AmazonPurchaseEvent(String productJson, String receiptJson, String userDataJson) {
            super("amazon", true);
            this.productJson = productJson;
            this.receiptJson = receiptJson;
            this.userDataJson = userDataJson;
        }

        @Override
        MRGSRequest toRequest() {
            checkPreconditions();

            MRGSRequest.BankCheckReceipt request = new MRGSRequest.BankCheckReceipt(statOnly, true);
            request.setBilling(billing);

            MRGSMap product = MRGSJson.mapWithString(productJson);
            request.setProductSku((String) product.get("sku", ""));
            request.setProductType((String) product.get("productType", ""));
            request.setProductTitle((String) product.get("title", ""));
            request.setProductDescription((String) product.get("description", ""));
            // Only the formatted price string is sent for Amazon; no numeric amount or currency
            // code is extracted.
            request.setPrice((String) product.get("price", ""));

            MRGSMap receipt = MRGSJson.mapWithString(receiptJson);
            // receiptId becomes the transaction id, or "" when absent.
            request.setTransactionId((String) receipt.get("receiptId", ""));

            MRGSMap userData = MRGSJson.mapWithString(userDataJson);
            // Two user ids are set: the current MRGS user, or "" if none, and the store-side
            // userId from the user data JSON.
            request.setUserId(getUserId());
            request.setTransactionUser((String) userData.get("userId", ""));

            return request;
        }

        private void checkPreconditions() {
            if (MRGSStringUtils.isEmpty(productJson)) {
                throw new IllegalArgumentException("productJson - cannot be null or empty");
            }
            if (MRGSStringUtils.isEmpty(receiptJson)) {
                throw new IllegalArgumentException("receiptJson - cannot be null or empty");
            }
            if (MRGSStringUtils.isEmpty(userDataJson)) {
                throw new IllegalArgumentException("userDataJson - cannot be null or empty");
            }
        }
    }

    /**
     * Huawei events take Google-style purchase data and signature plus an optional carrier id,
     * which only the three-argument factory supplies.
     */
    static class HuaweiPurchaseEvent extends MRGSPurchaseEvent {

        final String inAppPurchaseDataJson;
        final String inAppSignature;
        final String carrierId;

        private HuaweiPurchaseEvent(String inAppPurchaseDataJson, String inAppSignature, String carrierId) {
            super("huawei", true);
            this.inAppPurchaseDataJson = inAppPurchaseDataJson;
            this.inAppSignature = inAppSignature;
            this.carrierId = carrierId;
        }

        @Override
        MRGSRequest toRequest() {
            checkPreconditions();

            MRGSMap json = MRGSJson.mapWithString(inAppPurchaseDataJson);

            String productId = (String) json.get("productId", "");
            String productName = (String) json.get("productName", "");
            String type = getType(json);
            // orderId serves both as the transaction id and inside the Huawei-specific info.
            String orderId = (String) json.get("orderId", "");
            Optional<Double> priceDouble = getPriceDouble(json);
            String currency = (String) json.get("currency", "");

            MRGSMap sign = new MRGSMap().addObject("signature", inAppSignature)
                    .addObject("data", inAppPurchaseDataJson);
            String transactionReceipt = MRGSJson.stringWithMap(sign);

            MRGSRequest.BankCheckReceipt request = new MRGSRequest.BankCheckReceipt(statOnly, true);

            request.setProductSku(productId);
            request.setProductTitle(productName);
            request.setProductType(type);

            request.setUserId(getUserId());
            request.setTransactionId(orderId);
            request.setTransactionReceipt(transactionReceipt);
            request.setBilling(billing);

            // Huawei specific info
            request.setHuaweiPurchaseInfo(productId, orderId, type, getPriceMicros(json).orElse(0L),
                    currency);

            // A carrier id is attached only when one with content was given; the two-argument
            // factory passes null here.
            if (MRGSStringUtils.isNotEmpty(carrierId)) {
                request.setCarrierId(carrierId);
            }

            // Price
            if (priceDouble.isPresent() && currency.length() > 0) {
                // Unlike the Google and Samsung paths there is no string fallback: without both a
                // price and a non-empty currency, setPrice is never called.
                request.setPrice(priceDouble.get(), currency);
            }

            return request;
        }

        /**
         * carrierId is optional and is not checked here.
         */
        private void checkPreconditions() {
            if (MRGSStringUtils.isEmpty(inAppPurchaseDataJson)) {
                throw new IllegalArgumentException("inAppPurchaseDataJson - cannot be null or empty");
            }
            if (MRGSStringUtils.isEmpty(inAppSignature)) {
                throw new IllegalArgumentException("inAppSignature - cannot be null or empty");
            }
        }

        private String getType(MRGSMap json) {
            // A missing kind defaults to -1; 0, 1 and 2 map to "cons", "noncons" and "subs", and
            // any other value gives "unknown".
            switch ((int) json.get("kind", -1)) {
                case 0:
                    return "cons";
                case 1:
                    return "noncons";
                case 2:
                    return "subs";
                default:
                    return "unknown";
            }
        }

        /**
         * The price field is read as hundredths of the currency unit and scaled by 10000 to
         * micros, e.g. 199 becomes 1990000; when the field is missing the caller substitutes 0.
         */
        private Optional<Long> getPriceMicros(MRGSMap json) {
            Object price = json.get("price");
            if (price != null) {
                // Long.parseLong accepts only whole numbers, so a price written with a decimal
                // point throws NumberFormatException.
                return Optional.of(Long.parseLong(price.toString()) * 10000L);
            }
            return Optional.empty();
        }

        private Optional<Double> getPriceDouble(MRGSMap json) {
            Object price = json.get("price");
            if (price != null) {
                // Same hundredths reading as getPriceMicros: 199 becomes 1.99.
                return Optional.of(Double.parseDouble(price.toString()) * 0.01);
            }
            return Optional.empty();
        }
    }

    /**
     * Samsung events carry product and purchase JSON strings and no separate signature.
     */
    static class SamsungPurchaseEvent extends MRGSPurchaseEvent {

        final String productVoJson;
        final String purchaseVoJson;

        private SamsungPurchaseEvent(String productVoJson, String purchaseVoJson) {
            super("samsung", true);
            this.productVoJson = productVoJson;
            this.purchaseVoJson = purchaseVoJson;
        }

        @Override
        MRGSRequest toRequest() {
            checkPreconditions();

            MRGSRequest.BankCheckReceipt request = new MRGSRequest.BankCheckReceipt(statOnly, true);

            request.setBilling(billing);

            // Validation data
            request.setUserId(getUserId());

            // Product specific info
            MRGSMap productJson = MRGSJson.mapWithString(productVoJson);
            // mItemId is reused both as the SKU and in the Samsung-specific info below.
            String productId = (String) productJson.get("mItemId", "");
            request.setProductSku(productId);
            String type = (String) productJson.get("mType", "");
            request.setProductType(type);
            request.setProductTitle((String) productJson.get("mItemName", ""));
            request.setProductDescription((String) productJson.get("mItemDesc", ""));

            // Price
            Optional<Double> price = getPrice(productJson);
            // As for Google, a numeric price with currency code wins; the formatted
            // mItemPriceString is the fallback.
            Optional<String> currencyCode = getCurrency(productJson);
            if (price.isPresent() && currencyCode.isPresent()) {
                request.setPrice(price.get(), currencyCode.get());
            } else {
                request.setPrice((String) productJson.get("mItemPriceString", ""));
            }

            // Additional validation data
            MRGSMap purchaseJson = MRGSJson.mapWithString(purchaseVoJson);
            // mPaymentId is the transaction id and mPurchaseId is sent as the receipt.
            String transactionId = (String) purchaseJson.get("mPaymentId", "");
            request.setTransactionId(transactionId);
            request.setTransactionReceipt((String) purchaseJson.get("mPurchaseId", ""));
            String serverUrl = (String) purchaseJson.get("mVerifyUrl", "");
            // The verify URL is passed on only when present and non-empty.
            if (serverUrl != null && serverUrl.length() > 0) {
                request.setVerifyUrl(serverUrl);
            }

            // Samsung specific info
            request.setSamsungPurchaseInfo(productId, transactionId, type,
                    getPriceMicros(productJson).orElse("0"), currencyCode.orElse(""));

            return request;
        }

        private void checkPreconditions() {
            if (MRGSStringUtils.isEmpty(productVoJson)) {
                throw new IllegalArgumentException("productVoJson - cannot be null or empty");
            }
            if (MRGSStringUtils.isEmpty(purchaseVoJson)) {
                throw new IllegalArgumentException("purchaseVoJson - cannot be null or empty");
            }
        }

        private Optional<Double> getPrice(MRGSMap json) {
            Object price = json.get("mItemPrice");
            if (price != null) {
                // mItemPrice must already be parsed as a Double; the cast is direct, with no
                // string parsing as in the other stores.
                return Optional.of((Double) price);
            }
            return Optional.empty();
        }

        private Optional<String> getPriceMicros(MRGSMap json) {
            Object price = json.get("mItemPrice");
            if (price != null) {
                // Scales units to micros with rounding, so 0.99 gives 990000 even if the
                // floating-point product lands just below it; when mItemPrice is missing the
                // caller sends "0".
                return Optional.of(String.valueOf(Math.round((Double) price * 1000000)));
            }
            return Optional.empty();
        }

        private Optional<String> getCurrency(MRGSMap json) {
            Object currency = json.get("mCurrencyCode");
            if (currency != null) {
                return Optional.of((String) currency);
            }
            return Optional.empty();
        }
    }

    /**
     * Creates GooglePurchaseEvent.
     *
     * @param skuDetails (commonly referred to as JSON SKU details) is JSON
     *                   representation of SKU (SKUDetails)
     * @param purchaseData is JSON representation of the purchase (Purchase)
     * @param dataSignature is content (signature) of the purchase data
     * @return GooglePurchaseEvent
     */
    @NonNull
    public static MRGSPurchaseEvent google(@NonNull String skuDetails,
                                           @NonNull String purchaseData,
                                           @NonNull String dataSignature) {
        // Only stores the strings; validation happens when MRGSMetrics.addPurchase converts the
        // event.
        return new GooglePurchaseEvent(skuDetails, purchaseData, dataSignature);
    }

    /**
     * Not supported for MRGSProductInfo; always throws.
     *
     * @param productInfo product description
     * @param purchaseData is JSON representation of the purchase (Purchase)
     * @param signature is content (signature) of the purchase data
     * @return never returns normally
     */
    @NonNull
    public static MRGSPurchaseEvent google(@NonNull MRGSProductInfo productInfo, @NonNull String purchaseData, @NonNull String signature) {
        // Throwing a null reference raises NullPointerException, so this overload never returns an
        // event.
        throw null;
    }

    /**
     *
     * Creates AmazonPurchaseEvent.
     *
     * @param productJson is JSON representation of product
     * @param receiptJson is JSON representation of receipt
     * @param userDataJson JSON representation of user data
     * @return AmazonPurchaseEvent
     */
    @NonNull
    public static MRGSPurchaseEvent amazon(@NonNull String productJson,
                                           @NonNull String receiptJson,
                                           @NonNull String userDataJson) {
        return new AmazonPurchaseEvent(productJson, receiptJson, userDataJson);
    }

    /**
     *
     * Creates HuaweiPurchaseEvent.
     *
     * @param googleStyleInAppPurchaseDataJson should be in google style JSON
     * @param googleStyleInAppSignature google style signature
     * @return HuaweiPurchaseEvent
     */
    @NonNull
    public static MRGSPurchaseEvent huawei(@NonNull String googleStyleInAppPurchaseDataJson,
                                           @NonNull String googleStyleInAppSignature) {
        // Same as the three-argument form with no carrier id.
        return new HuaweiPurchaseEvent(googleStyleInAppPurchaseDataJson, googleStyleInAppSignature, null);
    }

    /**
     *
     * Creates HuaweiPurchaseEvent.
     *
     * @param googleStyleInAppPurchaseDataJson should be in google style JSON
     * @param googleStyleInAppSignature google style signature
     * @param carrierId Huawei specific carrier ID
     * @return HuaweiPurchaseEvent
     */
    @NonNull
    public static MRGSPurchaseEvent huawei(@NonNull String googleStyleInAppPurchaseDataJson,
                                           @NonNull String googleStyleInAppSignature,
                                           @Nullable String carrierId) {
        return new HuaweiPurchaseEvent(googleStyleInAppPurchaseDataJson, googleStyleInAppSignature, carrierId);
    }

    /**
     *
     * Creates SamsungPurchaseEvent.
     *
     * @param productVoJson is JSON representation of the product
     * @param purchaseVoJson is JSON representation of the purchase
     * @return SamsungPurchaseEvent
     */
    @NonNull
    public static MRGSPurchaseEvent samsung(@NonNull String productVoJson,
                                           @NonNull String purchaseVoJson) {
        return new SamsungPurchaseEvent(productVoJson, purchaseVoJson);
    }

    /**
     * Creates CustomPurchaseEvent.
     *
     * @param revenue description of custom purchase
     * @return PurchaseEvent
     */
    @NonNull
    public static MRGSPurchaseEvent custom(@NonNull MRGSRevenue revenue) {
        // The payment platform is left null.
        return new CustomPurchaseEvent(revenue, null);
    }

    /**
     * Creates CustomPurchaseEvent.
     *
     * @param revenue description of custom purchase
     * @param paymentPlatform value indicates the platform that the payment came from
     * @return CustomPurchaseEvent
     */
    @NonNull
    public static MRGSPurchaseEvent custom(@NonNull MRGSRevenue revenue, @Nullable String paymentPlatform) {
        return new CustomPurchaseEvent(revenue, paymentPlatform);
    }

    /**
     * Builds the server request for this purchase; store subclasses validate their inputs and
     * throw IllegalArgumentException on empty ones, and the custom subclass always throws.
     */
    abstract MRGSRequest toRequest();

    protected final String getUserId() {
        // Uses the current user's id, or "" when none is available.
        return (String) MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
    }

    /**
     * Wraps an MRGSRevenue and an optional payment platform; MRGSMetrics.addPurchase reads both
     * through the getters instead of converting the event.
     */
    static class CustomPurchaseEvent extends MRGSPurchaseEvent {
        private final MRGSRevenue revenue;
        private final String paymentPlatform;

        private CustomPurchaseEvent(@NonNull MRGSRevenue revenue, @Nullable String paymentPlatform) {
            super("custom", true);
            this.revenue = revenue;
            this.paymentPlatform = paymentPlatform;
        }

        @Override
        MRGSRequest toRequest() {
            // Always throws; MRGSMetrics.addPurchase checks for this type and takes a different
            // path, so this is reached only if called directly.
            throw new IllegalArgumentException("CustomPurchaseEvent can't converted to " +
                    "MRGSRequest.");
        }

        public MRGSRevenue getRevenue() {
            return revenue;
        }
        
        public String getPaymentPlatform() {
            return paymentPlatform;
        }
    }
}
