/*
 * Records whether a purchase was reported and, until one is, advises reporting purchases manually;
 * it adds no line to the results section.
 */
package games.my.mrgs.internal.integration;

public final class CoreDiagnostic extends DiagnosticInfo {

    private boolean isBillingEnabled;
    private boolean isAddPurchaseCalled;

    private CoreDiagnostic() {
    }

    public void addPurchase() {
        // Once this is set, the advice is dropped from every later report.
        isAddPurchaseCalled = true;
    }

    @Override
    public String getIntegrationResult() {
        return "";
    }

    @Override public String getRecommendations() {
        String message = "";

        if (!isBillingEnabled && !isAddPurchaseCalled) {
            message += "If You are not using MRGS Billing API, please provide" +
                    " purchase info with method MRGSMetrics#addPurchase(MRGSPurchaseEvent).\n";
        }

        return message;
    }
}
