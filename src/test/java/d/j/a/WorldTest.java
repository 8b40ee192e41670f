/*
 * Tests that World rendering culls by camera view, orders the render list by depth or texture,
 * picks the nearest lights, and gives each thread its own scratch matrices. The two helpers build
 * fixtures. The tests that change static Config fields restore them in finally blocks, because
 * those fields are shared by every test.
 */
package d.j.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;

public class WorldTest {

    /**
     * Each object is built right after it is added. With no arguments the result is an empty
     * world.
     */
    static World worldWith(Object3D... objects) {
        World world = new World();
        for (Object3D obj : objects) {
            world.addObject(obj);
            obj.build();
        }
        return world;
    }

    static Camera cameraAt(float x, float y, float z) {
        Camera camera = new Camera();
        camera.setPosition(x, y, z);
        return camera;
    }

    @Test
    public void renderSceneCullsByTheView() {
        Object3D box = Object3DTest.cube(1);
        World world = worldWith(box);
        assertEquals(12, world.renderScene(cameraAt(1, 1, -10)));
        assertEquals(12, box.renderQueue.size());
        RenderList.Entry first = world.renderList.entries.get(0);
        assertSame(box, first.object);
        assertEquals(11, first.sortKey, 1e-5);

        // Cameras at z 20, at z -2000, or moved sideways to x 30 all get a count of 0.
        assertEquals(0, world.renderScene(cameraAt(1, 1, 20)));
        assertEquals(0, world.renderScene(cameraAt(1, 1, -2000)));
        assertEquals(0, world.renderScene(cameraAt(30, 1, -10)));

        // The z 20 camera that saw nothing sees all 12 triangles again once its rotation negates
        // the x and z axes, a half turn about y.
        Camera turned = cameraAt(1, 1, 20);
        Matrix4 halfTurn = new Matrix4();
        halfTurn.mat[0][0] = -1;
        halfTurn.mat[2][2] = -1;
        turned.setRotationMatrix(halfTurn);
        assertEquals(12, world.renderScene(turned));
        assertEquals(12, box.renderQueue.size());
    }

    @Test
    public void textureKeysAndTextureSets() {
        Object3D one = new Object3D(Object3DTest.CUBE, null, null, Object3DTest.CUBE_INDICES, 3);
        Object3D two = new Object3D(2);
        two.addTriangle(0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 5);
        two.addTriangle(1, 0, 0, 1, 0, 1, 1, 0, 1, 1, 0, 1, 0, 0, 1, 4);
        World world = worldWith(two, one);
        Config.sortByTexture = true;
        try {
            // 14 is the 12 cube triangles of one plus the two triangles of two.
            assertEquals(14, world.renderScene(cameraAt(1, 1, -10)));
        } finally {
            Config.sortByTexture = false;
        }
        assertEquals(1, one.polygonTexture.length);
        assertEquals(2, two.polygonTexture.length);
        // The last three entries have keys that rise with the texture ids 3, 4 and 5 given above.
        assertEquals(10003, world.renderList.entries.get(11).sortKey, 0);
        assertEquals(10004, world.renderList.entries.get(12).sortKey, 0);
        assertEquals(10005, world.renderList.entries.get(13).sortKey, 0);

        TextureCoords layers = new TextureCoords(3, 0, 0, 0, 0, 0, 0);
        layers.add(6, 2, 0, 0, 0, 0, 0, 0);
        one.applyTexture(layers);
        assertEquals(6, one.textureIdsPerLayer[0][0]);
        assertEquals(2, one.textureFlagsPerLayer[0][11]);
    }

    @Test
    public void nearestLightsInCameraSpace() {
        Object3D box = Object3DTest.cube(1);
        World world = worldWith(box);
        // Each light sits 1 + d along x. Only eight rows are kept, and column 1 ascends from 1 to
        // 8, so the nearest lights come first.
        int[] distances = {9, 2, 10, 4, 1, 7, 3, 8, 5, 6};
        for (int d : distances) {
            world.addLight(1 + d, 1, 1, 255, 51, 0);
        }
        world.renderScene(cameraAt(1, 1, -10));
        for (int i = 0; i < 8; i++) {
            assertEquals(i + 1, box.lightData[i][1], 1e-5);
        }
        float[] row = box.lightData[0];
        assertEquals(-1, row[0], 0);
        assertEquals(0, row[2], 0);
        assertEquals(-11, row[3], 1e-5);
        assertEquals(1, row[4], 0);
        assertEquals(0.2F, row[5], 1e-6);

        // This discards the light with d = 1, so the nearest kept is now 2 and the eighth is 9.
        world.lights.discardDistance[4] = 0.5F;
        world.renderScene(cameraAt(1, 1, -10));
        assertEquals(2, box.lightData[0][1], 1e-5);
        assertEquals(9, box.lightData[7][1], 1e-5);

        // With the limit at 5.5, rows 0 to 3 hold lights 2 to 5. Row 4 is marked -9999 rather than
        // filled.
        Config.lightDistance = 5.5F;
        try {
            world.renderScene(cameraAt(1, 1, -10));
        } finally {
            Config.lightDistance = -1;
        }
        assertEquals(5, box.lightData[3][1], 1e-5);
        assertEquals(-9999, box.lightData[4][0], 0);
    }

    @Test
    public void otherThreadsUseTheirOwnScratchMatrices() throws Exception {
        // Rendering on this thread first means the other thread is not the first caller. The
        // private static pool map is then read by reflection to confirm it has an entry keyed by
        // the other thread's id.
        worldWith().renderScene(new Camera());
        Object3D obj = Object3DTest.cube(1);
        Matrix4 translation = new Matrix4();
        translation.translate(0, 7, 0);
        obj.setTranslationMatrix(translation);
        Matrix4[] result = new Matrix4[1];
        Thread other = new Thread(() -> result[0] = obj.getTransformMatrix(null));
        other.start();
        other.join();

        // The y translation of 7 lands in mat[3][1].
        assertEquals(7, result[0].mat[3][1], 0);
        Field pools = Object3D.class.getDeclaredField("threadMatrixPools");
        pools.setAccessible(true);
        assertTrue(((Map<?, ?>) pools.get(null)).containsKey(other.getId()));
    }
}
