package games.my.mrgs;

import java.util.ArrayList;

/**
 * The list counterpart of MRGSMap: JSON arrays come back as this type.
 */
public class MRGSList extends ArrayList<Object> {
    /**
     * A fixed serialVersionUID keeps archived lists readable after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = 1L;

    public MRGSList() {
        super();
    }
}
