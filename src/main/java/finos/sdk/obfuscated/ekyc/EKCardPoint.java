/*
 * Holds an immutable float point with value equality. equals uses Float.compare, so NaN matches
 * NaN while 0.0f and -0.0f differ; this agrees with Float.hashCode, so equal points always hash
 * alike.
 */
package finos.sdk.obfuscated.ekyc;

final public class EKCardPoint {
    public final float x;
    public final float y;

    public EKCardPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public final String toString() {
        return "EKCardPoint(x=" + x + ", y=" + y + ")";
    }

    @Override
    public final int hashCode() {
        int result = Float.hashCode(x) * 31;
        return Float.hashCode(y) + result;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EKCardPoint other)) {
            return false;
        }
        if (Float.compare(x, other.x) != 0) {
            return false;
        }
        if (Float.compare(y, other.y) != 0) {
            return false;
        }
        return true;
    }
}
