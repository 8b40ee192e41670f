/*
 * Holds a triangle mesh in three levels: shared vertex coordinates; per-corner points that carry
 * texture coordinates and an index into those coordinates; and polygons that each name three
 * points. Every polygon has a base texture id, and optional extra texture layers can be added.
 * Geometry comes in through the array constructor, the addTriangle chain, addPolygon or merge.
 * buildObject then computes the center, bounds and normals and creates the render queue, which
 * marks the object as built. Each frame, isOutOfFrustum combines pivot, local rotation,
 * translation, origin and the transforms of the objects in children with the camera, culls against
 * the bounding-box corners and passes faces to the world's render list. updateLighting fills
 * lightData with up to eight of the nearest lights. Scratch matrices and light-sorting buffers are
 * static and shared by every instance.
 */
package d.j.a;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * An object within a world, made of triangles. It can be transformed, can take the transformations of the objects in its children array into account,
 * can carry an animation and can use several texture layers.
 */
public class Object3D implements Serializable {

    /**
     * Light source used by updateLighting when usesSharedData is false; that path never enters the
     * light-selection loop, so every lightData row keeps its -9999 marker.
     */
    private static final VertexCache defaultCache = new VertexCache(0);

    /**
     * Incremented once per initArrays call; each value becomes an objectId and the default name,
     * so the first object is "object0", the next "object1".
     */
    private static int objectCounter = 0;

    /**
     * Lights chosen by updateLighting, each entry a two-float array {squared distance, light
     * index}; it is cleared at the start of each selection.
     */
    private static ArrayList<float[]> sortBuffer = new ArrayList<float[]>();
    /**
     * One reusable two-float entry per light index, so each light's entry enters sortBuffer at
     * most once per call; it starts with eight rows and is replaced by a larger array when the
     * light count grows past its length.
     */
    private static float[][] distanceBuffer = new float[8][2];

    /**
     * Six scratch matrices for the render thread, or for any thread while World.renderThread is
     * null; slots are handed out by getScratchMatrix.
     */
    private static transient Matrix4[] matrixPool = null;
    /**
     * Per-thread scratch pools keyed by thread id, created on the first call from a thread other
     * than the render thread.
     */
    private static transient HashMap<Long, Matrix4[]> threadMatrixPools = null;

    /**
     * Receives the object's center in world space from calcPosition during light selection.
     */
    private static Vector3 tempPoint = new Vector3();
    /**
     * Overwritten by every calcPosition call, because transformPoint writes the full transform
     * into the matrix it is given.
     */
    private static Matrix4 positionMatrix;

    /**
     * Rotation-and-scale matrix for the alternate transform in isOutOfFrustum; it is created on
     * first use and then shared by all instances.
     */
    private static Matrix4 cachedMatrix;

    static {
        positionMatrix = new Matrix4();
        cachedMatrix = null;
    }

    /**
     * Array sized Config.maxChildren; only the first childCount entries take part in transform
     * composition and scale accumulation.
     */
    Object3D[] children;
    int layer;
    float posX;
    float posY;
    float posZ;
    /**
     * Set by updateBounds once corner vertices exist; isOutOfFrustum culls only while this is true
     * and otherwise treats the object as visible.
     */
    boolean boundsValid;
    transient RenderHook renderHook;
    boolean dirty;
    boolean locked;
    /**
     * Smallest and largest coordinate index used by any accepted polygon, updated by addPolygon
     * and addTriangleFull; both start at zero.
     */
    private int minIndex;
    private int maxIndex;
    /**
     * Point that rotations turn around: transforms shift by its negative, rotate, then shift back.
     * updateCenter sets it unless transformUpdated is true.
     */
    float pivotX;
    float pivotY;
    float pivotZ;
    transient Skeleton skeleton;
    boolean smoothing;
    boolean normalsEnabled;
    boolean hasLayer;
    Animation animation;
    /**
     * When true, getTransformMatrix computes once, keeps the result in cachedTransform and returns
     * copies of it afterwards, so later changes to pivot or matrices are not seen.
     */
    boolean cacheMatrix;
    boolean clipped;
    boolean visible;
    private float scale;
    /**
     * Chooses the world's light cache (true) or defaultCache (false) in updateLighting.
     */
    boolean usesSharedData;
    /**
     * When true, the rotation comes from cameraMatrix scaled by scale instead of localMatrix, and
     * children are combined through applyPositionTransform.
     */
    private boolean useAlternateTransform;
    private Material material;
    VertexBuffers vertices;
    MeshData mesh;
    World world;
    /**
     * Base texture id per polygon; after updateTextureSet merges the sets it can shrink to a
     * single entry that serves every polygon.
     */
    int[] polygonTexture;
    /**
     * Indexed [layer - 1][polygon] for layers above the base one; -1 means the layer has no
     * texture on that polygon.
     */
    int[][] textureIdsPerLayer;
    /**
     * Flags per extra layer and polygon, kept beside textureIdsPerLayer; applyTexture may size
     * them longer than the id arrays.
     */
    int[][] textureFlagsPerLayer;
    int mode = 0;
    float sortOffset = 0.0F;
    int objectId = 0;
    String name = "";
    /**
     * Number of texture layers in use, base layer included; addTriangleFull only raises it, and
     * applyTexture sets it outright.
     */
    int polygonTextureLayerCount = 0;
    boolean multiTexture = false;
    int childCount = 0;
    boolean enabled = true;
    /**
     * Faces handed to the render list; once buildInternal creates it the object counts as built,
     * and later buildInternal calls return at once.
     */
    transient ArrayList<Polygon> renderQueue = null;
    /**
     * Set to the dynamic flag by buildInternal; it turns off vertex compaction in updateTextureSet
     * and turns on listener and render-list refreshes in updateLighting.
     */
    boolean forceRebuild = false;
    /**
     * Set when a mesh listener reports a change or a child refreshed; on dynamic builds it makes
     * updateLighting update the render list.
     */
    boolean needsRefresh = false;
    /**
     * Result of buildInternal's choice between sorted and unsorted handling of the faces.
     */
    boolean sortedPass = true;
    boolean forceSort = false;
    int sortKey = -1;
    boolean updateEnabled = true;
    /**
     * Eight rows of {attenuation, x, -y, -z, red, green, blue}; a first value of -9999 marks a row
     * with no light.
     */
    transient float[][] lightData = null;
    /**
     * Set by flushFaces and cleared by updateTextureSet.
     */
    boolean pendingBuild = false;
    transient TextureSet lightingContext = null;
    boolean selected = false;
    /**
     * When set, isOutOfFrustum takes its faces from the parent's render queue, and lighting
     * refreshes spread up to the parent.
     */
    Object3D parent = null;

    /**
     * Matrix containing the object's transformation in world space.
     */
    Matrix4 worldMatrix = new Matrix4();

    /**
     * Rotation used between the two pivot shifts; setLocalMatrix replaces the reference, so later
     * edits to the passed matrix take effect.
     */
    private Matrix4 localMatrix = new Matrix4();
    /**
     * Only row 3, the translation, is read when transforms are composed.
     */
    private Matrix4 translationMatrix = new Matrix4();
    /**
     * Only row 3 is read; it is added to the translation on the way back from the pivot.
     */
    private Matrix4 originMatrix = new Matrix4();
    /**
     * Replaced by the world view's rotation matrix on each isOutOfFrustum call; the alternate
     * transform copies its rotation.
     */
    private Matrix4 cameraMatrix = new Matrix4();
    /**
     * Object-to-camera matrix rebuilt by isOutOfFrustum and used to test bounding-box corners.
     */
    private Matrix4 clipMatrix = new Matrix4();
    private boolean noVertexMerge = false;
    /**
     * Transform stored while cacheMatrix is true; getTransformMatrix hands out copies so callers
     * cannot change it.
     */
    private Matrix4 cachedTransform = null;
    private Matrix4 rotatedMatrix = null;
    /**
     * Spare matrix that getTransformMatrix fills and moves into cachedTransform instead of
     * allocating a clone.
     */
    private Matrix4 pendingTransform = null;
    private Matrix4 spareMatrix = null;
    private transient RenderData renderInfo = null;
    private Object userData = null;
    boolean wasRendered = false;
    boolean built = false;
    boolean sortedFlag = false;
    boolean active = true;
    boolean singleTextureSet = false;
    private AttributeSet collisionInfo = new AttributeSet();
    private transient HashSet<Integer> textureIdSet = null;
    Matrix4 modelMatrix = null;
    /**
     * While true, updateCenter moves only the position and leaves the pivot; refreshTransforms
     * clears it.
     */
    boolean transformUpdated = false;
    /**
     * hasAlphaTexture cache: -1 not yet checked, 0 no alpha layer, above 0 the first layer whose
     * texture has alpha. applyTexture resets it to -1.
     */
    transient int texCacheIndex = -1;

    /**
     * Creates an empty object with room for the given number of polygons.
     */
    public Object3D(int maxCapacity) {
        // The capacity counts polygons; -1 or 0 gives a one-entry mesh with no vertex buffers and
        // no polygonTexture array.
        initArrays(maxCapacity);
    }

