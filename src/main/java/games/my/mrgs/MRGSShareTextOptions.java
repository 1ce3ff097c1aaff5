/*
 * Holds one text to share and carries it across a Parcel: writeToParcel writes just that string
 * and CREATOR reads it back into a new instance.
 */
package games.my.mrgs;

import android.os.Parcel;

import androidx.annotation.NonNull;

/**
 * Share options for a plain text, handed to the chooser as the text of an ACTION_SEND.
 */
public final class MRGSShareTextOptions extends MRGSShareOptions {

    private final String text;

    public MRGSShareTextOptions(@NonNull String text) {
        this.text = text;
    }

    @NonNull
    public String getText() {
        return text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The single value written here must match the single read in createFromParcel; a new
        // field needs both sides extended in the same order.
        dest.writeString(text);
    }

    public static final Creator<MRGSShareTextOptions> CREATOR = new Creator<MRGSShareTextOptions>() {
        @Override
        public MRGSShareTextOptions createFromParcel(Parcel in) {
            return new MRGSShareTextOptions(in.readString());
        }

        @Override
        public MRGSShareTextOptions[] newArray(int size) {
            return new MRGSShareTextOptions[size];
        }
    };
}
