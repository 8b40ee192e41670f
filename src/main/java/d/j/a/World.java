/*
 * Owns the objects, the lights and the render list of one scene. addObject links an object back to
 * this world, addLight fills the next free light slot, and renderScene runs one frame, with the
 * camera also becoming the world's view. Object3DTest shows a whole world, objects included,
 * surviving Java serialization.
 */
package d.j.a;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A world of objects and lights, seen through a camera.
 */
public class World implements Serializable {

    /**
     * The thread of the last renderScene.
     */
    static Thread renderThread = null;

    BoundingBox view = new BoundingBox();
    RenderList renderList = new RenderList();
    VertexCache lights = new VertexCache(32);
    Skeleton globalSkeleton = null;
    private ArrayList<Object3D> objects = new ArrayList<Object3D>();

    /**
     * Adds an object to the world.
     */
    public void addObject(Object3D obj) {
        objects.add(obj);
        obj.world = this;
    }

    /**
     * Returns the first object of the given name, or null.
     */
    public Object3D getObjectByName(String name) {
        for (Object3D obj : objects) {
            // Searches in the order the objects were added, so the earliest match wins.
            if (obj.getName().equals(name)) {
                return obj;
            }
        }
        return null;
    }

    /**
     * Adds an enabled light.
     *
     * @param red the red part, 0 to 255; likewise green and blue
     * @return the light's id, or -1 if the world has no room for it
     */
    public int addLight(float x, float y, float z, float red, float green, float blue) {
        VertexCache c = lights;
        int id = c.lightCount;
        // The table holds the 32 lights given to VertexCache; a 33rd call logs an error and leaves
        // the table unchanged.
        if (id == c.lightX.length) {
            Logger.log("Too many lights!", 0);
            return -1;
        }
        c.lightX[id] = x;
        c.lightY[id] = y;
        c.lightZ[id] = z;
        c.red[id] = red;
        c.green[id] = green;
        c.blue[id] = blue;
        c.enabled[id] = true;
        c.fixedDistance[id] = -1.0F;
        c.discardDistance[id] = -1.0F;
        c.attenuation[id] = -1.0F;
        c.lightCount++;
        return id;
    }

    /**
     * Renders one frame: queues the faces of newly built objects, culls every built object against the view, picks the lights of those in view and sorts the
     * render list.
     *
     * @param camera the camera the frame is seen from
     * @return the number of faces in the render list
     */
    public int renderScene(Camera camera) {
        renderThread = Thread.currentThread();
        // The camera becomes the view before the lights are transformed, and the list is cleared
        // so the returned count covers this frame only.
        view = camera;
        renderList.clear();
        lights.transform(camera);
        for (Object3D obj : objects) {
            if (!obj.isVisible() || obj.renderQueue == null) {
                continue;
            }
            // An object with no queued faces gets one Polygon per mesh polygon, numbered from 0,
            // before culling. Objects that are not visible or have no render queue are skipped
            // entirely.
            if (!obj.hasFaces()) {
                for (int i = 0; i < obj.mesh.polygonCount; i++) {
                    obj.addFace(new Polygon(i));
                }
                obj.flushFaces();
            }
            if (!obj.isOutOfFrustum(camera)) {
                obj.updateLighting();
            }
        }
        renderList.sort();
        return renderList.size();
    }
}
