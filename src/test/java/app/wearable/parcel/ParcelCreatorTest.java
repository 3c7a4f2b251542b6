/*
 * Checks that ParcelCreator reads a safe-parcel object by field id. Fields written out of order
 * are matched by id, unknown id 9 is skipped, absent fields keep their defaults, and the read
 * position ends just past the object. It also checks that newArray returns a typed zzfe array of
 * the asked length.
 */
package app.wearable.parcel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.wearable.internal.zzfe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelCreatorTest {
    @Test
    public void readsKnownFieldsSkipsUnknownAndLeavesMissingAtDefault() {
        Parcel parcel = Parcel.obtain();
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 3, "/path", false);
        // Field 9 is not one the creator reads, so its long must be passed over by its recorded
        // size.
        SafeParcelWriter.writeLong(parcel, 9, 42L);
        SafeParcelWriter.writeInt(parcel, 2, 7);
        SafeParcelWriter.writeByteArray(parcel, 4, new byte[] {1, 2, 3}, false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
        // A trailing int after the object shows the creator stops exactly at the object's end.
        parcel.writeInt(99);
        parcel.setDataPosition(0);

        zzfe message = (zzfe) new ParcelCreator().createFromParcel(parcel);
        assertEquals(7, message.intValue);
        assertEquals("/path", message.firstString);
        assertArrayEquals(new byte[] {1, 2, 3}, message.data);
        // Nothing was written for the second string, so it stays null.
        assertNull(message.secondString);
        assertEquals(99, parcel.readInt());

        Object[] array = new ParcelCreator().newArray(3);
        assertEquals(zzfe.class, array.getClass().getComponentType());
        assertEquals(3, array.length);
        parcel.recycle();
    }
}
