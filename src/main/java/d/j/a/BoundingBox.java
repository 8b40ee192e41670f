/*
 * Plain holder of a view, defaulting to the origin, the identity rotation and unit half-extents.
 * Camera extends it, World keeps the last camera as its view, and VertexCache.transform reads its
 * position and rotation.
 */
package d.j.a;

import java.io.Serializable;

/**
 * The view that the frustum test reads: where the camera is, how it is turned and how wide it sees.
 */
class BoundingBox implements Serializable {

    float posX = 0.0F;
    float posY = 0.0F;
    float posZ = 0.0F;

    /**
     * Turns world space into camera space.
     */
    Matrix4 rotationMatrix = new Matrix4();

    /**
     * Half the width and height of the view at distance 1.
     */
    float scaleX = 1.0F;
    float scaleY = 1.0F;
    float shiftX = 0.0F;
    float shiftY = 0.0F;
}
