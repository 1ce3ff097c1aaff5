/*
 * Abstract Parcelable base with no members; subclasses define the share options.
 */
package games.my.mrgs;

import android.os.Parcelable;

public abstract class MRGSShareOptions implements Parcelable {
}
