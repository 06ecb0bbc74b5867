/*
 * Holds an immutable integer rectangle by its four edges, with equality and hashing over all four
 * in the order left, top, right, bottom. No check keeps left below right or top below bottom.
 */
package finos.sdk.obfuscated.ekyc;

final public class EKCardBounds {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public EKCardBounds(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public final String toString() {
        return "EKCardBounds(left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom + ")";
    }

    @Override
    public final int hashCode() {
        // This equals the polynomial ((left*31 + top)*31 + right)*31 + bottom; for bounds 1, 2, 3,
        // 4 the steps give 31, then 1023, then 31806, then 31810.
        int result = Integer.hashCode(left) * 31;
        result = HashUtil.combineHash(top, result, 31);
        result = HashUtil.combineHash(right, result, 31);
        return Integer.hashCode(bottom) + result;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EKCardBounds other)) {
            return false;
        }
        if (left != other.left) {
            return false;
        }
        if (top != other.top) {
            return false;
        }
        if (right != other.right) {
            return false;
        }
        if (bottom != other.bottom) {
            return false;
        }
        return true;
    }
}