    /**
     * Creates a new Object3D instance from arrays.
     *
     * @param coords coordinate array of the object, 3 floats per point
     * @param normals normal vector array of the object or null; if given, it has to have the length of the coords array
     * @param textures texture coordinate array of the object, 2 floats per point, or null
     * @param indices the indices array; every three entries define one polygon. A null value means that each set of three coordinates within the coords
     *     array forms a triangle of its own
     * @param color the texture for the polygons of this object, -1 is taken as 0
     */
    public Object3D(float[] coords, float[] normals, float[] textures, int[] indices, int color) {

        // Without indices, each run of nine floats (three xyz points) forms one triangle; other
        // lengths are only logged, and construction goes on.
        if (indices == null && coords.length % 9 != 0) {
            Logger.log("Without indices, coordinates' length have to be a multiple of 9!", 0);
        }

        if (normals != null && normals.length != coords.length) {
            Logger.log("Lengths of normal and coordinates array have to be equal!", 0);
        }

        // Identity indices: point i uses coordinate i, so {0,1,2} and {3,4,5} become the first two
        // triangles.
        if (indices == null) {
            indices = new int[coords.length / 3];
            for (int i = 0; i < indices.length; i++) {
                indices[i] = i;
            }
        }

        // Polygon capacity estimated from the index count; 12 indices (four triangles) give (12 +
        // 3) / 2 = 7.
        int capacity = (indices.length + 3) / 2;

        // If there are more coordinate points than the estimate, the capacity becomes the point
        // count. The warning fires only when points exceed estimate + 100: 12 indices and 300
        // points give 107 < 300, so it logs, and the capacity ends at 300.
        if (coords.length / 3 > capacity) {
            int pointCount = coords.length / 3;
            capacity += 100;
            if (capacity < pointCount) {
                Logger.log("Coordinate array is sparsely populated! Consider to pre-process it to save memory!", 1);
            }
            capacity = pointCount;
        }

        // Allocates room for capacity * 3 + 8 points, which the copy loops below rely on.
        initArrays(capacity);
        mesh.vertexCount = 0;
        for (int i = 0; i < coords.length; i += 3) {
            int index = i / 3;
            mesh.xCoords[index] = coords[i];
            mesh.yCoords[index] = coords[i + 1];
            mesh.zCoords[index] = coords[i + 2];
        }
        mesh.vertexCount = coords.length / 3;
        // Given normals are copied one-to-one with the coordinates and marked as calculated, so
        // buildObject will not recompute them.
        if (normals != null) {
            for (int i = 0; i < normals.length; i += 3) {
                int index = i / 3;
                mesh.xNormals[index] = normals[i];
                mesh.yNormals[index] = normals[i + 1];
                mesh.zNormals[index] = normals[i + 2];
            }
            mesh.normalsCalculated = true;
        }

        // A colour of -1 means texture 0; any other value is stored unchanged on every polygon.
        int texture = color == -1 ? 0 : color;
        int pIndex = 0;
        int polyIndex = 0;

        // Each index triple becomes one polygon with three new points. indices {0,1,2, 2,1,3} give
        // points 0..5 with coordinate indices 0,1,2,2,1,3 and polygons {0,1,2} and {3,4,5}.
        for (int i = 0; i < indices.length; i += 3) {
            for (int j = 0; j < 3; j++) {
                if (textures != null) {
                    // Texture coordinates are read per coordinate index (two floats each), so
                    // corners that share a coordinate also share its uv.
                    float ux = textures[indices[i + j] * 2];
                    float uy = textures[(indices[i + j] * 2) + 1];
                    vertices.u[pIndex] = ux;
                    vertices.v[pIndex] = uy;
                }
                mesh.coordIndices[pIndex] = indices[i + j];
                mesh.polygonPoints[polyIndex][j] = pIndex;
                pIndex++;
                mesh.pointCount++;
            }
            polygonTexture[polyIndex] = texture;
            polyIndex++;

            mesh.polygonCount++;
        }
        mesh.complete();
    }

    /**
     * Returns one of six reused matrices by slot. getTransformMatrix uses 0 and 1,
     * applyChildTransforms 2, and applyPositionTransform 3 to 5. A caller must finish with a slot
     * before anything else on the same thread asks for it.
     */
    private Matrix4 getScratchMatrix(int slot) {
        // Off the render thread: use a per-thread pool.
        if (World.renderThread != null && Thread.currentThread() != World.renderThread) {
            // One thread at a time, since the map is shared.
            synchronized (Object3D.class) {
                if (threadMatrixPools == null) {
                    Logger.info("Creating new matrix cache!");
                    threadMatrixPools = new HashMap<Long, Matrix4[]>();
                }
                Long id = Thread.currentThread().getId();
                Matrix4[] pool = threadMatrixPools.get(id);
                if (pool == null) {
                    // When a new thread needs a pool and three already exist, all pools are
                    // dropped first, so the map never holds more than three; a thread whose pool
                    // was dropped gets fresh matrices on its next call.
                    if (threadMatrixPools.size() > 2) {
                        Logger.info("Clearing matrix cache!");
                        threadMatrixPools.clear();
                    }

                    pool = new Matrix4[]{new Matrix4(), new Matrix4(), new Matrix4(), new Matrix4(), new Matrix4(), new Matrix4()};
                    threadMatrixPools.put(id, pool);
                }

                return pool[slot];
            }
        }

        // No render thread set, or already on it: use the shared pool.
        if (matrixPool == null) {
            // Created lazily and never synchronized; it serves the render thread, or every thread
            // while no render thread is registered.
            matrixPool = new Matrix4[]{new Matrix4(), new Matrix4(), new Matrix4(), new Matrix4(), new Matrix4(), new Matrix4()};
        }
        return matrixPool[slot];
    }

    /**
     * Sets up storage and default state; maxCapacity is in polygons, so 10 gives a MeshData and
     * VertexBuffers for 10 * 3 + 8 = 38 points.
     */
    private void initArrays(int maxCapacity) {
        int pointCapacity;
        // For -1 or 0 the vertex buffers and polygonTexture stay null, so only pure transform or
        // container use works on such an object.
        if (maxCapacity != -1 && maxCapacity != 0) {
            pointCapacity = maxCapacity * 3 + 8;
            mesh = new MeshData(pointCapacity);
            vertices = new VertexBuffers(pointCapacity, mesh);
            polygonTexture = new int[maxCapacity];
        } else {
            mesh = new MeshData(1);
        }

        // The child array is always allocated at Config.maxChildren, whatever the capacity.
        children = new Object3D[Config.maxChildren];
        childCount = 0;

        localMatrix.setIdentity();
        translationMatrix.setIdentity();
        originMatrix.setIdentity();

        pivotX = 0;
        pivotY = 0;
        pivotZ = 0;

        posX = 0;
        posY = 0;
        posZ = 0;

        // Ids come from the shared counter, so two objects built in a row get consecutive ids and
        // names.
        objectId = objectCounter++;
        name = "object" + objectId;

        mesh.polygonCount = 0;
        useAlternateTransform = false;
        dirty = false;
        usesSharedData = true;
        cacheMatrix = false;
        animation = null;

        // Skipped for createEmpty's capacity of 0, so visible keeps Java's default of false there,
        // while -1 and positive capacities become visible.
        if (maxCapacity != 0) {
            clipped = false;
            layer = 0;
            hasLayer = false;
            visible = true;
            smoothing = true;
            normalsEnabled = false;
            collisionInfo = new AttributeSet();
            boundsValid = false;
        }

        // Set last so every path, empty objects included, starts at scale 1.
        scale = 1;
    }

    /**
     * Merges multiple objects together.
     *
     * @param objects the objects to merge. The array entries are nulled after merging.
     * @return the merged object
     */
    public static Object3D merge(Object3D... objects) {
        // All objects must be non-null; the first loop already reads each one's mesh and would
        // throw on a null entry.
        boolean hasNormals = true;
        int nrOfFaces = 0;
        int nrOfPoints = 0;
        for (int i = 0; i < objects.length; i++) {
            nrOfFaces += objects[i].mesh.polygonCount;
            nrOfPoints += objects[i].mesh.pointCount;
        }

        // Capacity is the larger of the total faces and a third of the total points; two objects
        // with 10 faces and 30 points each give max(20, 20) = 20 polygons.
        Object3D merged = new Object3D(Math.max(nrOfFaces, nrOfPoints / 3));

        for (int i = 0; i < objects.length; i++) {
            // The merged object counts as having normals only if every source had them, so a
            // single source without normals makes buildObject compute them for all.
            hasNormals &= objects[i].mesh.normalsCalculated;
            objects[i].copyDataTo(merged);
            // Each entry is nulled as it is copied, so the caller's array holds no sources
            // afterwards.
            objects[i] = null;
        }

        merged.mesh.normalsCalculated = hasNormals;
        return merged;
    }

    /**
     * Creates the render queue with room for one face; buildInternal calls this last, which marks
     * the object as built.
     */
    private void ensureRenderQueue() {
        if (renderQueue == null) {
            renderQueue = new ArrayList<Polygon>(1);
        }
    }

    /**
     * Creates an object without any geometry.
     *
     * @return the empty object
     */
    public static Object3D createEmpty() {
        return new Object3D(0);
    }

    /**
     * Multiplies the matrix by each child's pivot-centered local transform in array order and goes
     * depth-first into grandchildren right after each child. It works on the same matrix instance
     * and returns it.
     */
    private final Matrix4 applyChildTransforms(Matrix4 matrix) {
        // Single reused scratch matrix (slot 2) for the per-child local delta.
        Matrix4 local = getScratchMatrix(2);
        for (int i = 0; i < childCount; i++) {
            Object3D current = children[i];

            // Slot 2 is reset at the top of each iteration, so the recursive call below can reuse
            // the same scratch matrix safely.
            local.setIdentity();
            float[] origin = current.originMatrix.mat[3];
            float[] translation = current.translationMatrix.mat[3];
            float originX = origin[0];
            float originY = origin[1];
            float originZ = origin[2];

            float[] localRow = local.mat[3];
            // First step: move the child's pivot plus origin to zero so its rotation turns around
            // that point.
            localRow[0] = -current.pivotX - originX;
            localRow[1] = -current.pivotY - originY;
            localRow[2] = -current.pivotZ - originZ;

            matrix.matMul(local);
            matrix.matMul(current.localMatrix);

            // Second step: move back by pivot + origin and add the child's translation; pivot
            // (1,0,0), translation (4,0,0) and origin zero give -1 before and +5 after.
            localRow[0] = current.pivotX + translation[0] + originX;
            localRow[1] = current.pivotY + translation[1] + originY;
            localRow[2] = current.pivotZ + translation[2] + originZ;

            matrix.matMul(local);

            if (current.childCount != 0) {
                matrix = current.applyChildTransforms(matrix);
            }
        }

        return matrix;
    }

