/*
 * Immutable parcelable record of one app: its package name, its label, whether it is frozen and
 * whether it is a system app. Writing and reading follow the same field order. Strings read back
 * as null become empty, so a restored entry never holds null text.
 */
package dev.subprofile.app;

import android.os.Parcel;
import android.os.Parcelable;

public final class AppEntry implements Parcelable {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {}
    }

    private final String pkg;
    private final String label;
    private final boolean frozen;
    private final boolean system;

    public AppEntry(String pkg, String label, boolean frozen, boolean system) {
        this.pkg = pkg;
        this.label = label;
        this.frozen = frozen;
        this.system = system;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public final boolean getFrozen() {
        return this.frozen;
    }

    public final String getLabel() {
        return this.label;
    }

    public final String getPkg() {
        return this.pkg;
    }

    public final boolean getSystem() {
        return this.system;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // This order must match createFromParcel exactly: pkg, label, frozen, system.
        parcel.writeString(this.pkg);
        parcel.writeString(this.label);
        // Booleans travel as ints; on reading, any nonzero value counts as true.
        parcel.writeInt(this.frozen ? 1 : 0);
        parcel.writeInt(this.system ? 1 : 0);
    }

    public static final Parcelable.Creator<AppEntry> CREATOR = new Parcelable.Creator<AppEntry>() {
        @Override
        public AppEntry createFromParcel(Parcel parcel) {
            String pkg = parcel.readString();
            if (pkg == null) {
                pkg = "";
            }
            String label = parcel.readString();
            if (label == null) {
                label = "";
            }
            // Java evaluates arguments left to right, so the first readInt fills frozen and the
            // second fills system, matching the write order.
            return new AppEntry(
                    pkg,
                    label,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0);
        }

        @Override
        public AppEntry[] newArray(int size) {
            return new AppEntry[size];
        }
    };
}
