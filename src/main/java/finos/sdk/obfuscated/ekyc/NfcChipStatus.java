/*
 * Holds four immutable flags, dg1, dg2, sod and signature, with equality and hashing over all four
 * in that order.
 */
package finos.sdk.obfuscated.ekyc;

final public class NfcChipStatus {
    public final boolean dg1;
    public final boolean dg2;
    public final boolean sod;
    public final boolean signature;

    public NfcChipStatus(boolean dg1, boolean dg2, boolean sod, boolean signature) {
        this.dg1 = dg1;
        this.dg2 = dg2;
        this.sod = sod;
        this.signature = signature;
    }

    @Override
    public final String toString() {
        return "NfcChipStatus(dg1=" + dg1 + ", dg2=" + dg2 + ", sod=" + sod + ", signature=" + signature + ")";
    }

    @Override
    public final int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false, folded as ((dg1*31 + dg2)*31 +
        // sod)*31 + signature. With all four true, the steps give 38161, 1221152, 37893873 and
        // finally 37895104.
        int result = Boolean.hashCode(dg1) * 31;
        result = (Boolean.hashCode(dg2) + result) * 31;
        result = (Boolean.hashCode(sod) + result) * 31;
        return Boolean.hashCode(signature) + result;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NfcChipStatus other)) {
            return false;
        }
        if (dg1 != other.dg1) {
            return false;
        }
        if (dg2 != other.dg2) {
            return false;
        }
        if (sod != other.sod) {
            return false;
        }
        if (signature != other.signature) {
            return false;
        }
        return true;
    }
}
