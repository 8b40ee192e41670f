package d.j.a;

/**
 * The lighting context of an object.
 */
class TextureSet {
}
