/*
 * Builds a world of two objects and two lights and renders it twice, with the camera moved to face
 * each object in turn. The box comes from flat coordinate and index arrays and is lifted 5 along
 * z; the panel is a textured square made from two triangles. Each render prints the world's face
 * count and one object's center in world space.
 */
import d.j.a.Camera;
import d.j.a.Matrix4;
import d.j.a.Object3D;
import d.j.a.Texture;
import d.j.a.TextureCoords;
import d.j.a.TextureManager;
import d.j.a.Vector3;
import d.j.a.World;

/**
 * Puts a box made from arrays and a panel made by addTriangle into a world with two lights, and renders it from two camera positions.
 */
public class Example {

    public static void main(String[] args) {
        float[] coords = {0, 0, 0, 2, 0, 0, 2, 2, 0, 0, 2, 0, 0, 0, 2, 2, 0, 2, 2, 2, 2, 0, 2, 2};
        int[] indices = {0, 2, 1, 0, 3, 2, 4, 5, 6, 4, 6, 7, 0, 1, 5, 0, 5, 4, 2, 3, 7, 2, 7, 6, 1, 2, 6, 1, 6, 5, 0, 4, 7, 0, 7, 3};
        Object3D box = new Object3D(coords, null, null, indices, 0);
        Matrix4 lift = new Matrix4();
        lift.translate(0, 0, 5);
        box.setTranslationMatrix(lift);

        Object3D panel = new Object3D(2);
        // Each corner is x, y, z, u, v, and the last argument is the texture id. The two triangles
        // share (22, 0, 0) and (20, 2, 0), so the square has four vertices.
        panel.addTriangle(20, 0, 0, 0, 0, 22, 0, 0, 1, 0, 20, 2, 0, 0, 1, 0);
        panel.addTriangle(22, 0, 0, 1, 0, 22, 2, 0, 1, 1, 20, 2, 0, 0, 1, 0);
        int wood = TextureManager.getInstance().addTexture(new Texture(false));
        panel.applyTexture(new TextureCoords(wood, 0, 0, 1, 0, 0, 1));

        World world = new World();
        world.addObject(box);
        world.addObject(panel);
        box.setName("box");
        panel.setName("panel");
        world.addLight(0, 10, -10, 255, 255, 255);
        world.addLight(20, 10, -10, 255, 128, 0);
        box.build();
        panel.build();

        Camera camera = new Camera();
        camera.setPosition(1, 1, -10);
        render(world, camera, box);
        camera.setPosition(21, 1, -10);
        render(world, camera, panel);
    }

    private static void render(World world, Camera camera, Object3D obj) {
        int faces = world.renderScene(camera);
        float[][] m = obj.getTransformMatrix(null).mat;
        Vector3 c = obj.getPosition();
        // Multiplies the row vector by the matrix (p * M): rows 0 to 2 weight the coordinates and
        // row 3 adds the translation. With an identity rotation, the box's center (1, 1, 1) comes
        // out at (1, 1, 6).
        float x = c.x * m[0][0] + c.y * m[1][0] + c.z * m[2][0] + m[3][0];
        float y = c.x * m[0][1] + c.y * m[1][1] + c.z * m[2][1] + m[3][1];
        float z = c.x * m[0][2] + c.y * m[1][2] + c.z * m[2][2] + m[3][2];
        System.out.println(faces + " faces in the render list; " + obj.getName() + " at (" + x + ", " + y + ", " + z + ")");
    }
}
