/*
 * Holds an id and name pair that can be passed between Android components through a Parcel.
 * writeToParcel writes the int and then the string, and the Parcel constructor reads them back in
 * that order, so the two must change together. equals and hashCode both use id and name, so equal
 * items hash alike.
 */
package com.evletix.zmebook.model;

import android.os.Parcel;
import android.os.Parcelable;

public class GeneItem implements Parcelable {
    public int geneid;
    public String genename;

    public GeneItem(int geneid, String genename) {
        this.geneid = geneid;
        this.genename = genename;
    }

    /**
     * Read order must mirror writeToParcel: int first, then string.
     */
    protected GeneItem(Parcel in) {
        geneid = in.readInt();
        genename = in.readString();
    }

    @Override
    public String toString() {
        return "GeneItem{" +
                "id=" + geneid +
                ", name=" + genename +
                '}';
    }

    /**
     * Required by Parcelable; the framework uses it to rebuild single items and arrays.
     */
    public static final Creator<GeneItem> CREATOR = new Creator<GeneItem>() {
        @Override
        public GeneItem createFromParcel(Parcel in) {
            return new GeneItem(in);
        }

        @Override
        public GeneItem[] newArray(int size) {
            return new GeneItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(geneid);
        parcel.writeString(genename);
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (o == null ) {
            return false;
        }
        // Compares exact classes rather than using instanceof, so a subclass instance never equals
        // a plain GeneItem.
        if (getClass() != o.getClass()) {
            return false;
        }

        GeneItem other = (GeneItem) o;
        if (geneid != other.geneid) {
            return false;
        }
        if (!genename.equals(other.genename)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Example: id 5 with a null name hashes to 31 * 5 + 0 = 155.
        return 31 * geneid + (genename == null ? 0 : genename.hashCode());
    }
}
