/*
 * Base of mesh watchers; each subclass decides whether it needs dynamic builds.
 */
package d.j.a;

import java.io.Serializable;

/**
 * Watches a mesh for changes.
 */
abstract class Listener implements Serializable {

    boolean changed;

    /**
     * Returns whether the mesh has to be built dynamically for this listener.
     */
    abstract boolean needsDynamic();
}
