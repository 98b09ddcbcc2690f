/*
 * Holds a 3×3 float matrix in nine fields named by row and column. Products of two matrices go
 * through the private element lookup. The Vec3f transform and transformTranspose multiply by the
 * matrix, while the Vec3d transform multiplies by its transpose.
 */
package pellera.skiapp.segment;

public final class Matrix3 implements Cloneable {
    private float m00, m01, m02, m10, m11, m12, m20, m21, m22;

    public Matrix3() {
    }

    /**
     * Each vector becomes one row: mm0 fills m00 to m02, mm1 the middle row, mm2 the last.
     */
    public Matrix3(final Vec3f mm0, final Vec3f mm1, final Vec3f mm2) {
        this();
        m02 = mm0.z;
        m01 = mm0.y;
        m00 = mm0.x;
        m10 = mm1.x;
        m11 = mm1.y;
        m12 = mm1.z;
        m20 = mm2.x;
        m21 = mm2.y;
        m22 = mm2.z;
    }

    private Matrix3(final Matrix3 m) {
        this();
        m00 = m.m00;
        m01 = m.m01;
        m02 = m.m02;
        m10 = m.m10;
        m11 = m.m11;
        m12 = m.m12;
        m20 = m.m20;
        m21 = m.m21;
        m22 = m.m22;
    }

    /**
     * Any row or column other than 0 or 1, negatives included, falls to the default case and reads
     * index 2.
     */
    private float element(final int row, final int col) {
        switch (row) {
            case 0:
                switch (col) {
                    case 0:
                        return m00;
                    case 1:
                        return m01;
                    case 2:
                    default:
                        return m02;
                }
            case 1:
                switch (col) {
                    case 0:
                        return m10;
                    case 1:
                        return m11;
                    case 2:
                    default:
                        return m12;
                }
            case 2:
            default:
                switch (col) {
                    case 0:
                        return m20;
                    case 1:
                        return m21;
                    case 2:
                    default:
                        return m22;
                }
        }
    }

    /**
     * Returns a new matrix equal to this times the transpose of o, because each entry sums
     * element(row, rc) with o.element(col, rc); neither operand changes, and with this the
     * identity the result is o transposed.
     */
    public final Matrix3 multiply(final Matrix3 o) {
        final Matrix3 result = new Matrix3();

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                float v = 0f;

                for (int rc = 0; rc < 3; rc++) {
                    v += element(row, rc) * o.element(col, rc);
                }

                // the fall-through writes are overwritten by later iterations
                switch (row) {
                    // Iteration (row, col) writes every entry whose row and column are both at
                    // least its own, so each entry's last write comes from its own iteration; m22,
                    // for example, is written in all nine iterations and last by (2, 2).
                    case 0:
                        switch (col) {
                            case 0:
                                result.m00 = v;
                            case 1:
                                result.m01 = v;
                            case 2:
                            default:
                                result.m02 = v;
                        }
                    case 1:
                        switch (col) {
                            case 0:
                                result.m10 = v;
                            case 1:
                                result.m11 = v;
                            case 2:
                            default:
                                result.m12 = v;
                        }
                    case 2:
                    default:
                        switch (col) {
                            case 0:
                                result.m20 = v;
                            case 1:
                                result.m21 = v;
                            case 2:
                            default:
                                result.m22 = v;
                        }
                }
            }
        }

        return result;
    }

    /**
     * The temporaries are needed because each output component reads all three old components of
     * v.
     */
    public final void transform(final Vec3f v) {
        final float vx = m00 * v.x + m01 * v.y + m02 * v.z;
        final float vy = m10 * v.x + m11 * v.y + m12 * v.z;
        final float vz = m20 * v.x + m21 * v.y + m22 * v.z;
        v.x = vx;
        v.y = vy;
        v.z = vz;
    }

    /**
     * Uses the matrix columns, so v becomes the transpose times v, with the float entries widened
     * to double.
     */
    public final void transform(final Vec3d v) {
        final double vx = m00 * v.x + m10 * v.y + m20 * v.z;
        final double vy = m01 * v.x + m11 * v.y + m21 * v.z;
        final double vz = m02 * v.x + m12 * v.y + m22 * v.z;
        v.x = vx;
        v.y = vy;
        v.z = vz;
    }

    /**
     * Uses the rows, giving the same product as transform(Vec3f) but in double precision.
     */
    public final void transformTranspose(final Vec3d v) {
        final double vx = m00 * v.x + m01 * v.y + m02 * v.z;
        final double vy = m10 * v.x + m11 * v.y + m12 * v.z;
        final double vz = m20 * v.x + m21 * v.y + m22 * v.z;
        v.x = vx;
        v.y = vy;
        v.z = vz;
    }

    @Override
    public final Object clone() {
        return new Matrix3(this);
    }

    @Override
    public final String toString() {
        // Each group lists one column, because element is called as (col, row); values are floored
        // to three decimals, so 1.23456 prints 1.234 and -0.0004 prints -0.001.
        final StringBuffer res = new StringBuffer();
        res.append('(');

        for (int row = 0; row < 3; row++) {
            if (row != 0) {
                res.append("; ");
            }

            for (int col = 0; col < 3; col++) {
                res.append((float) (Math.floor(element(col, row) * 1000) / 1000d));
                res.append(' ');
            }
        }
        res.append(')');

        return res.toString();
    }
}
