/*
 * An effect with a single apply step, run when its object is drawn.
 */
package d.j.a;

/**
 * An effect applied to an object when it is drawn.
 */
interface Material {

    void apply();
}
