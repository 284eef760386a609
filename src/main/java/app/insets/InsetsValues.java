/*
 * An immutable set of four inset sides that converts to and from android.graphics.Insets. The
 * factories hand back the shared EMPTY instance for all-zero values instead of allocating.
 * Equality and hashing compare the four fields, not identity.
 */
package app.insets;

import android.graphics.Insets;

public final class InsetsValues {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;
    public static final InsetsValues EMPTY = new InsetsValues(0, 0, 0, 0);

    public InsetsValues(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Takes the larger value on each side; for example, (1,5,0,0) and (3,2,0,0) give (3,5,0,0).
     */
    public static InsetsValues max(InsetsValues a, InsetsValues b) {
        int mLeft = Math.max(a.left, b.left);
        int mTop = Math.max(a.top, b.top);
        int mRight = Math.max(a.right, b.right);
        int mBottom = Math.max(a.bottom, b.bottom);
        return of(mLeft, mTop, mRight, mBottom);
    }

    public static InsetsValues of(int left, int top, int right, int bottom) {
        // Only the factories share EMPTY; the public constructor can still make separate all-zero
        // objects, which equals treats as equal to it.
        if (left == 0 && top == 0 && right == 0 && bottom == 0) {
            return EMPTY;
        }
        return new InsetsValues(left, top, right, bottom);
    }

    public static InsetsValues from(Insets insets) {
        return of(insets.left, insets.top, insets.right, insets.bottom);
    }

    public Insets toPlatformInsets() {
        return Insets.of(left, top, right, bottom);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null && getClass() == obj.getClass()) {
            InsetsValues insetsValues = (InsetsValues) obj;
            if (bottom != insetsValues.bottom || left != insetsValues.left || right != insetsValues.right || top != insetsValues.top) {
                return false;
            }
            return true;
        }
        return false;
    }

    public int hashCode() {
        // Combines the sides in base 31 in left, top, right, bottom order; for example, (1,0,0,0)
        // hashes to 29791.
        return (((((left * 31) + top) * 31) + right) * 31) + bottom;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("Insets{left=");
        sb.append(left);
        sb.append(", top=");
        sb.append(top);
        sb.append(", right=");
        sb.append(right);
        sb.append(", bottom=");
        return sb.append(bottom).append('}').toString();
    }
}
