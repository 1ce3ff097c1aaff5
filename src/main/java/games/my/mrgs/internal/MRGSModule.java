/*
 * The contract each SDK module implements: it reports a version string and a name, and init
 * receives the service, its params, the init configs and the module implementations, then returns
 * a boolean.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;

import java.util.Map;

public interface MRGSModule {

    /**
     * Returns module version.
     * @return module version
     */
    String getVersionString();

    boolean init(MRGService mrgService,
                 MRGServiceParams params,
                 Map initConfigs,
                 Map moduleImplementations);

    String getName();
}
