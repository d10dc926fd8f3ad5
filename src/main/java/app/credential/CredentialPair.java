/*
 * Parcels a pair of j_2 values as two byte-array fields, using ids 1 and 2 in order. When either
 * value is null, null is written for that field. Equality compares the two fields position by
 * position with null-safe checks, and the hash combines them in the same order, so equal pairs
 * hash alike.
 */
package app.credential;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import com.google.android.gms.internal.fido.j_2;

public final class CredentialPair extends AbstractSafeParcelable {
    public static final Parcelable.Creator<CredentialPair> CREATOR = new CredentialPairCreator();

    private final j_2 first;
    private final j_2 second;

    public CredentialPair(j_2 first, j_2 second) {
        this.first = first;
        this.second = second;
    }

    @Override 
    public final boolean equals(Object obj) {
        if (!(obj instanceof CredentialPair)) {
            return false;
        }
        CredentialPair other = (CredentialPair) obj;
        return Objects.equal(this.first, other.first) && Objects.equal(this.second, other.second);
    }

    @Override 
    public final int hashCode() {
        return Objects.hashCode(this.first, this.second);
    }

    @Override 
    public final void writeToParcel(Parcel dest, int flags) {
        j_2 firstValue = this.first;
        int header = SafeParcelWriter.beginObjectHeader(dest);
        // The false flag means a null array is omitted from the parcel instead of being written as
        // an explicit null.
        SafeParcelWriter.writeByteArray(dest, 1, firstValue == null ? null : firstValue.D(), false);
        j_2 secondValue = this.second;
        SafeParcelWriter.writeByteArray(dest, 2, secondValue != null ? secondValue.D() : null, false);
        SafeParcelWriter.finishObjectHeader(dest, header);
    }
}
