/*
 * Empty base type for profiles passed to Tracker.trackProfile, which sends nothing.
 */
package games.my.mrgs.tracker;

public abstract class MRGSTrackerProfile {
}
