/*
 * Unit tests of Object3D, read through package-level fields: building from arrays, merging
 * triangles, building, transforms, texture layers, animation, naming and serialization. The
 * helpers make scaled copies of a cube 2 units wide, add flat triangles at z = 0, and capture
 * System.err so a test can check that a message was logged.
 */
package d.j.a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class Object3DTest {

    /** A cube from (0, 0, 0) to (2, 2, 2). */
    static final float[] CUBE = {0, 0, 0, 2, 0, 0, 2, 2, 0, 0, 2, 0, 0, 0, 2, 2, 0, 2, 2, 2, 2, 0, 2, 2};
    static final int[] CUBE_INDICES = {0, 2, 1, 0, 3, 2, 4, 5, 6, 4, 6, 7, 0, 1, 5, 0, 5, 4, 2, 3, 7, 2, 7, 6, 1, 2, 6, 1, 6, 5, 0, 4, 7, 0, 7, 3};

    /**
     * Scales a copy so CUBE itself stays unchanged; cube(2) spans 0 to 4 on each axis.
     */
    static Object3D cube(float scale) {
        float[] coords = new float[CUBE.length];
        for (int i = 0; i < coords.length; i++) {
            coords[i] = CUBE[i] * scale;
        }
        return new Object3D(coords, null, null, CUBE_INDICES, 0);
    }

    /** Runs the job and returns what it logged as errors and warnings. */
    static String errors(Runnable job) {
        // finally restores the old stream even if the job fails, and the autoflushing PrintStream
        // puts all output in the buffer before it is read.
        PrintStream old = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            job.run();
        } finally {
            System.setErr(old);
        }
        return out.toString();
    }

    static void addTriangle(Object3D obj, float x1, float y1, float x2, float y2, float x3, float y3) {
        // The corners get u, v of (0,0), (1,0) and (0,1), and the triangle gets texture id 0.
        obj.addTriangle(x1, y1, 0, 0, 0, x2, y2, 0, 1, 0, x3, y3, 0, 0, 1, 0);
    }

    @Test
    public void objectFromArrays() {
        // CUBE has 8 vertices and 12 triangles, so 36 points, and the texture argument goes to
        // every polygon.
        Object3D indexed = new Object3D(CUBE, null, null, CUBE_INDICES, 5);
        assertEquals(12, indexed.mesh.polygonCount);
        assertEquals(36, indexed.mesh.pointCount);
        assertEquals(8, indexed.mesh.vertexCount);
        // The last index triple is 0, 7, 3, so the third point of polygon 11 is vertex 3.
        assertEquals(3, indexed.mesh.coordIndices[indexed.mesh.polygonPoints[11][2]]);
        assertEquals(5, indexed.polygonTexture[11]);

        // Without indices, every 9 coordinates form one triangle and each point gets its own
        // vertex, so 18 values give 2 polygons and point 4 is vertex 4.
        float[] coords = {0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 1, 0, 1, 0, 1, 1};
        float[] normals = {0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1};
        float[] uv = {0, 0, 1, 0, 0, 1, 0.5F, 0, 1, 0.5F, 0, 1};
        Object3D plain = new Object3D(coords, normals, uv, null, -1);
        assertEquals(2, plain.mesh.polygonCount);
        assertEquals(4, plain.mesh.coordIndices[4]);
        // uv holds one pair per point, so point 4 reads uv[8] and uv[9], which are 1 and 0.5.
        assertEquals(1, plain.vertices.u[4], 0);
        assertEquals(0.5F, plain.vertices.v[4], 0);
        // Given normals are taken as they are and count as calculated.
        assertEquals(1, plain.mesh.zNormals[5], 0);
        assertTrue(plain.mesh.normalsCalculated);
        // A texture id of -1 leaves the polygons at texture 0.
        assertEquals(0, plain.polygonTexture[1]);

        assertTrue(errors(() -> {
            try {
                new Object3D(new float[12], null, null, null, 0);
            } catch (ArrayIndexOutOfBoundsException e) {
                // The last, incomplete triangle runs past the arrays; the log comes first.
            }
        }).contains("multiple of 9"));
        // 9 normal values against 18 coordinates are refused with a log.
        assertTrue(errors(() -> new Object3D(coords, new float[9], null, null, 0)).contains("have to be equal"));
    }

    @Test
    public void arrayCapacityGrowsToTheCoordinates() {
        // Pins the capacity for three coordinate lengths. Only the much larger array logs the
        // sparse warning; 30 coordinates log nothing.
        assertEquals(3 * 7 + 8, new Object3D(new float[12], null, null, new int[12], 0).mesh.maxPoints);
        assertEquals("", errors(() -> assertEquals(3 * 10 + 8, new Object3D(new float[30], null, null, new int[12], 0).mesh.maxPoints)));
        assertTrue(errors(() -> assertEquals(3 * 200 + 8, new Object3D(new float[600], null, null, new int[12], 0).mesh.maxPoints))
                .contains("sparsely populated"));
    }

    @Test
    public void addTriangleMergesVerticesAndDropsDegenerates() {
        // Room for 3 triangles.
        Object3D obj = new Object3D(3);
        addTriangle(obj, 0, 0, 1, 0, 0, 1);
        // The second triangle reuses (1, 0, 0) and (0, 1, 0), so only (1, 1, 0) is new: 4
        // vertices, and its third point refers to vertex 2.
        assertEquals(1, obj.addTriangle(1, 0, 0, 1, 0, 1, 1, 0, 1, 1, 0, 1, 0, 0, 1, 4));
        assertEquals(4, obj.mesh.vertexCount);
        assertEquals(2, obj.mesh.coordIndices[5]);
        assertEquals(4, obj.polygonTexture[1]);

        // Two equal corners make a degenerate triangle, which is dropped, so polygonCount stays 2.
        assertEquals(1, obj.addTriangle(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0));
        assertEquals(2, obj.mesh.polygonCount);

        addTriangle(obj, 2, 2, 3, 2, 2, 3);
        // A fourth triangle exceeds the capacity of 3; it is logged and not added.
        assertTrue(errors(() -> addTriangle(obj, 5, 5, 6, 5, 5, 6)).contains("too large"));
        assertEquals(3, obj.mesh.polygonCount);

        Object3D apart = new Object3D(2);
        // With merging off, shared corners are stored twice: 6 vertices for two triangles.
        apart.disableVertexMerge();
        addTriangle(apart, 0, 0, 1, 0, 0, 1);
        addTriangle(apart, 1, 0, 1, 1, 0, 1);
        assertEquals(6, apart.mesh.vertexCount);
    }

    @Test
    public void mergeShiftsIndices() {
        // A built cube is merged with a one-triangle object that has an extra layer using texture
        // 5.
        Object3D built = cube(1);
        built.build();
        Object3D triangle = new Object3D(1);
        addTriangle(triangle, 7, 0, 8, 0, 7, 1);
        TextureCoords layers = new TextureCoords(0, 0, 0, 0, 0, 0, 0);
        layers.add(5, 0, 0, 0, 0, 0, 0, 0);
        triangle.applyTexture(layers);
        Object3D[] parts = {built, triangle};

        Object3D merged = Object3D.merge(parts);
        // The counts add up: 12 + 1 polygons and 36 + 3 points. The cube contributes 8 vertices
        // without its 8 bounding-box corners, and the triangle adds 3.
        assertEquals(13, merged.mesh.polygonCount);
        assertEquals(39, merged.mesh.pointCount);
        assertEquals(11, merged.mesh.vertexCount);
        // The second part's indices are shifted by the first part's counts: its first point is 36
        // and refers to vertex 8, whose x is 7.
        assertEquals(36, merged.mesh.polygonPoints[12][0]);
        assertEquals(8, merged.mesh.coordIndices[36]);
        assertEquals(7, merged.mesh.xCoords[8], 0);
        assertEquals(1, merged.vertices.v[38], 0);
        // Normals are not carried over, the cube's polygons read -1 in the layer it lacked, and
        // parts[0] is set to null.
        assertFalse(merged.mesh.normalsCalculated);
        assertEquals(-1, merged.textureIdsPerLayer[0][0]);
        assertEquals(5, merged.textureIdsPerLayer[0][12]);
        assertNull(parts[0]);
    }

    @Test
    public void buildAddsCenterCornersAndNormals() {
        // Building sets the center (1, 1, 1) as position and pivot, appends 8 corners at indices 8
        // to 15, and gives every own vertex a unit normal.
        Object3D obj = cube(1);
        obj.build();
        assertEquals(12, obj.mesh.polygonCount);
        assertEquals(1, obj.getPosition().y, 0);
        assertEquals(1, obj.pivotZ, 0);
        assertEquals(16, obj.mesh.vertexCount);
        assertEquals(8, obj.mesh.boundsStart);
        assertEquals(15, obj.mesh.boundsEnd);
        assertEquals(2, obj.mesh.zCoords[9], 0);
        assertEquals(2, obj.mesh.yCoords[15], 0);
        for (int i = 0; i < 8; i++) {
            MeshData m = obj.mesh;
            assertEquals(1, Math.sqrt(m.xNormals[i] * m.xNormals[i] + m.yNormals[i] * m.yNormals[i] + m.zNormals[i] * m.zNormals[i]), 1e-6);
        }
        // A static build leaves forceRebuild false, and a second buildObject(false) adds no second
        // set of corners. On an unbuilt cube, buildObject(false) sets forceRebuild.
        assertFalse(obj.forceRebuild);

        obj.buildObject(false);
        assertFalse(obj.forceRebuild);
        assertEquals(16, obj.mesh.vertexCount);

        Object3D dynamic = cube(1);
        dynamic.buildObject(false);
        assertTrue(dynamic.forceRebuild);
    }

    @Test
    public void cornersAreNoOwnVertices() {
        Object3D obj = new Object3D(2);
        addTriangle(obj, 0, 0, 1, 0, 0, 1);
        // Corners added by updateBounds are not found by findVertex and are not counted in the
        // bounds or the center.
        obj.updateBounds(-4, 0, 0, 1, 0, 0);
        assertEquals(0, obj.vertices.findVertex(0, 0, 0));
        assertEquals(-1, obj.vertices.findVertex(-4, 0, 0));
        assertArrayEquals(new float[]{0, 1, 0, 1, 0, 0}, obj.mesh.calcBounds(), 0);
        assertEquals(1 / 3.0F, obj.mesh.calcCenter().x, 1e-6);

        // After clearData, (0, 0, 0) is no longer found; added again as the second corner of a
        // triangle, it is found at index 1.
        obj.clearData();
        assertEquals(-1, obj.vertices.findVertex(0, 0, 0));
        addTriangle(obj, 5, 5, 0, 0, 5, 6);
        assertEquals(1, obj.vertices.findVertex(0, 0, 0));
    }

    @Test
    public void transformsMoveAroundThePivot() {
        Object3D obj = cube(1);
        Matrix4 rotation = new Matrix4();
        // A quarter turn about z with row vectors: (1, 0, 0) maps to (0, 1, 0).
        rotation.mat[0][0] = 0;
        rotation.mat[0][1] = 1;
        rotation.mat[1][0] = -1;
        rotation.mat[1][1] = 0;
        obj.setLocalMatrix(rotation);
        obj.setRotationPivot(Vector3.create(1, 0, 0));
        Matrix4 translation = new Matrix4();
        translation.translate(0, 0, 5);
        obj.setTranslationMatrix(translation);

        Vector3 p = new Vector3();
        // Relative to the pivot (1, 0, 0), the point (2, 0, 0) is (1, 0, 0); it turns to (0, 1,
        // 0), lands at (1, 1, 0) and moves 5 along z.
        obj.transformPoint(2, 0, 0, p, null, new Matrix4());
        assertArrayEquals(new float[]{1, 1, 5}, new float[]{p.x, p.y, p.z}, 1e-6F);
        assertEquals(5, obj.getTransformMatrix(null).mat[3][2], 0);
        // Without the translation, the same point lands at z = 0.
        obj.resetTranslation();
        obj.transformPoint(2, 0, 0, p, null, new Matrix4());
        assertEquals(0, p.z, 0);

        Object3D moved = cube(1);
        MeshData frame = cube(1).getMesh();
        Animation anim = new Animation(1);
        anim.addKeyFrame(frame);
        // The animation's only frame is another cube's mesh; refreshTransforms shifts both that
        // frame and the object's mesh by 3 along x, so x = 2 becomes 5 in each.
        moved.setAnimation(anim);
        Matrix4 shift = new Matrix4();
        shift.translate(3, 0, 0);
        moved.setTranslationMatrix(shift);
        moved.refreshTransforms();
        assertEquals(5, moved.mesh.xCoords[1], 0);
        assertEquals(5, frame.xCoords[1], 0);
        assertEquals(3, moved.mesh.xCoords[moved.mesh.boundsStart], 0);
        // The mesh itself now holds the shifted coordinates, so the built center is 1 + 3 = 4 even
        // after the translation is reset.
        moved.resetTranslation();
        moved.build();
        assertEquals(4, moved.getPosition().x, 0);
    }

    @Test
    public void texturesInLayers() {
        float[] uv = new float[16];
        uv[3] = 0.5F;
        // 16 values give one u, v pair per vertex, so uv[3] = 0.5 is the v of vertex 1. Polygon 0
        // ends at vertex 1, where the extra layer later reads 0.5.
        Object3D obj = new Object3D(CUBE, null, uv, CUBE_INDICES, 0);
        // A single-layer TextureCoords only replaces the polygon texture, so hasTexture stays
        // false.
        obj.applyTexture(new TextureCoords(7, 0, 0, 0, 0, 0, 0));
        assertEquals(7, obj.polygonTexture[11]);
        assertFalse(obj.hasTexture());

        TextureManager tm = TextureManager.getInstance();
        int glass = tm.addTexture(new Texture(true));
        int stone = tm.addTexture(new Texture(false));
        TextureCoords layers = new TextureCoords(8, 0, 0, 0, 0, 0, 0);
        layers.add(stone, 2, 0, 0, 0, 0, 0, 0);
        obj.applyTexture(layers);
        assertTrue(obj.hasTexture());
        assertEquals(8, obj.polygonTexture[0]);
        // The coords' second layer lands in per-layer slot 0, and the next slot is unused and
        // reads -1.
        assertEquals(stone, obj.textureIdsPerLayer[0][11]);
        assertEquals(2, obj.textureFlagsPerLayer[0][11]);
        assertEquals(-1, obj.textureIdsPerLayer[1][11]);
        assertEquals(0.5F, obj.vertices.layerV[0][obj.mesh.polygonPoints[0][2]], 0);
        // stone has no alpha, so hasAlphaTexture is false; replacing that layer with glass makes
        // it true.
        assertFalse(obj.hasAlphaTexture());

        layers = new TextureCoords(8, 0, 0, 0, 0, 0, 0);
        layers.add(glass, 0, 0, 0, 0, 0, 0, 0);
        obj.applyTexture(layers);
        assertTrue(obj.hasAlphaTexture());

        // Id -1 is not in TextureManager, so the call is logged and the textures set before stay.
        assertTrue(errors(() -> obj.applyTexture(new TextureCoords(-1, 0, 0, 0, 0, 0, 0))).contains("undefined texture"));
        assertEquals(8, obj.polygonTexture[0]);
    }

    @Test
    public void animationFramesGoIntoTheMesh() {
        Object3D obj = cube(1);
        // An animation with no frames, and one whose frame has a different vertex count, are both
        // refused with a log, and no animation is set.
        assertTrue(errors(() -> obj.setAnimation(new Animation(2))).contains("empty"));
        Animation wrong = new Animation(1);
        wrong.addKeyFrame(new Object3D(2).getMesh());
        assertTrue(errors(() -> obj.setAnimation(wrong)).contains("don't match"));
        assertNull(obj.animation);

        Object3D small = cube(2);
        Animation anim = new Animation(2);
        anim.addKeyFrame(small.getMesh());
        anim.addKeyFrame(cube(4).getMesh());
        obj.setAnimation(anim);
        // setAnimation calculates the frames' normals.
        assertTrue(small.mesh.normalsCalculated);
        // Building with an animation puts frame 0 into the mesh, so x = 2 becomes 4, and makes the
        // build dynamic.
        obj.build();
        assertTrue(obj.forceRebuild);
        assertEquals(4, obj.mesh.xCoords[1], 0);

        // Index 0.25 over 2 frames blends 4 and 8 with t = 0.25 into 5. The corner keeps the x of
        // 2 from the unanimated cube.
        anim.animate(obj, 0, 0.25F);
        assertEquals(5, obj.mesh.xCoords[1], 1e-6);
        assertEquals(2, obj.mesh.xCoords[obj.mesh.boundsStart + 2], 0);
    }

    @Test
    public void namesAreUniqueInAWorld() {
        World world = new World();
        Object3D door = new Object3D(1);
        Object3D wall = new Object3D(1);
        // Both objects are in the world before their names are set. The second "door" is refused
        // with a log, wall keeps its default name built from objectId, and getId2 of wall is one
        // above door's.
        world.addObject(door);
        world.addObject(wall);
        door.setName("door");
        assertSame(door, world.getObjectByName("door"));
        assertTrue(errors(() -> wall.setName("door")).contains("already exists"));
        assertEquals("object" + wall.objectId, wall.getName());
        assertEquals(door.getId2() + 1, wall.getId2());
    }

    @Test
    public void builtObjectSurvivesSerialization() throws Exception {
        // The world, its named object and the built mesh are serialized together. In the copy, the
        // object points back to the copied world, and the vertex lookup still finds (2, 0, 2) at
        // index 5.
        World world = new World();
        Object3D obj = cube(1);
        world.addObject(obj);
        obj.setName("box");
        obj.build();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(world);
        World copy = (World) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        Object3D back = copy.getObjectByName("box");
        assertSame(copy, back.world);
        assertEquals(12, back.getMesh().polygonCount);
        assertEquals(2, back.getMesh().zCoords[6], 0);
        assertEquals(5, back.vertices.findVertex(2, 0, 2));
    }
}
