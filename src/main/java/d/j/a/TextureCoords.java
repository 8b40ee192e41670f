/*
 * Holds up to Config.maxTextureLayers layers of one triangle in arrays indexed by layer, filled in
 * call order. Object3DTest shows how applyTexture spreads them: layer 0 becomes each polygon's
 * texture, and layer k goes to textureIdsPerLayer[k - 1], with unused layers reading -1.
 */
package d.j.a;

/**
 * The texture layers of one triangle: per layer a texture id, a flag and the uv coordinates of the three corners.
 */
public class TextureCoords {

    int layerCount = 0;
    int[] textureIds = new int[Config.maxTextureLayers];
    int[] flags = new int[Config.maxTextureLayers];
    float[] u1 = new float[Config.maxTextureLayers];
    float[] v1 = new float[Config.maxTextureLayers];
    float[] u2 = new float[Config.maxTextureLayers];
    float[] v2 = new float[Config.maxTextureLayers];
    float[] u3 = new float[Config.maxTextureLayers];
    float[] v3 = new float[Config.maxTextureLayers];

    /**
     * Creates the coordinates with their base layer.
     *
     * @param textureId the base texture's id
     */
    public TextureCoords(int textureId, float u1, float v1, float u2, float v2, float u3, float v3) {
        add(textureId, 0, u1, v1, u2, v2, u3, v3);
    }

    /**
     * Adds a further layer.
     *
     * @param textureId the layer's texture id
     * @param flag the layer's flag
     */
    public void add(int textureId, int flag, float u1, float v1, float u2, float v2, float u3, float v3) {
        // layerCount is the next free slot. Past the array length fixed at construction, the first
        // store throws ArrayIndexOutOfBoundsException before anything changes.
        textureIds[layerCount] = textureId;
        flags[layerCount] = flag;
        this.u1[layerCount] = u1;
        this.v1[layerCount] = v1;
        this.u2[layerCount] = u2;
        this.v2[layerCount] = v2;
        this.u3[layerCount] = u3;
        this.v3[layerCount] = v3;
        layerCount++;
    }
}
