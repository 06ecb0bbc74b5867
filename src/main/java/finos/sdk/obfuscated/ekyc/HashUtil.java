package finos.sdk.obfuscated.ekyc;

public abstract class HashUtil {
    /**
     * Returns (fieldHash + hashState) * multiplier. On overflow the int wraps.
     */
    public static int combineHash(int fieldHash, int hashState, int multiplier) {
        return (Integer.hashCode(fieldHash) + hashState) * multiplier; // combine field hash with cumulative hash
    }
}
