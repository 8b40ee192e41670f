/*
 * Keeps the u and v of each mesh point, plus lazily made arrays for the extra texture layers, and
 * appends vertices to the mesh it was given. addVertex itself never merges; it shares the mesh's
 * vertexLookup with findVertex. findVertex checks each entry against the current coordinates, so
 * entries left by cleared or overwritten vertices are ignored. compact shrinks every array to the
 * points in use.
 */
package d.j.a;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The texture coordinates of a mesh's points, per layer, and the lookup of its vertices by coordinates.
 */
class VertexBuffers implements Serializable {

    float[] u;
    float[] v;
    float[][] layerU = null;
    float[][] layerV = null;
    private MeshData mesh;

    VertexBuffers(int maxPoints, MeshData mesh) {
        u = new float[maxPoints];
        v = new float[maxPoints];
        this.mesh = mesh;
    }

    /**
     * Creates the arrays of the additional texture layers, once.
     */
    void createLayers() {
        if (layerU == null) {
            // Layer 0 lives in u and v, so only maxTextureLayers - 1 extra arrays are made, each
            // as long as u.
            layerU = new float[Config.maxTextureLayers - 1][u.length];
            layerV = new float[Config.maxTextureLayers - 1][u.length];
        }
    }

    /**
     * Appends a vertex to the mesh.
     *
     * @return its index
     */
    int addVertex(float x, float y, float z) {
        // Example: after clearData, (0, 0, 0) is no longer found, so as the second corner of a new
        // triangle it gets index 1 in the lookup.
        int index = mesh.vertexCount;
        // A vertex of the mesh with these coordinates stays the one found; a stale entry is replaced.
        if (findVertex(x, y, z) == -1) {
            mesh.vertexLookup.put(Arrays.asList(x, y, z), index);
        }
        mesh.xCoords[index] = x;
        mesh.yCoords[index] = y;
        mesh.zCoords[index] = z;
        mesh.vertexCount++;
        return index;
    }

    /**
     * Returns the index of a vertex of the mesh itself (no bounding-box corner) with exactly these coordinates, or -1.
     */
    int findVertex(float x, float y, float z) {
        // Keys are lists of boxed Floats compared with Float.equals, so 0.0 and -0.0 are different
        // keys.
        Integer index = mesh.vertexLookup.get(Arrays.asList(x, y, z));
        // An entry counts only while its vertex still holds these coordinates.
        if (index == null || index >= mesh.ownVertexCount() || mesh.xCoords[index] != x || mesh.yCoords[index] != y
                || mesh.zCoords[index] != z) {
            return -1;
        }
        return index;
    }

    /**
     * Trims the texture coordinates to the points in use; a static build is final.
     */
    void compact() {
        int count = mesh.pointCount;
        u = Arrays.copyOf(u, count);
        v = Arrays.copyOf(v, count);
        if (layerU != null) {
            for (int i = 0; i < layerU.length; i++) {
                layerU[i] = Arrays.copyOf(layerU[i], count);
                layerV[i] = Arrays.copyOf(layerV[i], count);
            }
        }
    }
}
