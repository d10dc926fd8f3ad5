/*
 * Rebuilds a CredentialHints from a safe-parcel. The object header gives the position where the
 * object ends, field headers are then read one at a time up to that position, and the string in
 * field 1 becomes the value.
 */
package app.credential;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads what CredentialHints.writeToParcel writes: field 1, the value string. Unknown fields are
 * skipped.
 */
public final class CredentialHintsCreator implements Parcelable.Creator<CredentialHints> {
    @Override
    public CredentialHints createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String value = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            // If field 1 comes twice, the later string wins; without it, the value stays null.
            if (SafeParcelReader.getFieldId(header) == 1) {
                value = SafeParcelReader.createString(parcel, header);
            } else {
                SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new CredentialHints(value);
    }

    @Override
    public CredentialHints[] newArray(int size) {
        return new CredentialHints[size];
    }
}
