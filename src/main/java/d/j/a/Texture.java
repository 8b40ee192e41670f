/*
 * Carries only the alpha flag, set once at construction.
 */
package d.j.a;

/**
 * A texture. No renderer is part of this project, so it holds no pixels, only whether it has an alpha channel.
 */
public class Texture {

    boolean alpha;

    public Texture(boolean alpha) {
        this.alpha = alpha;
    }
}