    /**
     * Variant for the alternate transform. It combines the children, then strips the combined
     * translation, rotates by the combined and the original rotation parts, moves back and divides
     * out the accumulated scale. Slots 3 to 5 do not clash with slot 2 used inside
     * applyChildTransforms.
     */
    private final Matrix4 applyPositionTransform(Matrix4 matrix) {
        // Scratch matrices taken from the pool so nothing is allocated per call.
        Matrix4 originalTransform = getScratchMatrix(3);
        // Keeps the caller's matrix before the children change it; only its rotation part is used
        // below.
        originalTransform.setTo(matrix);

        Matrix4 step = getScratchMatrix(4);
        matrix = applyChildTransforms(matrix);

        Matrix4 snapshot = getScratchMatrix(5);
        snapshot.setTo(matrix);

        // Product of this object's scale and every descendant's scale.
        float totalScale = accumulateScale(getScale());

        step.setIdentity();
        float originX = matrix.mat[3][0];
        float originY = matrix.mat[3][1];
        float originZ = matrix.mat[3][2];
        step.mat[3][0] = -originX;
        step.mat[3][1] = -originY;
        step.mat[3][2] = -originZ;

        // Moves the combined origin to zero, so the rotations below do not move it.
        matrix.matMul(step);
        // The step matrix now holds only the rotation part of the combined matrix, with its
        // translation row reset to (0,0,0,1).
        snapshot.copyRotationTo(step);
        step.mat[3][0] = 0.0F;
        step.mat[3][1] = 0.0F;
        step.mat[3][2] = 0.0F;
        step.mat[3][3] = 1.0F;
        matrix.matMul(step);

        // Reduces the saved original to its rotation part in the same way before multiplying it
        // in.
        originalTransform.mat[3][0] = 0.0F;
        originalTransform.mat[3][1] = 0.0F;
        originalTransform.mat[3][2] = 0.0F;
        originalTransform.mat[3][3] = 1.0F;
        matrix.matMul(originalTransform);

        // Restores the combined translation removed earlier.
        step.setIdentity();
        step.mat[3][0] = originX;
        step.mat[3][1] = originY;
        step.mat[3][2] = originZ;
        matrix.matMul(step);

        // The divisor includes the object's own scale twice, once in totalScale and once here; own
        // scale 2 with a child of scale 3 gives 1 / (6 * 2) = 1/12.
        matrix.scalarMul(1.0F / (totalScale * getScale()));
        return matrix;
    }

    /**
     * Multiplies the seed by the scale of every descendant, depth-first; seed 2 with children of
     * scale 3 and 0.5 gives 3.
     */
    private final float accumulateScale(float seed) {
        float scale = seed;

        for (int i = 0; i < childCount; i++) {
            Object3D child = children[i];
            scale *= child.getScale();

            if (child.childCount != 0) {
                scale = child.accumulateScale(scale);
            }
        }

        return scale;
    }

    /**
     * Appends this object's geometry after the destination's current counts. Coordinate indices
     * move up by dest.vertexCount and polygon point indices by dest.pointCount. With a destination
     * holding 4 vertices, 6 points and 2 polygons, source polygon {0,1,2} becomes polygon 2 =
     * {6,7,8} with coordinates 4..6. The destination must already have room.
     */
    private final void copyDataTo(Object3D dest) {
        int pIndex = dest.mesh.pointCount;
        int vIndex = dest.mesh.vertexCount;
        int fIndex = dest.mesh.polygonCount;

        // Extra-layer uv values are copied for all point slots of every layer, whatever the layer
        // count.
        if (vertices != null && vertices.layerU != null) {
            dest.multiTexture = true;
            dest.polygonTextureLayerCount = Math.max(dest.polygonTextureLayerCount, polygonTextureLayerCount);
            dest.vertices.createLayers();

            for (int j = 0; j < Config.maxTextureLayers - 1; j++) {
                float[] tu = dest.vertices.layerU[j];
                float[] tv = dest.vertices.layerV[j];
                float[] ou = vertices.layerU[j];
                float[] ov = vertices.layerV[j];

                for (int i = 0; i < mesh.pointCount; i++) {
                    tu[i + pIndex] = ou[i];
                    tv[i + pIndex] = ov[i];
                }
            }
        }

        if (textureIdsPerLayer != null) {
            for (int j = 0; j < Config.maxTextureLayers - 1; j++) {

                if (dest.textureIdsPerLayer == null) {
                    // The first source with layers creates the destination's layer arrays, sized
                    // by its polygonTexture length.
                    dest.textureIdsPerLayer = new int[Config.maxTextureLayers - 1][dest.polygonTexture.length];
                    dest.textureFlagsPerLayer = new int[Config.maxTextureLayers - 1][dest.polygonTexture.length];
                    // Polygons without extra layers, earlier ones included, keep -1: no texture.
                    for (int i = 0; i < dest.polygonTexture.length; i++) {
                        for (int k = 0; k < Config.maxTextureLayers - 1; k++) {
                            dest.textureIdsPerLayer[k][i] = -1;
                        }
                    }
                }

                // Layer ids and flags land at the destination's current polygon offset, beside the
                // base textures copied further down.
                System.arraycopy(textureIdsPerLayer[j], 0, dest.textureIdsPerLayer[j], fIndex, mesh.polygonCount);
                System.arraycopy(textureFlagsPerLayer[j], 0, dest.textureFlagsPerLayer[j], fIndex, mesh.polygonCount);
            }
        }

        if (vertices != null) {
            // Skipped when the source has no vertex buffers (capacity 0 or -1).
            float[] u = dest.vertices.u;
            float[] v = dest.vertices.v;
            int[] coordIndices = dest.mesh.coordIndices;
            float[] sU = vertices.u;
            float[] sV = vertices.v;
            int[] sCoordIndices = mesh.coordIndices;
            for (int i = 0; i < mesh.pointCount; i++) {
                u[i + pIndex] = sU[i];
                v[i + pIndex] = sV[i];
                coordIndices[i + pIndex] = sCoordIndices[i] + vIndex;
            }
        }

        if (mesh != null) {
            int[][] dPolys = dest.mesh.polygonPoints;
            int[][] sPolys = mesh.polygonPoints;

            // Point indices within each polygon are shifted by the destination's point count so
            // they refer to the appended points.
            for (int i = 0; i < mesh.polygonCount; i++) {
                int[] dPoly = dPolys[i + fIndex];
                int[] sPoly = sPolys[i];
                dPoly[0] = sPoly[0] + pIndex;
                dPoly[1] = sPoly[1] + pIndex;
                dPoly[2] = sPoly[2] + pIndex;
            }

            // Vertices added for the bounding box are not copied.
            int nrOfVertices = mesh.boundsStart;
            // A boundsStart of 0 means no bounding-box corners were added, so every vertex is
            // copied.
            if (nrOfVertices == 0) {
                nrOfVertices = mesh.vertexCount;
            }

            float[] dX = dest.mesh.xCoords;
            float[] dY = dest.mesh.yCoords;
            float[] dZ = dest.mesh.zCoords;
            float[] dNX = dest.mesh.xNormals;
            float[] dNY = dest.mesh.yNormals;
            float[] dNZ = dest.mesh.zNormals;
            float[] sX = mesh.xCoords;
            float[] sY = mesh.yCoords;
            float[] sZ = mesh.zCoords;
            float[] sNX = mesh.xNormals;
            float[] sNY = mesh.yNormals;
            float[] sNZ = mesh.zNormals;

            // Normals are copied together with positions even when the source never calculated
            // them; merge records that in normalsCalculated.
            for (int i = 0; i < nrOfVertices; i++) {
                dX[i + vIndex] = sX[i];
                dY[i + vIndex] = sY[i];
                dZ[i + vIndex] = sZ[i];
                dNX[i + vIndex] = sNX[i];
                dNY[i + vIndex] = sNY[i];
                dNZ[i + vIndex] = sNZ[i];
            }

            // Base texture ids are copied only when the source has them; otherwise the destination
            // keeps whatever those slots held.
            if (polygonTexture != null) {
                System.arraycopy(polygonTexture, 0, dest.polygonTexture, fIndex, mesh.polygonCount);
            }

            // The counts grow only after all copies are done, so the next source is appended
            // directly after this one.
            dest.mesh.polygonCount += mesh.polygonCount;
            dest.mesh.vertexCount += nrOfVertices;
            dest.mesh.pointCount += mesh.pointCount;
        }
    }

    /**
     * World-space position of the object's center, using the full object transform; updateLighting
     * measures light distances from it.
     */
    private void calcPosition(Vector3 out) {
        transformPoint(posX, posY, posZ, out, null, positionMatrix);
    }

    /**
     * Returns the name of the object.
     *
     * @return the name
     * @see #setName(String)
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the material of the object.
     *
     * @return the material
     */
    public Material getEffect() {
        return material;
    }

    /**
     * Returns the RenderData instance of this object, creating it on first access.
     *
     * @return the RenderData instance for this object
     */
    public RenderData getRenderInfo() {
        if (renderInfo == null) {
            renderInfo = new RenderData(this);
        }
        return renderInfo;
    }

