package games.my.mrgs;

/**
 * Settings of one SDK module, handed to MRGService.service with the core params.
 */
public interface MRGSModuleParams {
    MRGSModuleParams copy();
}
