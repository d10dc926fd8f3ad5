/*
 * Rebuilds a CredentialPair from a safe-parcel by walking field headers up to the end the object
 * header gives. Fields 1 and 2 are collected as raw bytes, and each array that is present is
 * wrapped in a j_2 only afterwards.
 */
package app.credential;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.internal.fido.j_2;

/**
 * Reads what CredentialPair.writeToParcel writes: fields 1 and 2, each the bytes of a j_2 or
 * absent for null. Unknown fields are skipped.
 */
public final class CredentialPairCreator implements Parcelable.Creator<CredentialPair> {
    @Override
    public CredentialPair createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        byte[] first = null;
        byte[] second = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            // A repeated field id overwrites the earlier bytes, so the last copy is used.
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    first = SafeParcelReader.createByteArray(parcel, header);
                    break;
                case 2:
                    second = SafeParcelReader.createByteArray(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        // A missing field stays null instead of becoming a j_2 over an empty array.
        return new CredentialPair(first == null ? null : new j_2(first), second == null ? null : new j_2(second));
    }

    @Override
    public CredentialPair[] newArray(int size) {
        return new CredentialPair[size];
    }
}
