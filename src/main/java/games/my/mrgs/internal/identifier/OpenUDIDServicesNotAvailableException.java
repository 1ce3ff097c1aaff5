package games.my.mrgs.internal.identifier;

/**
 * No other app on the device offers an OpenUDID service.
 */
public class OpenUDIDServicesNotAvailableException extends Exception {
}
