package d.j.a;

/**
 * A hook into the rendering of an object.
 */
interface RenderHook {
}
