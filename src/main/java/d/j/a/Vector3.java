/*
 * A mutable triple that starts at (0, 0, 0); create sets all three fields in one call.
 */
package d.j.a;

import java.io.Serializable;

/**
 * A point or direction in 3D.
 */
public class Vector3 implements Serializable {

    public float x;
    public float y;
    public float z;

    /**
     * Creates a new vector with the given coordinates.
     */
    public static Vector3 create(float x, float y, float z) {
        Vector3 v = new Vector3();
        v.x = x;
        v.y = y;
        v.z = z;
        return v;
    }
}
