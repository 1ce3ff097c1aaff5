package games.my.mrgs.internal;

import games.my.mrgs.MRGSShareResult;

/**
 * Holds the share status and chosen target; here it is used only for toString.
 */
public final class ShareResultImpl {

    private final MRGSShareResult.Status status;
    private final String chosenTarget;

    public ShareResultImpl(MRGSShareResult.Status status, String chosenTarget) {
        this.status = status;
        this.chosenTarget = chosenTarget;
    }

    @Override
    public String toString() {
        return "MRGSShareResult{" +
                "status=" + status +
                ", chosenTarget='" + chosenTarget + '\'' +
                '}';
    }
}
