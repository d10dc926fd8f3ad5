package app.credential;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.fido.j_2;

/**
 * A pair of j_2 values; either may be null and is written to the parcel as null.
 */
public final class CredentialPair extends F6.a_2 {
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
        // Equal only when both fields match pairwise; hashCode combines the same two fields, so
        // equal pairs hash alike.
        return E6.n_2.a(this.first, other.first) && E6.n_2.a(this.second, other.second);
    }

    @Override 
    public final int hashCode() {
        return E6.n_2.b(this.first, this.second);
    }

    @Override 
    public final void writeToParcel(Parcel dest, int flags) {
        j_2 firstValue = this.first;
        // The header from the opening call is passed to the closing call after fields 1 and 2.
        int header = F6.c_2.a(dest);
        F6.c_2.f(dest, 1, firstValue == null ? null : firstValue.D(), false);
        j_2 secondValue = this.second;
        F6.c_2.f(dest, 2, secondValue != null ? secondValue.D() : null, false);
        F6.c_2.b(dest, header);
    }
}
