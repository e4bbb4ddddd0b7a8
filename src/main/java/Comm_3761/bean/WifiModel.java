/*
 * Parcelable entry holding an SSID and a selection flag that starts false.
 */
package Comm_3761.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class WifiModel implements Parcelable {
    public String SSID;
    public boolean isSelect = false;

    @Override
    public int describeContents() {
        // Zero means no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

}
