package games.my.mrgs;

/**
 * The outcome of MRGService.checkIntegration: a status and a readable report.
 */
public interface MRGSIntegrationCheckResult {

    /**
     * DISABLED is an outcome of its own, separate from FAILED.
     */
    enum Status {
        PASSED, FAILED, DISABLED
    }

    Status getStatus();

    String getCheckResult();
}
