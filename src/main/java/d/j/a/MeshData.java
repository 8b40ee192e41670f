/*
 * Stores one mesh in parallel arrays: vertex coordinates and normals, and points that each pick a
 * vertex through coordIndices, grouped three to a polygon in polygonPoints. Every array's size is
 * fixed by maxPoints at construction. ownVertexCount stops bounds, center and animation from
 * reading the corner vertices. vertexLookup maps exact coordinates to an index for VertexBuffers;
 * complete fills it for vertices written straight into the arrays. An Animation frame needs
 * calcNormals before its normals can be blended.
 */
package d.j.a;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The geometry of an object: vertices, points (a polygon's corners, each referring to a vertex) and polygons of three points.
 */
public class MeshData implements Serializable {

    int maxPoints;
    float[] xCoords;
    float[] yCoords;
    float[] zCoords;
    float[] xNormals;
    float[] yNormals;
    float[] zNormals;
    int[] coordIndices;
    int[][] polygonPoints;
    int vertexCount = 0;
    int pointCount = 0;
    int polygonCount = 0;

    /**
     * First and last of the 8 bounding-box corners appended to the vertices; 0 means none.
     */
    int boundsStart = 0;
    /**
     * After build, a cube of 8 vertices has corners 8 to 15 and a vertexCount of 16.
     */
    int boundsEnd = 0;

    boolean normalsCalculated = false;
    boolean extraDataReady = false;
    List<Listener> listeners = null;
    Object controller = null;

    /**
     * Vertex index by coordinates, for VertexBuffers.findVertex.
     */
    HashMap<List<Float>, Integer> vertexLookup = new HashMap<List<Float>, Integer>();

    /**
     * One capacity serves vertices and points alike. polygonPoints gets maxPoints / 3 rows,
     * rounded down, so 29 points allow 9 polygons.
     */
    MeshData(int maxPoints) {
        this.maxPoints = maxPoints;
        xCoords = new float[maxPoints];
        yCoords = new float[maxPoints];
        zCoords = new float[maxPoints];
        xNormals = new float[maxPoints];
        yNormals = new float[maxPoints];
        zNormals = new float[maxPoints];
        coordIndices = new int[maxPoints];
        polygonPoints = new int[maxPoints / 3][3];
    }

    /**
     * The vertices of the mesh itself: those below the bounding-box corners.
     */
    int ownVertexCount() {
        // A boundsStart of 0 is read as no corners, so every vertex counts as the mesh's own.
        return boundsStart != 0 ? boundsStart : vertexCount;
    }

    /**
     * Returns minX, maxX, minY, maxY, minZ and maxZ of the mesh's own vertices; all 0 for none.
     */
    float[] calcBounds() {
        float[] bounds = new float[6];
        int count = ownVertexCount();
        for (int i = 0; i < count; i++) {
            // Testing i == 0 seeds each extreme with the first vertex, so a mesh lying entirely on
            // the negative side does not keep the array's zeros. A triangle at (0,0), (1,0), (0,1)
            // with a corner at x = -4 gives {0, 1, 0, 1, 0, 0}, because the corner is skipped.
            if (i == 0 || xCoords[i] < bounds[0]) {
                bounds[0] = xCoords[i];
            }
            if (i == 0 || xCoords[i] > bounds[1]) {
                bounds[1] = xCoords[i];
            }
            if (i == 0 || yCoords[i] < bounds[2]) {
                bounds[2] = yCoords[i];
            }
            if (i == 0 || yCoords[i] > bounds[3]) {
                bounds[3] = yCoords[i];
            }
            if (i == 0 || zCoords[i] < bounds[4]) {
                bounds[4] = zCoords[i];
            }
            if (i == 0 || zCoords[i] > bounds[5]) {
                bounds[5] = zCoords[i];
            }
        }
        return bounds;
    }

    /**
     * Returns the mean of the mesh's own vertices; (0, 0, 0) for none.
     */
    Vector3 calcCenter() {
        Vector3 center = new Vector3();
        int count = ownVertexCount();
        for (int i = 0; i < count; i++) {
            center.x += xCoords[i];
            center.y += yCoords[i];
            center.z += zCoords[i];
        }
        // Guards the division so an empty mesh gives the origin instead of NaN; the triangle
        // (0,0), (1,0), (0,1) gives x = 1/3.
        if (count > 0) {
            center.x /= count;
            center.y /= count;
            center.z /= count;
        }
        return center;
    }

    /**
     * Sets each vertex's normal to the normalized sum of the normals of the polygons that use it.
     */
    void calcNormals() {
        // Clears the whole arrays, not just vertexCount entries, because the loop below adds into
        // them.
        Arrays.fill(xNormals, 0.0F);
        Arrays.fill(yNormals, 0.0F);
        Arrays.fill(zNormals, 0.0F);
        for (int i = 0; i < polygonCount; i++) {
            int v1 = coordIndices[polygonPoints[i][0]];
            int v2 = coordIndices[polygonPoints[i][1]];
            int v3 = coordIndices[polygonPoints[i][2]];
            float ax = xCoords[v2] - xCoords[v1];
            float ay = yCoords[v2] - yCoords[v1];
            float az = zCoords[v2] - zCoords[v1];
            float bx = xCoords[v3] - xCoords[v1];
            float by = yCoords[v3] - yCoords[v1];
            float bz = zCoords[v3] - zCoords[v1];
            // Cross product of the two edges from the first corner. It is not normalized, so
            // larger triangles weigh more in the sum. For (0,0,0), (1,0,0), (0,1,0) it is (0, 0,
            // 1); reversing the winding flips it.
            float nx = ay * bz - az * by;
            float ny = az * bx - ax * bz;
            float nz = ax * by - ay * bx;
            // A vertex shared by several polygons collects all of their normals, so the final
            // normal of a shared corner averages its faces.
            for (int v : new int[]{v1, v2, v3}) {
                xNormals[v] += nx;
                yNormals[v] += ny;
                zNormals[v] += nz;
            }
        }
        for (int i = 0; i < vertexCount; i++) {
            float length = (float) Math.sqrt(xNormals[i] * xNormals[i] + yNormals[i] * yNormals[i] + zNormals[i] * zNormals[i]);
            // Vertices of no polygon, such as the bounding-box corners, keep a zero normal.
            if (length > 0.0F) {
                xNormals[i] /= length;
                yNormals[i] /= length;
                zNormals[i] /= length;
            }
        }
        normalsCalculated = true;
    }

    /**
     * Moves every vertex by the translations (row 3) of both matrices.
     */
    void translateMesh(Matrix4 translation, Matrix4 origin) {
        // Only row 3 of each matrix is used, so rotations are ignored. Both offsets add up:
        // translations of (3, 0, 0) and (1, 0, 0) move every vertex, corners included, by 4 along
        // x.
        float dx = translation.mat[3][0] + origin.mat[3][0];
        float dy = translation.mat[3][1] + origin.mat[3][1];
        float dz = translation.mat[3][2] + origin.mat[3][2];
        for (int i = 0; i < vertexCount; i++) {
            xCoords[i] += dx;
            yCoords[i] += dy;
            zCoords[i] += dz;
        }
    }

    /**
     * Adds the vertices written straight into the arrays to the vertex lookup; the first of equal ones is found.
     */
    void complete() {
        // putIfAbsent keeps existing entries, so among duplicates the lowest index wins and
        // entries made by addVertex stay. For CUBE, (2, 0, 2) is found at index 5.
        for (int i = 0; i < vertexCount; i++) {
            vertexLookup.putIfAbsent(Arrays.asList(xCoords[i], yCoords[i], zCoords[i]), i);
        }
    }

    /**
     * Prepares the data a skeleton needs besides the mesh. The mesh keeps nothing more for it here, so it only marks the data as ready.
     */
    void prepareExtraData(VertexBuffers vertices) {
        extraDataReady = true;
    }

    /**
     * Hands the finished mesh of a statically built object to the world's render list.
     */
    void prepareForRender(World world, Object3D obj) {
        world.renderList.update(obj);
    }
}
