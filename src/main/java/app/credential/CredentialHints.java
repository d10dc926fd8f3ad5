/*
 * Holds one public-key credential hint string and sends it across processes as a safe parcel with
 * a single string field. Instances made through fromString carry one of three accepted strings,
 * but the constructor does not check its argument. Equality and hashing both follow the stored
 * string.
 */
package app.credential;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class CredentialHints extends AbstractSafeParcelable {
    public static final Parcelable.Creator<CredentialHints> CREATOR = new CredentialHintsCreator();

    private final String value;

    public CredentialHints(String str) {
        this.value = str;
    }

    /**
     * The match is exact and case-sensitive, so "hybrid" is accepted but "Hybrid" throws. A null
     * argument also throws, because no literal equals null, and String.valueOf turns it into "null
     * is not a valid ..." in the message.
     */
    public static CredentialHints fromString(String str) {
        String[] validValues = {"security-key", "client-device", "hybrid"};
        for (int i = 0; i < 3; i++) {
            if (validValues[i].equals(str)) {
                return new CredentialHints(str);
            }
        }
        throw new IllegalArgumentException(String.valueOf(str).concat(" is not a valid PublicKeyCredentialHints enum"));
    }

    public String getValue() {
        return this.value;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CredentialHints)) {
            return false;
        }
        return Objects.equal(this.value, ((CredentialHints) obj).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.value);
    }

    @Override
    public String toString() {
        String str = this.value;
        // The extra 34 chars cover the fixed text exactly: 33 before the value plus the closing
        // brace.
        return new StringBuilder(String.valueOf(str).length() + 34).append("PublicKeyCredentialHints{\n value=").append(str).append("}").toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        // The hint is written as field 1; a null value is left out of the parcel rather than
        // written as null.
        SafeParcelWriter.writeString(parcel, 1, getValue(), false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }
}
