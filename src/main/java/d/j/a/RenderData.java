/*
 * Ties render information to the object it was created for.
 */
package d.j.a;

/**
 * Render information of an object.
 */
public class RenderData {

    Object3D object;

    RenderData(Object3D object) {
        this.object = object;
    }
}
