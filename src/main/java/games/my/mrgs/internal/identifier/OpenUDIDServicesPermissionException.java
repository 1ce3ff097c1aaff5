package games.my.mrgs.internal.identifier;

/**
 * This app lacks the OPEN_UDID permission, so other apps' OpenUDID services are not asked.
 */
public class OpenUDIDServicesPermissionException extends Exception {
}
