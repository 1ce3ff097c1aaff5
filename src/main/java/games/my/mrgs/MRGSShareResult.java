package games.my.mrgs;

/**
 * The outcome of a share: its status and the app the user chose, if any.
 */
public interface MRGSShareResult {

    enum Status {
        /**
         * SHARED is the only status; a share that fails comes back as an MRGSError instead.
         */
        SHARED
    }

    Status getStatus();

    String getChosenTarget();
}
