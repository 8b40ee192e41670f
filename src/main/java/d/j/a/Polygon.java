/*
 * Immutable record of one mesh polygon's index; renderScene makes one for each polygon of an
 * object.
 */
package d.j.a;

import java.io.Serializable;

/**
 * A face queued for rendering: the mesh polygon it stands for.
 */
class Polygon implements Serializable {

    final int polygonId;

    Polygon(int polygonId) {
        this.polygonId = polygonId;
    }
}
