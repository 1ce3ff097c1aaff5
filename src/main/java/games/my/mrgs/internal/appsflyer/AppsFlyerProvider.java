/*
 * Declares an empty interface with no methods for implementers to satisfy.
 */
package games.my.mrgs.internal.appsflyer;

public interface AppsFlyerProvider {
}