    /**
     * Transforms a point with the object's transformation matrix.
     *
     * @param x the x coordinate
     * @param y the y coordinate
     * @param z the z coordinate
     * @param out receives the result, may be null
     * @param outArray receives the result, may be null
     * @param matrix the matrix used to calculate the transformation into
     */
    final void transformPoint(float x, float y, float z, Vector3 out, float[] outArray, Matrix4 matrix) {
        // getTransformMatrix writes into matrix, so the caller's matrix is overwritten;
        // calcPosition passes the static positionMatrix.
        float[][] m = getTransformMatrix(matrix).mat;
        float m00 = m[0][0];
        float m10 = m[1][0];
        float m11 = m[1][1];
        float m21 = m[2][1];
        float m20 = m[2][0];
        float m01 = m[0][1];
        float m22 = m[2][2];
        float m12 = m[1][2];
        float m02 = m[0][2];
        float m30 = m[3][0];
        float m31 = m[3][1];
        float m32 = m[3][2];
        // Row-vector convention: the point (x, y, z, 1) times the matrix, with the translation in
        // row 3.
        float tx = m00 * x + m10 * y + z * m20 + m30;
        float ty = x * m01 + m11 * y + z * m21 + m31;
        float tz = x * m02 + y * m12 + z * m22 + m32;
        // Either output, both or neither may be given; each non-null one receives the same result.
        if (out != null) {
            out.x = tx;
            out.y = ty;
            out.z = tz;
        }
        if (outArray != null) {
            outArray[0] = tx;
            outArray[1] = ty;
            outArray[2] = tz;
        }
    }

    /**
     * Returns the scale factor for the object. By default, it's 1.
     *
     * @return scale factor
     */
    public float getScale() {
        return scale;
    }

    /**
     * Returns the object's own skeleton or, if it has none, the one of its world.
     */
    Skeleton getActiveSkeleton() {
        Skeleton own = this.skeleton;
        if (own == null) {
            if (world != null) {
                Skeleton shared = world.globalSkeleton;
                if (shared != null) {
                    return shared;
                }
            }
        }
        return own;
    }

    /**
     * Returns the currently set user data for this object.
     *
     * @return the user data
     * @see #setUserData(Object)
     */
    public Object getUserData() {
        return userData;
    }

    /**
     * Checks if the object is visible.
     *
     * @return true if the object is visible
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Calculates the current transformation matrix for this Object3D, starting from an identity matrix.
     *
     * @param out the matrix instance that is used to store the result. If null, a new instance of Matrix4 will be created to carry the data.
     * @return the transformation matrix
     */
    public Matrix4 getTransformMatrix(Matrix4 out) {
        // The caller's matrix is always written; passing null allocates one.
        if (out == null) {
            out = new Matrix4();
        }
        Matrix4 result;
        // With caching on and a cached matrix present, all composition is skipped and the cached
        // matrix is copied into out below.
        if (!cacheMatrix || (result = cachedTransform) == null) {
            out.setIdentity();

            // Pooled scratch instead of "new Matrix4()" per call.
            Matrix4 translation = getScratchMatrix(0);

            translation.setIdentity();
            // Right after setIdentity, out becomes a pure translation by the negative pivot.
            float[] row = out.mat[3];
            float[] transl = translationMatrix.mat[3];
            float[] origin = originMatrix.mat[3];

            row[0] = -pivotX;
            row[1] = -pivotY;
            row[2] = -pivotZ;
            // Return shift: pivot + translation + origin. Pivot (1,0,0), identity rotation,
            // translation (5,0,0) and zero origin give a net translation of (5,0,0).
            row = translation.mat[3];
            row[0] = pivotX + transl[0] + origin[0];
            row[1] = pivotY + transl[1] + origin[1];
            row[2] = pivotZ + transl[2] + origin[2];

            Matrix4 scratch;
            // The scale field is applied only in the alternate path; in the normal path
            // localMatrix is used as it is.
            if (!useAlternateTransform) {
                scratch = localMatrix;
            } else {
                // Slot 1 receives the camera rotation multiplied by scale.
                scratch = getScratchMatrix(1);
                cameraMatrix.copyRotationTo(scratch);
                scratch.scalarMul(scale);
            }

            out.matMul(scratch);
            out.matMul(translation);

            // Children are combined into out in place; both helpers return the same instance they
            // were given.
            if (childCount != 0) {
                if (useAlternateTransform) {
                    result = applyPositionTransform(out);
                } else {
                    result = applyChildTransforms(out);
                }
            } else {
                result = out;
            }

            // The first computed result is stored for later calls; pendingTransform, if present,
            // receives a copy instead of a new clone being made.
            if (cacheMatrix) {
                Matrix4 pending = pendingTransform;
                if (pending != null) {
                    // Reuse the pending matrix instead of allocating a fresh copy.
                    cachedTransform = pending;
                    pendingTransform = null;
                    pending.setTo(result);
                } else {
                    cachedTransform = result.cloneMatrix();
                }
            }

            // When computed, the result is out itself and is returned directly; the copy below
            // runs only on a cache hit.
            if (out == result) {
                return out;
            }
        }

        // A cache hit copies the stored matrix into out, so the cached instance is never handed to
        // callers.
        out.setTo(result);
        return out;
    }

    /**
     * Returns whether the vertex buffers hold additional texture data.
     *
     * @return true if they do, otherwise false
     */
    public boolean hasTexture() {
        return vertices.layerU != null;
    }

    boolean hasFaces() {
        return (renderQueue != null && renderQueue.size() > 0);
    }

    boolean hasAlphaTexture() {
        // Checks only the first polygon's layer ids and caches the answer in texCacheIndex until
        // applyTexture resets it.
        int index = texCacheIndex;
        if (index > 0) {
            return true;
        }

        // Not yet checked: scans the extra layers in order, and the first texture with alpha sets
        // texCacheIndex to its layer number.
        if (index < 0) {
            if (textureIdsPerLayer == null) {
                texCacheIndex = 0;
                return false;
            }

            TextureManager tm = TextureManager.getInstance();
            // Layer i is stored at row i - 1; with three layers, a -1 id on layer 1 and an alpha
            // texture on layer 2 leave texCacheIndex at 2.
            for (int i = 1; i < polygonTextureLayerCount; i++) {
                int id = textureIdsPerLayer[i - 1][0];
                if (id != -1) {
                    Texture tex = tm.getTextureById(id);
                    if (tex != null && tex.alpha) {
                        texCacheIndex = i;
                        return true;
                    }
                }
            }

            texCacheIndex = 0;
            return false;
        }

        return false;
    }

    void updateTextureSet() {
        // Always clears the pending mark, whether or not the texture check below runs.
        pendingBuild = false;
        sortedFlag = true;
        // Only static builds with face updates enabled compact their vertex buffers and prepare
        // the mesh.
        if (!forceRebuild && updateEnabled) {
            vertices.compact();
            mesh.prepareForRender(world, this);
        }

        // Checks whether every queued face uses the same base texture and the same id on each
        // extra layer; if so, the arrays shrink to one entry.
        if (renderQueue != null && Config.optimizeTextureSets) {
            singleTextureSet = true;
            // One slot for the base texture and one per extra layer, all starting at -111 to mean
            // nothing seen yet.
            int[] previousTextures = new int[(textureIdsPerLayer != null ? textureIdsPerLayer.length : 0) + 1];
            for (int i = 0; i < previousTextures.length; i++) {
                previousTextures[i] = -111;
            }

            // Faces are compared in queue order against the ids of the face before.
            for (Polygon poly : renderQueue) {
                int id = poly.polygonId;
                int tex = polygonTexture[id];
                // A different base texture ends the scan with singleTextureSet false.
                if (tex != previousTextures[0] && previousTextures[0] != -111) {
                    singleTextureSet = false;
                    break;
                }
                previousTextures[0] = tex;

                // A layer mismatch leaves only this inner loop; scanning goes on, but the flag
                // stays false.
                if (textureIdsPerLayer != null) {
                    for (int i = 0; i < textureIdsPerLayer.length; i++) {
                        if (previousTextures[i + 1] != textureIdsPerLayer[i][id] && previousTextures[i + 1] != -111) {
                            singleTextureSet = false;
                            break;
                        }
                        previousTextures[i + 1] = textureIdsPerLayer[i][id];
                    }
                }
            }

            // With multiple sets the arrays keep one entry per polygon.
            if (!singleTextureSet) {
                Logger.info("Object '" + getName() + "' uses multiple texture sets!");
                return;
            }

            Logger.info("Object '" + getName() + "' uses one texture set!");
            // Shrinks the base array to one id; isOutOfFrustum and applyTexture check the array
            // length and use index 0 in that case.
            polygonTexture = new int[1];
            polygonTexture[0] = previousTextures[0];

            if (textureIdsPerLayer != null) {
                textureIdsPerLayer = new int[textureIdsPerLayer.length][1];
                for (int i = 0; i < textureIdsPerLayer.length; i++) {
                    textureIdsPerLayer[i][0] = previousTextures[i + 1];
                }
            }
        }
    }

    /**
     * Matches the eight rows of lightData; selection never uses more lights than this.
     */
    private int maxLights = 8;

