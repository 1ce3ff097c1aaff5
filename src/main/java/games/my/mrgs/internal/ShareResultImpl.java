/*
 * Carries the result of a share action as an immutable pair of a status and the chosen target,
 * each exactly as passed to the constructor, including null.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSShareResult;

/**
 * Holds the share status and chosen target.
 */
public final class ShareResultImpl implements MRGSShareResult {

    private final MRGSShareResult.Status status;
    private final String chosenTarget;

    public ShareResultImpl(MRGSShareResult.Status status, String chosenTarget) {
        this.status = status;
        this.chosenTarget = chosenTarget;
    }

    @Override
    public MRGSShareResult.Status getStatus() {
        return status;
    }

    @Override
    public String getChosenTarget() {
        return chosenTarget;
    }

    @Override
    public String toString() {
        return "MRGSShareResult{" +
                "status=" + status +
                ", chosenTarget='" + chosenTarget + '\'' +
                '}';
    }
}
