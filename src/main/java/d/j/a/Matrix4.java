/*
 * Mutable 4x4 matrix; every operation changes it in place except cloneMatrix, which returns a new
 * matrix. setTo and copyRotationTo copy values rather than share rows, so the two matrices stay
 * independent. The constructor starts from the identity, so translate on a new matrix gives a pure
 * translation.
 */
package d.j.a;

import java.io.Serializable;

/**
 * A 4x4 float matrix used with row vectors: a point p becomes p * M, and the translation is row 3.
 */
public class Matrix4 implements Serializable {

    public float[][] mat = new float[4][4];

    /**
     * Creates an identity matrix.
     */
    public Matrix4() {
        setIdentity();
    }

    /**
     * Sets this matrix to the identity.
     */
    public void setIdentity() {
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                mat[i][j] = i == j ? 1.0F : 0.0F;
            }
        }
    }

    /**
     * Copies all 16 values of the given matrix into this one.
     *
     * @param m the source
     */
    public void setTo(Matrix4 m) {
        for (int i = 0; i < 4; i++) {
            System.arraycopy(m.mat[i], 0, mat[i], 0, 4);
        }
    }

    /**
     * Returns a copy of this matrix.
     *
     * @return the copy
     */
    public Matrix4 cloneMatrix() {
        Matrix4 copy = new Matrix4();
        copy.setTo(this);
        return copy;
    }

    /**
     * Multiplies this matrix by m from the right, in place: this = this * m.
     *
     * @param m the right-hand factor
     */
    public void matMul(Matrix4 m) {
        float[][] b = m.mat;
        for (int i = 0; i < 4; i++) {
            float[] row = mat[i];
            // The row's old values are saved because row[j] is overwritten inside the loop;
            // without them, later columns would read already-updated entries.
            float r0 = row[0];
            float r1 = row[1];
            float r2 = row[2];
            float r3 = row[3];
            for (int j = 0; j < 4; j++) {
                row[j] = r0 * b[0][j] + r1 * b[1][j] + r2 * b[2][j] + r3 * b[3][j];
            }
        }
    }

    /**
     * Adds the given values to the translation in row 3.
     */
    public void translate(float x, float y, float z) {
        // Adds rather than sets, so calls accumulate: translate(0, 0, 5) twice on an identity
        // leaves row 3 at (0, 0, 10, 1).
        mat[3][0] += x;
        mat[3][1] += y;
        mat[3][2] += z;
    }

    /**
     * Multiplies the 3x3 rotation part by f.
     *
     * @param f the factor
     */
    public void scalarMul(float f) {
        // Row 3 is excluded, so the translation is not scaled; a factor of 2 turns the identity's
        // diagonal into 2, 2, 2, 1.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                mat[i][j] *= f;
            }
        }
    }

    /**
     * Copies the 3x3 rotation part into target; target's row 3 and column 3 stay.
     *
     * @param target the matrix that receives the rotation
     */
    public void copyRotationTo(Matrix4 target) {
        for (int i = 0; i < 3; i++) {
            System.arraycopy(mat[i], 0, target.mat[i], 0, 3);
        }
    }
}