    final void updateLighting() {

        VertexCache cache;
        // Non-shared objects read defaultCache, which skips the selection loop below.
        if (!usesSharedData) {
            cache = defaultCache;
        } else {
            cache = world.lights;
        }
        int lightCount = cache.lightCount;

        RenderList renderList = world.renderList;

        // Created once per object and refilled on every call.
        if (lightData == null) {
            lightData = new float[8][7];
        }

        // Every row is first marked unused; only the rows filled below lose the marker.
        lightData[0][0] = -9999.0F;
        lightData[1][0] = -9999.0F;
        lightData[2][0] = -9999.0F;
        lightData[3][0] = -9999.0F;
        lightData[4][0] = -9999.0F;
        lightData[5][0] = -9999.0F;
        lightData[6][0] = -9999.0F;
        lightData[7][0] = -9999.0F;

        float[] lx = cache.lightX;
        float[] ly = cache.lightY;
        float[] lz = cache.lightZ;

        // Picks lights from the shared cache by squared distance to the object's world-space
        // center.
        if (usesSharedData && lightCount > 0) {
            sortBuffer.clear();

            // Grown so every light index has its own reusable entry.
            if (distanceBuffer.length < lightCount) {
                distanceBuffer = new float[lightCount][2];
            }

            // Global range from Config.lightDistance, compared squared to avoid square roots.
            float maxDist = Config.lightDistance;
            float dist2 = maxDist * maxDist;

            Vector3 position = null;
            int fixedDistances = 0;

            // The center is computed lazily, only once the first enabled light is found.
            for (int l = 0; l < lightCount; l++) {
                if (cache.enabled[l]) {
                    if (position == null) {
                        calcPosition(tempPoint);
                        position = tempPoint;
                    }

                    // A fixed distance of -1 means measure from the light's position; any other
                    // value replaces the measured distance and switches to sorted insertion.
                    float fixedDistance = cache.fixedDistance[l];
                    float ldist;
                    if (fixedDistance == -1.0F) {
                        float diff0 = position.x - lx[l];
                        float diff1 = position.y - ly[l];
                        float diff2 = position.z - lz[l];
                        ldist = diff0 * diff0 + diff1 * diff1 + diff2 * diff2;
                    } else {
                        fixedDistances++;
                        ldist = fixedDistance * fixedDistance;
                    }

                    float range = cache.discardDistance[l];
                    // A light passes if it lies within its own discard range, or if that range is
                    // negative and the global range is negative or not exceeded. Range 10 at
                    // distance 8 passes (64 <= 100). Range -1 with a global 50 at distance 60
                    // fails (3600 > 2500).
                    if (ldist <= range * range || range < 0.0F && (Config.lightDistance < 0.0F || dist2 > ldist)) {

                        float[] entry = distanceBuffer[l];
                        // Set when the entry is already placed or the list is full.
                        boolean handled;
                        // With at most maxLights lights and no fixed distance so far, every passing
                        // light fits, so lights are appended unsorted; otherwise they are inserted
                        // by distance.
                        if (lightCount > maxLights || fixedDistances > 0) {

                            // With more than maxLights entries already in the list, only the first
                            // maxLights are searched, and a light that belongs nowhere among them
                            // is dropped rather than appended.
                            int size = sortBuffer.size();
                            if (size > maxLights) {
                                size = maxLights;
                                handled = true;
                            } else {
                                handled = false;
                            }

                            int start;
                            // With more than four entries, the scan starts at the middle when the
                            // light is farther than the middle entry. For six entries it starts at
                            // index 3 when ldist exceeds entry 3, otherwise at 0.
                            if (size > 4) {
                                start = size / 2;
                                if (!(ldist > sortBuffer.get(start)[0])) {
                                    start = 0;
                                }
                            } else {
                                start = 0;
                            }

                            // Inserts before the first entry that is farther away, keeping the
                            // searched part in ascending distance.
                            for (int i = start; i < size; i++) {
                                if (ldist < sortBuffer.get(i)[0]) {
                                    entry[0] = ldist;
                                    entry[1] = l;
                                    sortBuffer.add(i, entry);
                                    handled = true;
                                    break;
                                }
                            }
                        } else {
                            handled = false;
                        }

                        // Lights not yet placed or dropped go to the end of the list.
                        if (!handled) {
                            entry[0] = ldist;
                            entry[1] = l;
                            sortBuffer.add(entry);
                        }
                    }
                }
            }

            // The first up to eight entries fill lightData rows 0 onward; fewer passing lights
            // leave the remaining rows marked unused.
            int numberOfLightsToUse = maxLights;
            if (numberOfLightsToUse > sortBuffer.size()) {
                numberOfLightsToUse = sortBuffer.size();
            }
            for (int i = 0; i < numberOfLightsToUse; i++) {
                int lightId = (int) sortBuffer.get(i)[1];

                float attenuation = cache.getAttenuation(lightId);

                // Negative attenuations other than -1 are replaced by the configured fixed value
                // when that option is on; -1 passes through unchanged.
                if (attenuation != -1.0F && attenuation < 0.0F && Config.useFixedAttenuation) {
                    attenuation = Config.fixedAttenuation;
                }

                float[] row = lightData[i];
                row[0] = attenuation;
                row[1] = cache.transformedX[lightId];
                // The y and z of the transformed light position are stored negated.
                row[2] = -cache.transformedY[lightId];
                row[3] = -cache.transformedZ[lightId];

                // Colour channels scale from 0..255 to 0..1; 255 gives 1.0 and 51 gives 0.2.
                row[4] = cache.red[lightId] / 255.0F;
                row[5] = cache.green[lightId] / 255.0F;
                row[6] = cache.blue[lightId] / 255.0F;
            }
        }

        // Only dynamic builds check listeners; the first changed one is reset and marks a refresh,
        // and later ones keep their flags until the next call.
        List<Listener> listeners = mesh.listeners;
        if (listeners != null && forceRebuild) {
            for (int i = 0; i < listeners.size(); i++) {
                Listener l = listeners.get(i);
                if (l.changed) {
                    l.changed = false;
                    needsRefresh = true;
                    break;
                }
            }
        }

        // Updates this object's entry in the render list and marks the parent, so the block below
        // also updates the parent.
        if (forceRebuild && needsRefresh) {
            renderList.update(this);
            if (parent != null) {
                parent.needsRefresh = true;
            }
        }

        // A parent marked by this or a sibling object is updated as well.
        if (forceRebuild && parent != null && parent.needsRefresh) {
            renderList.update(parent);
        }
    }

    /**
     * Sets the animation object to be used for this object.
     *
     * @param anim the animation, null removes it
     */
    public void setAnimation(Animation anim) {
        if (anim == null) {
            animation = null;
            return;
        }

        // Built statically means the render queue exists and forceRebuild is false; the warning is
        // logged, but the animation is still attached.
        if (built && !forceRebuild) {
            Logger.log(
                    "You are adding an Animation to an Object3D that has already been build in static mode. Consider to use { calcNormals(); calcBoundingBox(); } instead of build() and call build() only after the animation has been set.",
                    1);
        }

        String errorMsg = null;

        // An empty animation or a vertex count that differs from the mesh is only logged, and any
        // animation set before stays in place.
        if (anim.frameCount == 0) {
            errorMsg = "This Animation is empty!";
        } else if (anim.keyFrames[0] != null && anim.keyFrames[0].vertexCount != mesh.vertexCount) {
            errorMsg = "The sizes of the Animation's Meshes (" + anim.keyFrames[0].vertexCount + ") and the object's Mesh (" + mesh.vertexCount
                    + ") don't match!";
        }

        // Only a valid animation is stored and attached.
        if (errorMsg != null) {
            Logger.log(errorMsg, 0);
        } else {
            animation = anim;
            anim.attachTo(this);
        }
    }

    /**
     * Sets the bounding box of the object in object space. The eight corners are added as extra vertices, replacing the ones of an earlier call.
     *
     * @param minX lower boundary on x axis
     * @param maxX upper boundary on x axis
     * @param minY lower boundary on y axis
     * @param maxY upper boundary on y axis
     * @param minZ lower boundary on z axis
     * @param maxZ upper boundary on z axis
     */
    public void updateBounds(float minX, float maxX, float minY, float maxY, float minZ, float maxZ) {
        // A box set earlier is dropped by rewinding vertexCount to where its corners began; a
        // boundsStart of 0 means no box.
        if (mesh.boundsStart != 0) {
            mesh.vertexCount = mesh.boundsStart;
            mesh.boundsStart = 0;
            mesh.boundsEnd = 0;
        }
        // Without vertex buffers no corners are added and boundsValid keeps its value.
        if (vertices != null) {
            mesh.boundsStart =
                    vertices.addVertex(minX, minY, minZ);
            vertices.addVertex(minX, minY, maxZ);
            vertices.addVertex(maxX, minY, minZ);
            vertices.addVertex(maxX, minY, maxZ);
            vertices.addVertex(maxX, maxY, minZ);
            vertices.addVertex(maxX, maxY, maxZ);
            vertices.addVertex(minX, maxY, minZ);
            mesh.boundsEnd =
                    vertices.addVertex(minX, maxY, maxZ);
            // The eight corners lie between boundsStart and boundsEnd; isOutOfFrustum tests that
            // inclusive range.
            boundsValid = true;
        }
    }

    /**
     * Sets the name of the object. Names already used in the object's world are rejected.
     *
     * @param newName the new name
     */
    public void setName(String newName) {
        // Names are checked only against the object's world; an object with no world accepts any
        // name.
        if (world != null && world.getObjectByName(newName) != null) {
            Logger.log("Object with name '" + newName + "' already exists!", 0);
        } else {
            this.name = newName;
        }
    }

    /**
     * Sets the rotation matrix of the object.
     *
     * @param matrix rotation matrix
     */
    public void setLocalMatrix(Matrix4 matrix) {
        // Stores the reference, not a copy.
        this.localMatrix = matrix;
    }

    /**
     * Sets the pivot point that rotations are applied around.
     *
     * @param newPivot the new pivot
     */
    public void setRotationPivot(Vector3 newPivot) {
        // Components are copied, so later changes to newPivot do not affect the object.
        this.pivotX = newPivot.x;
        this.pivotY = newPivot.y;
        this.pivotZ = newPivot.z;
    }

    /**
     * Sets whether the objects normals are enabled.
     */
    public void setNormalsEnabled(boolean enable) {
        normalsEnabled = enable;
    }

