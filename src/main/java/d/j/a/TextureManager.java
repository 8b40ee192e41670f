/*
 * A lazily created, program-wide list of textures; a texture's id is its position in the list.
 */
package d.j.a;

import java.util.ArrayList;

/**
 * The textures of the program, by id.
 */
public class TextureManager {

    private static TextureManager instance = null;

    private ArrayList<Texture> textures = new ArrayList<Texture>();

    /**
     * Returns the program's texture manager.
     */
    public static synchronized TextureManager getInstance() {
        if (instance == null) {
            instance = new TextureManager();
        }
        return instance;
    }

    /**
     * Adds a texture.
     *
     * @return the texture's id
     */
    public int addTexture(Texture texture) {
        // Ids count up from 0 in call order and are never reused; adding the same texture twice
        // gives it two ids.
        textures.add(texture);
        return textures.size() - 1;
    }

    /**
     * Returns the texture with the given id, or null.
     */
    public Texture getTextureById(int id) {
        // Negative and too-large ids return null instead of throwing.
        return id >= 0 && id < textures.size() ? textures.get(id) : null;
    }
}
