/*
 * Static settings shared by the whole program. TextureCoords reads maxTextureLayers when it is
 * created and VertexBuffers reads it when its layers are created, so changing it only affects
 * instances made or layers created afterwards.
 */
package d.j.a;

/**
 * Global settings.
 */
public class Config {

    /**
     * The most objects an object chains its transformation with.
     */
    public static int maxChildren = 8;

    /**
     * Texture layers per polygon, the base layer included.
     */
    public static int maxTextureLayers = 4;

    public static float nearPlane = 1.0F;
    public static float farPlane = 1000.0F;

    /**
     * Sort the render list by texture instead of by depth.
     */
    public static boolean sortByTexture = false;

    /**
     * Collapse the texture arrays of an object whose polygons all use the same textures.
     */
    public static boolean optimizeTextureSets = true;

    /**
     * Lights farther away than this are ignored; negative means no limit.
     */
    public static float lightDistance = -1.0F;

    public static boolean useFixedAttenuation = false;
    public static float fixedAttenuation = -1.0F;

    /**
     * Puts an animation's first frame into the mesh when the object is built.
     */
    public static boolean animateOnBuild = true;
}