    final void addFace(Polygon face) {
        // The render queue exists only after buildInternal, so faces can be added only to a built
        // object.
        renderQueue.add(face);
    }

    /**
     * Applies the textures of the given coordinates to all polygons of the object.
     *
     * @param coords the texture ids and flags per layer
     */
    public void applyTexture(TextureCoords coords) {

        // Forces hasAlphaTexture to check again, since layer textures may change below.
        texCacheIndex = -1;
        // Objects made with capacity 0 or -1 have no texture array and are left untouched.
        if (polygonTexture == null) {
            return;
        }

        int numberOfLayers = coords.layerCount;
        // Layer arrays are allocated only on the first multi-layer call, with ids -1. Flags are
        // never collapsed, so they get an entry per polygon even after updateTextureSet.
        if (numberOfLayers > 1) {
            // Layer arrays are created on the first multi-layer call, with every id -1 and flags
            // sized for all mesh polygons.
            if (textureIdsPerLayer == null) {
                int layers = Config.maxTextureLayers - 1;
                textureIdsPerLayer = new int[layers][polygonTexture.length];
                textureFlagsPerLayer = new int[layers][Math.max(polygonTexture.length, mesh.polygonCount)];

                for (int i = 0; i < polygonTexture.length; i++) {
                    for (int j = 0; j < layers; j++) {
                        textureIdsPerLayer[j][i] = -1;
                    }
                }
            }

            // Layer uv buffers are requested on every multi-layer call.
            vertices.createLayers();
            multiTexture = true;
        } else {
            multiTexture = false;
        }
        // For calculations that simply ignore the additional texture layers
        int baseTexture = coords.textureIds[0];
        // Fills every entry of polygonTexture, which is a single entry after updateTextureSet has
        // merged the sets.
        if (baseTexture != -1) {
            for (int i = 0; i < polygonTexture.length; i++) {
                polygonTexture[i] = baseTexture;
            }
        } else {
            // With an undefined base texture the base ids are left as they were, but the extra
            // layers below are still applied.
            Logger.log("Tried to set an undefined texture!", 0);
        }

        // Each extra layer gets the same id and flag on every polygon, and its uv values copied
        // from the base layer.
        for (int l = 1; l < coords.layerCount; l++) {

            int textureId = coords.textureIds[l];
            int flag = coords.flags[l];

            int[] flags = textureFlagsPerLayer[l - 1];
            int[] ids = textureIdsPerLayer[l - 1];
            // Ids collapsed by updateTextureSet are shorter than the flags.
            if (flags.length != ids.length) {
                for (int i = 0; i < mesh.polygonCount; i++) {
                    flags[i] = flag;
                }
                for (int i = 0; i < polygonTexture.length; i++) {
                    ids[i] = textureId;
                }
            } else {
                for (int i = 0; i < mesh.polygonCount; i++) {

                    flags[i] = flag;
                    ids[i] = textureId;
                }
            }

            // Every uv slot is copied, not just the used points, so each layer starts identical to
            // the base uv set.
            float[] layerU = vertices.layerU[l - 1];
            float[] layerV = vertices.layerV[l - 1];
            for (int i = 0; i < vertices.u.length; i++) {
                layerU[i] = vertices.u[i];
                layerV[i] = vertices.v[i];
            }
        }

        // Set even when lower than before, so a one-layer call drops the extra layers from the
        // count.
        polygonTextureLayerCount = coords.layerCount;
    }

    /**
     * Adds a polygon from three existing coordinate indices, with no vertex lookup or merging and
     * texture 0. It returns the index of the last polygon, which is the previous one or -1 if the
     * object is too full.
     */
    final int addPolygon(int i1, float u1, float v1, int i2, float u2, float v2, int i3, float u3, float v3) {
        int pIndex = mesh.pointCount;

        // Keeps at least one point slot free: with maxPoints 38, triangles are accepted while
        // pointCount is 34 or less.
        if (pIndex + 3 < mesh.maxPoints) {
            int polyIndex = mesh.polygonCount;
            int[] coordIndices = mesh.coordIndices;

            coordIndices[pIndex] = i1;
            vertices.u[pIndex] = u1;
            vertices.v[pIndex] = v1;

            // pointCount is advanced after each corner is written.
            int p2 = pIndex + 1;
            mesh.pointCount = p2;
            mesh.polygonPoints[polyIndex][0] = pIndex;

            coordIndices[p2] = i2;
            vertices.u[p2] = u2;
            vertices.v[p2] = v2;

            int p3 = p2 + 1;
            mesh.pointCount = p3;
            mesh.polygonPoints[polyIndex][1] = p2;

            coordIndices[p3] = i3;
            vertices.u[p3] = u3;
            vertices.v[p3] = v3;

            mesh.pointCount = p3 + 1;

            // Extends the tracked range of coordinate indices to cover this polygon's three
            // corners.
            if (i3 < minIndex) {
                minIndex = i3;
            }
            if (i2 < minIndex) {
                minIndex = i2;
            }
            if (i1 < minIndex) {
                minIndex = i1;
            }

            if (i3 > maxIndex) {
                maxIndex = i3;
            }
            if (i2 > maxIndex) {
                maxIndex = i2;
            }
            if (i1 > maxIndex) {
                maxIndex = i1;
            }

            mesh.polygonPoints[polyIndex][2] = p3;
            // Polygons added this way always use texture 0.
            polygonTexture[polyIndex] = 0;

            mesh.polygonCount = polyIndex + 1;
        } else {
            // Overflow only logs; nothing is written and the counts stay the same.
            Logger.log("Polygon index out of range - object is too large!", 0);
        }

        return mesh.polygonCount - 1;
    }

    /**
     * Sets the model matrix of the object.
     *
     * @param matrix the matrix
     */
    public void setModelMatrix(Matrix4 matrix) {
        this.modelMatrix = matrix;
    }

    /**
     * Adds a triangle from coordinates, uv and a texture id. Equal coordinates share a vertex unless {@link #disableVertexMerge()} was called; a degenerate
     * triangle is dropped.
     *
     * @return the index of the last polygon
     */
    public final int addTriangle(float x1, float y1, float z1, float u1, float v1, float x2, float y2, float z2,
            float u2, float v2, float x3, float y3, float z3, float u3, float v3, int generalTexture) {
        // Plain entry point: flag 0, no layer data, no caller-supplied vertex indices.
        return addTriangleWithTexture(x1, y1, z1, u1, v1, x2, y2, z2, u2,
                v2, x3, y3, z3, u3, v3, generalTexture, 0, false);
    }

    /**
     * Sets the translation matrix of the object.
     *
     * @param matrix the matrix
     */
    public void setTranslationMatrix(Matrix4 matrix) {
        // Stores the reference; only its row 3 is read when transforms are composed.
        this.translationMatrix = matrix;
    }

    final int addTriangleWithTexture(float x1, float y1, float z1, float u1, float v1, float x2, float y2, float z2,
            float u2, float v2, float x3, float y3, float z3, float u3, float v3, int generalTexture, int flag,
            boolean useSamePolygon) {
        return addTriangleIndexed(x1, y1, z1, u1, v1, x2, y2, z2, u2, v2,
                x3, y3, z3, u3, v3, generalTexture, flag, useSamePolygon, null);
    }

    /**
     * Sets the layer of this object. A negative layer clears the layer flag.
     *
     * @param newLayer the new layer of the object
     */
    public void setLayer(int newLayer) {
        this.layer = newLayer;
        // A negative layer lets isOutOfFrustum sort faces by texture when Config.sortByTexture is
        // on.
        hasLayer = newLayer >= 0;
    }

    final int addTriangleIndexed(float x1, float y1, float z1, float u1, float v1, float x2, float y2, float z2,
            float u2, float v2, float x3, float y3, float z3, float u3, float v3, int generalTexture, int flag,
            boolean useSamePolygon, int[] commonVertices) {
        return addTriangleFull(x1, y1, z1, u1, v1, x2, y2, z2, u2, v2,
                x3, y3, z3, u3, v3, generalTexture, flag, useSamePolygon, commonVertices, null);
    }

    /**
     * Sets the user data for this object. Any object can be stored as user data.
     *
     * @param data The user data
     */
    public void setUserData(Object data) {
        userData = data;
    }

