/*
 * Parcelable holder for an array of string IDs passed between Android components. Only ids is
 * written to the parcel and read back through CREATOR, so a rebuilt object has size 0 whatever it
 * held before.
 */
package group.vympel.hygrovisionbl;

import android.os.Parcel;
import android.os.Parcelable;

public class DataViewerStartParams implements Parcelable {

    public DataViewerStartParams(String[] useIDs) {
        // The array is copied, so later changes to the caller's array do not reach this object.
        ids = useIDs.clone();
    }

    private DataViewerStartParams(Parcel in) {
        ids = in.createStringArray();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(ids);
    }

    public int describeContents() {
        return 0;
    }

    public static final Creator<DataViewerStartParams> CREATOR = new Creator<DataViewerStartParams>() {

        @Override
        public DataViewerStartParams createFromParcel(Parcel in) {
            return new DataViewerStartParams(in);
        }

        @Override
        public DataViewerStartParams[] newArray(int size) {
            return new DataViewerStartParams[size];
        }
    };

    public int size;
    public String[] ids;
}
