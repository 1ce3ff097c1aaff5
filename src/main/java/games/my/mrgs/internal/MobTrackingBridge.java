/*
 * Declares an interface with no members, so it requires nothing of implementers.
 */
package games.my.mrgs.internal;

public interface MobTrackingBridge {
}