    final int addTriangleFull(float x1, float y1, float z1, float u1, float v1, float x2, float y2, float z2,
            float u2, float v2, float x3, float y3, float z3, float u3, float v3, int generalTexture, int flag,
            boolean useSamePolygon, int[] commonVertices, TextureCoords texArr) {

        try {
            if (texArr != null) {
                // The first multi-layer triangle creates the layer arrays, with -1 ids, and the
                // layer uv buffers.
                if (textureIdsPerLayer == null && texArr.layerCount > 1) {
                    textureIdsPerLayer = new int[Config.maxTextureLayers - 1][polygonTexture.length];
                    textureFlagsPerLayer = new int[Config.maxTextureLayers - 1][polygonTexture.length];

                    for (int i = 0; i < polygonTexture.length; i++) {
                        for (int j = 0; j < Config.maxTextureLayers - 1; j++) {
                            textureIdsPerLayer[j][i] = -1;
                        }
                    }

                    vertices.createLayers();

                    multiTexture = true;
                }
                // Base uv and texture from the layer data replace the separately passed values.
                u1 = texArr.u1[0];
                v1 = texArr.v1[0];
                u2 = texArr.u2[0];
                v2 = texArr.v2[0];
                u3 = texArr.u3[0];
                v3 = texArr.v3[0];

                generalTexture = texArr.textureIds[0];

                if (polygonTextureLayerCount < texArr.layerCount) {
                    polygonTextureLayerCount = texArr.layerCount;
                }
            }

            // Extra layers are written only when both the object and this triangle have them.
            boolean additionalTexture = multiTexture && texArr != null;

            // A texture of -1 means texture 0.
            if (generalTexture == -1) {
                generalTexture = 0;
            }

            int pIndex = mesh.pointCount;
            int polyIndex = mesh.polygonCount;

            // Uses the same one-point reserve as addPolygon; on overflow the counts stay the same.
            if (pIndex + 3 >= mesh.maxPoints) {
                Logger.log("Polygon index out of range - object is too large!", 0);
            } else {
                int p1 = -1;
                // With merging on, an existing vertex at the same coordinates is reused. With
                // merging off, a caller-supplied index is used, and a -1 there still creates a new
                // vertex.
                if (!noVertexMerge) {
                    p1 = vertices.findVertex(x1, y1, z1);
                } else {
                    if (commonVertices != null) {
                        p1 = commonVertices[0];
                    }
                }
                // No match found, so a new vertex is appended and its index used.
                if (p1 == -1) {
                    p1 = vertices.addVertex(x1, y1, z1);
                }

                // Each corner always gets its own point with its own uv, even when the vertex is
                // shared.
                mesh.coordIndices[pIndex] = p1;
                if (additionalTexture) {
                    for (int i1 = 0; i1 < texArr.layerCount - 1; i1++) {
                        vertices.layerU[i1][pIndex] = texArr.u1[i1 + 1];
                        vertices.layerV[i1][pIndex] = texArr.v1[i1 + 1];
                    }
                }
                vertices.u[pIndex] = u1;
                vertices.v[pIndex] = v1;
                pIndex++;
                mesh.pointCount = pIndex;

                mesh.polygonPoints[polyIndex][0] = pIndex - 1;
                int p2 = -1;
                if (!noVertexMerge) {
                    p2 = vertices.findVertex(x2, y2, z2);
                } else {
                    if (commonVertices != null) {
                        p2 = commonVertices[1];
                    }
                }
                if (p2 == -1) {
                    p2 = vertices.addVertex(x2, y2, z2);
                }

                mesh.coordIndices[pIndex] = p2;
                if (additionalTexture) {
                    for (int i1 = 0; i1 < texArr.layerCount - 1; i1++) {
                        vertices.layerU[i1][pIndex] = texArr.u2[i1 + 1];
                        vertices.layerV[i1][pIndex] = texArr.v2[i1 + 1];
                    }
                }

                vertices.u[pIndex] = u2;
                vertices.v[pIndex] = v2;

                pIndex++;

                mesh.pointCount = pIndex;
                mesh.polygonPoints[polyIndex][1] = pIndex - 1;

                int p3 = -1;
                if (!noVertexMerge) {
                    p3 = vertices.findVertex(x3, y3, z3);
                } else {
                    if (commonVertices != null) {
                        p3 = commonVertices[2];
                    }
                }
                if (p3 == -1) {
                    p3 = vertices.addVertex(x3, y3, z3);
                }

                mesh.coordIndices[pIndex] = p3;
                if (additionalTexture) {
                    for (int i1 = 0; i1 < texArr.layerCount - 1; i1++) {
                        vertices.layerU[i1][pIndex] = texArr.u3[i1 + 1];
                        vertices.layerV[i1][pIndex] = texArr.v3[i1 + 1];
                    }
                }

                vertices.u[pIndex] = u3;
                vertices.v[pIndex] = v3;

                pIndex++;

                mesh.pointCount = pIndex;

                // Passes the vertex indices used back to the caller, who can supply them with
                // merging disabled for the next triangle.
                if (commonVertices != null) {
                    commonVertices[0] = p1;
                    commonVertices[1] = p2;
                    commonVertices[2] = p3;
                }

                // Degenerated triangles don't become polygons.
                if (p3 != p1 && p3 != p2 && p2 != p1) {
                    if (p3 < minIndex) {
                        minIndex = p3;
                    }
                    if (p2 < minIndex) {
                        minIndex = p2;
                    }
                    if (p1 < minIndex) {
                        minIndex = p1;
                    }

                    if (p3 > maxIndex) {
                        maxIndex = p3;
                    }
                    if (p2 > maxIndex) {
                        maxIndex = p2;
                    }
                    if (p1 > maxIndex) {
                        maxIndex = p1;
                    }

                    // Only a triangle with three distinct vertices becomes a polygon. A degenerate
                    // one still uses three points, because pointCount has already moved on, while
                    // polygonCount stays the same.
                    mesh.polygonPoints[polyIndex][2] = pIndex - 1;
                    polygonTexture[polyIndex] = generalTexture;
                    if (additionalTexture) {

                        for (int i1 = 0; i1 < texArr.layerCount - 1; i1++) {
                            textureIdsPerLayer[i1][polyIndex] = texArr.textureIds[i1 + 1];
                            textureFlagsPerLayer[i1][polyIndex] = texArr.flags[i1 + 1];
                        }
                    }
                    polyIndex++;

                    mesh.polygonCount = polyIndex;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // An array overrun is logged, not thrown; counts already advanced for earlier corners
            // stay advanced.
            Logger.log("Polygon index out of range - object is too large!", 0);
        }

        // Returns the last polygon's index, so after a degenerate or rejected triangle this is the
        // previous polygon, or -1 on an empty object.
        return mesh.polygonCount - 1;
    }

    /**
     * Updates the texture sets of the queued faces, if there are any, and marks the object as pending.
     */
    public void flushFaces() {
        // Only objects with queued faces run the texture-set check; the pending mark is set either
        // way.
        if (renderQueue != null && renderQueue.size() > 0) {
            updateTextureSet();
        }
        pendingBuild = true;
    }

    /**
     * Tests the bounding box against the view frustum. If the object may be visible, its faces are handed to the world's render list together with their
     * sort keys.
     *
     * @return true if the object lies completely outside of the frustum
     */
    final boolean isOutOfFrustum(Camera camera) {
        // Requires a world and a built render queue. It builds the object-to-camera matrix, tests
        // the bounding box against the view volume and, if anything may be visible, queues every
        // face.
        BoundingBox box = world.view;
        float scaleX = box.scaleX;
        float scaleY = box.scaleY;
        float nearPlane = Config.nearPlane;
        Matrix4 m = clipMatrix;
        float[][] fv = m.mat;
        // cameraMatrix is replaced here on each call, so the alternate transform uses the rotation
        // of the most recent view.
        cameraMatrix = box.rotationMatrix;

        float[] vecZ = mesh.zCoords;
        float[] vecX = mesh.xCoords;
        float[] vecY = mesh.yCoords;

        // With caching, the cached object transform is reused; otherwise the same pivot, rotation,
        // translation and origin sequence is rebuilt directly in clipMatrix.
        if (cacheMatrix && !useAlternateTransform) {
            getTransformMatrix(m);
        } else {
            // cachedMatrix is static, so the alternate rotation scratch is shared by all objects.
            Matrix4 t = cachedMatrix;

            m.setIdentity();

            float[] rot = fv[3];
            float[] transl = translationMatrix.mat[3];
            float[] orient = originMatrix.mat[3];

            rot[0] = -pivotX;
            rot[1] = -pivotY;
            rot[2] = -pivotZ;

            if (!useAlternateTransform) {
                t = localMatrix;
            } else {
                if (t == null) {
                    t = new Matrix4();
                    cachedMatrix = t;
                }
                cameraMatrix.copyRotationTo(t);
                t.scalarMul(scale);
            }

            m.matMul(t);

            // Same return shift as getTransformMatrix: pivot + translation + origin.
            m.translate(pivotX + transl[0] + orient[0], pivotY + transl[1] + orient[1], pivotZ + transl[2] + orient[2]);

            if (childCount != 0) {
                if (useAlternateTransform) {
                    m = applyPositionTransform(m);
                } else {
                    m = applyChildTransforms(m);
                }
            }
        }

        // Keeps the object-to-world transform before the camera parts are added.
        worldMatrix.setTo(m);
        // Consider camera position and orientation
        m.translate(-box.posX, -box.posY, -box.posZ);

        // After moving by the camera's negative position and multiplying by its rotation, the
        // matrix maps object space to camera space.
        m.matMul(cameraMatrix);

        // Row-vector layout as in transformPoint: each point is x*row0 + y*row1 + z*row2 + row3.
        float _m00 = fv[0][0];
        float _m01 = fv[0][1];
        float _m02 = fv[0][2];
        float _m10 = fv[1][0];
        float _m11 = fv[1][1];
        float _m12 = fv[1][2];
        float _m21 = fv[2][1];
        float _m22 = fv[2][2];
        float _m20 = fv[2][0];
        float _m30 = fv[3][0];
        float _m31 = fv[3][1];
        float _m32 = fv[3][2];

        Material mat = material;
        if (mat != null) {
            mat.apply();
            throw null;
        }

        boolean outside;
        // Without a valid box the object is never culled.
        if (boundsValid) {
            int start = mesh.boundsStart;
            int end = mesh.boundsEnd;
            // With no more vertices than box corners, the vertices themselves are tested.
            if (start <= end + 1 - start) {
                end = start - 1;
                start = 0;
            }
            // With bounds at 6..13, the check 6 <= 13 + 1 - 6 = 8 holds, so vertices 0..5 are
            // tested. With bounds at 100..107 the eight corners are tested.
            int first = start;

            int nearOut = 0;
            int farOut = 0;
            int leftOut = 0;
            int rightOut = 0;
            int bottomOut = 0;
            int topOut = 0;

            for (int i = start; i <= end; i++) {
                float dz = vecZ[i];
                float dx = vecX[i];
                float dy = vecY[i];

                float x = dx * _m00 + dy * _m10 + dz * _m20 + _m30;
                float y = dx * _m01 + dy * _m11 + dz * _m21 + _m31;
                float z = dx * _m02 + dy * _m12 + dz * _m22 + _m32;

                boolean isOut;
                // Depth is the camera-space z, compared with the near and far planes.
                if (z < nearPlane) {
                    nearOut++;
                    isOut = true;
                } else if (z > Config.farPlane) {
                    farOut++;
                    isOut = true;
                } else {
                    isOut = false;
                }

                // The side planes widen with depth: with scaleX 1 and shiftX 0, a point at z 10 is
                // inside only if x is within -10..10.
                float zx = z * scaleX;
                float shiftX = box.shiftX * zx;
                if (x < -zx - shiftX) {
                    leftOut++;
                    isOut = true;
                } else if (x > zx - shiftX) {
                    rightOut++;
                    isOut = true;
                }

                float zy = z * scaleY;
                float shiftY = box.shiftY * zy;
                if (y < -zy - shiftY) {
                    bottomOut++;
                    isOut = true;
                } else if (y > zy - shiftY) {
                    topOut++;
                    isOut = true;
                }

                // The first point inside the view stops the loop; that point raised no counter, so
                // no counter can reach the total and the object counts as visible.
                if (!isOut) {
                    break;
                }
            }

            // Outside only if every tested point is beyond the same plane; points spread over
            // different planes keep the object.
            int total = end + 1 - first;
            outside = topOut == total || rightOut == total || bottomOut == total || leftOut == total || nearOut == total
                    || farOut == total;
        } else {
            outside = false;
        }

        if (outside) {
            return true;
        }

        // The number of faces comes from this object's queue, even when the faces are read from
        // the parent's.
        int size = renderQueue.size();

        for (int i = 0; i < size; i++) {
            Object3D source = parent != null ? parent : this;
            Polygon tri = source.renderQueue.get(i);
            float zVal;
            // Texture-based sort key: texture id + 10000, plus skeleton id * 1000, plus a parent
            // term, plus 500 with an animation. Texture 3 with none of these gives 10003.
            if (!hasLayer && Config.sortByTexture) {
                int texid = polygonTexture.length > 1 ? polygonTexture[tri.polygonId] : polygonTexture[0];
                texid += 10000;
                zVal = texid;

                if (skeleton != null) {
                    zVal += skeleton.id * 1000;
                }

                // The parent term cycles through ten steps of 50; a parent with objectId 15 adds
                // (13 % 10) * 50 = 150.
                if (parent != null) {
                    zVal += (parent.objectId - 2) % 10 * 50;
                }

                if (animation != null) {
                    zVal += 500.0F;
                }
                // Keys above 990000 are moved down by a million.
                if (zVal > 990000.0F) {
                    zVal -= 1000000.0F;
                }
            } else {
                // Otherwise the key is the camera-space depth of the object's center, which every
                // face of this object shares.
                zVal = posX * _m02 + posY * _m12 + posZ * _m22 + _m32;
            }
            // Each face is queued with its index and key for the render list to order.
            world.renderList.add(this, zVal, i, tri);
        }
        return false;
    }

    /**
     * Builds this object, statically if possible.
     */
    public void build() {
        // Builds statically unless an animation, controller or listener requires a dynamic build.
        buildObject(true);
    }

    /**
     * Applies the translation and origin matrices to the mesh (and the animation's meshes) and recalculates the bounding box.
     *
     * @see #getTransformMatrix(Matrix4)
     */
    public void refreshTransforms() {
        // Bakes translation and origin into the vertex data, and into the animation's meshes if
        // there is one, then recomputes the box from the moved vertices.
        mesh.translateMesh(translationMatrix, originMatrix);

        if (animation != null) {
            animation.translateMeshes(translationMatrix, originMatrix);
        }
        // Cleared so the next updateCenter moves the pivot to the new center again.
        transformUpdated = false;
        updateMeshBounds();
    }

    /**
     * Builds this object. Center and bounding box are calculated, and the normals too if the mesh has none yet.
     *
     * @param staticIfPossible if true, the object is built statically unless an animation, a controller or a listener requires a dynamic build
     */
    public void buildObject(boolean staticIfPossible) {
        try {
            // Marked as built before any step, so the flag stays set even if a later step throws.
            built = true;

            // Without normals, the center, bounds and normals are all computed; with normals, an
            // existing box is kept and only the center is recomputed.
            if (!this.mesh.normalsCalculated) {
                updateCenter();
                updateMeshBounds();
                calcNormals();
            } else {
                updateCenter();

                if (mesh.boundsStart != 0) {
                    boundsValid = true;
                } else {
                    updateMeshBounds();
                }
            }

            // Extra per-vertex data is prepared only once, and only when the skeleton asks for it.
            if (skeleton != null && skeleton.needsExtraData) {

                if (!mesh.extraDataReady) {
                    mesh.prepareExtraData(vertices);
                }
            }

            // The build becomes dynamic with an animation or controller, or with the first
            // listener that asks for it.
            boolean dynamic = false;
            if (animation != null || mesh.controller != null) {
                dynamic = true;
            }
            if (!dynamic && mesh.listeners != null) {
                for (int i = 0; i < mesh.listeners.size() && !dynamic; i++) {
                    Listener l = mesh.listeners.get(i);
                    dynamic |= l.needsDynamic();
                }
            }

            // A static build goes through buildDefault; otherwise buildInternal runs dynamically
            // and with face updates as requested.
            if (!dynamic && staticIfPossible) {
                buildDefault();
            } else {
                buildInternal(true, staticIfPossible);
            }
        } catch (Exception e) {
            // Exceptions are logged, not passed on; the object stays marked as built.
            Logger.logException(e, 1);
            Logger.log("Couldn't build() object (" + name
                    + ")! Check if the object is assigned to a world and if the TextureManager has all required textures loaded.", 0);
        }
    }

    /**
     * Recalculates the bounding box from the mesh.
     */
    public void updateMeshBounds() {
        // Holds the mesh lock while reading the bounds and writing the corners; the bounds array
        // order (min/max x, then y, then z) matches updateBounds.
        synchronized (mesh) {
            float[] meshBounds = mesh.calcBounds();
            updateBounds(meshBounds[0], meshBounds[1], meshBounds[2],
                    meshBounds[3], meshBounds[4], meshBounds[5]);
        }
    }

    /**
     * Recalculates the center of the object from the mesh. The rotation pivot is set to it too, unless the transforms were changed since the last refresh.
     */
    public void updateCenter() {

        // The position always becomes the new center; the pivot follows only while
        // transformUpdated is false.
        Vector3 data = mesh.calcCenter();
        if (!transformUpdated) {
            pivotX = data.x;
            pivotY = data.y;
            pivotZ = data.z;
        }

        posX = data.x;
        posY = data.y;
        posZ = data.z;
    }

    /**
     * Calculates the normals of the mesh.
     */
    public void calcNormals() {
        mesh.calcNormals();
    }

    /**
     * Removes all vertices, points and polygons from the mesh.
     */
    public void clearData() {
        // Only counts are reset; the arrays keep their size and contents, so the object can be
        // filled again up to the same capacity.
        mesh.boundsStart = 0;
        mesh.boundsEnd = 0;

        mesh.polygonCount = 0;
        mesh.vertexCount = 0;
        mesh.pointCount = 0;
    }

    /**
     * Resets the object's translation matrix to identity.
     */
    public void resetTranslation() {
        // Only the translation matrix is reset; pivot, rotation and origin keep their values.
        translationMatrix.setIdentity();
    }

    /**
     * Builds this object statically.
     */
    public void buildDefault() {
        // A static build with face updates enabled.
        buildInternal(false, true);
    }

    /**
     * Runs once per object: an existing render queue makes any later call return at once.
     */
    public void buildInternal(boolean dynamic, boolean updateFaces) {
        if (renderQueue != null) {
            return;
        }

        forceRebuild = dynamic;

        boolean sorted;
        // Faces are sorted when the build is dynamic, the camera detail level is 2 or more, or
        // there are at least 1000 polygons, provided face updates are on and no listeners exist;
        // otherwise forceSort decides. A static 500-polygon object at detail 1 therefore uses
        // forceSort.
        if ((dynamic || Camera.detailLevel >= 2 || mesh.polygonCount >= 1000) && updateFaces
                && (mesh.listeners == null || mesh.listeners.size() == 0)) {
            sorted = true;
        } else {
            sorted = forceSort;
        }
        sortedPass = sorted;
        updateEnabled = updateFaces;
        sortKey = -1;
        // When configured, the animation's first frame is applied before the queue exists.
        if (Config.animateOnBuild && animation != null && animation.applyOnBuild) {
            animation.animate(this, 0, 0.0F);
        }
        // Creating the queue last marks the object as built for setAnimation and later
        // buildInternal calls.
        ensureRenderQueue();
    }

    /**
     * Stops addTriangle from reusing existing vertices with the same coordinates.
     */
    public void disableVertexMerge() {
        // Affects only addTriangleFull; addPolygon never merges in any case.
        noVertexMerge = true;
    }

    /**
     * Returns the collision info of this object.
     *
     * @return the collision info for this object.
     */
    public AttributeSet getCollisionInfo() {
        return collisionInfo;
    }

    /**
     * Returns the center of this object as a new vector.
     */
    public Vector3 getPosition() {
        // Returns a new vector each call, so changing it does not move the object.
        return Vector3.create(posX, posY, posZ);
    }

    /**
     * Returns the id of this object.
     *
     * @return the id related to this object
     */
    public int getId2() {
        // The same offset of 2 appears in the parent term of the texture sort key in
        // isOutOfFrustum.
        return objectId - 2;
    }

    /**
     * Returns this Object3D instance's {@link MeshData}. It's returned without a copy.
     */
    public MeshData getMesh() {
        return mesh;
    }
}
