/*
 * Rebuilds a zzfe from a SafeParcel-encoded Parcel and creates typed arrays of it.
 * createFromParcel validates the object header to find its end position, then reads field headers
 * until that position. Field 2 is read as an int, fields 3 and 5 as strings and field 4 as a byte
 * array, and any other id is skipped.
 */
package app.wearable.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.wearable.internal.zzfe;

// class that is used to construct an instance of a class from Parcel and create an array of the class
public final class ParcelCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel in){
        byte[] data = null;
        int end = SafeParcelReader.validateObjectHeader(in);
        String firstString = null;
        String secondString = null;
        // A field that is absent keeps its default, 0 or null; if a field id appears twice, the
        // later value overwrites the earlier one.
        int intValue = 0;
        while (in.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    intValue = SafeParcelReader.readInt(in, header);
                    break;
                case 3:
                    firstString = SafeParcelReader.createString(in, header);
                    break;
                case 4:
                    data = SafeParcelReader.createByteArray(in, header);
                    break;
                case 5:
                    secondString = SafeParcelReader.createString(in, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(in, header);
                    break;
            }
        }
        // Fails if reading stopped anywhere other than the header's declared end, so a field that
        // overruns the object is not silently accepted.
        SafeParcelReader.ensureAtEnd(in, end);
        return new zzfe(intValue, firstString, data, secondString);
    }

    @Override
    public final Object[] newArray(int size) {
        // Returns a zzfe array rather than Object[], so callers get a correctly typed array of the
        // requested size.
        return new zzfe[size];
    }
}
