/*
 * A BoundingBox with setters. The position is copied into posX, posY and posZ, but
 * setRotationMatrix keeps the given matrix itself, so later changes to that Matrix4 turn the
 * camera. detailLevel is static and shared by all cameras.
 */
package d.j.a;

/**
 * The camera a frame is seen from. It looks along its z axis.
 */
public class Camera extends BoundingBox {

    /**
     * From 2 on, objects are built for sorted rendering.
     */
    public static int detailLevel = 0;

    /**
     * Sets the camera's position in world space.
     */
    public void setPosition(float x, float y, float z) {
        posX = x;
        posY = y;
        posZ = z;
    }

    /**
     * Sets the matrix that turns world space into camera space.
     *
     * @param matrix the rotation matrix
     */
    public void setRotationMatrix(Matrix4 matrix) {
        rotationMatrix = matrix;
    }
}
