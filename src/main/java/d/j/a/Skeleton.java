/*
 * Plain holder of a skeleton's id and of whether it needs extra mesh data.
 */
package d.j.a;

import java.io.Serializable;

/**
 * A skeleton that an object or a world can carry.
 */
class Skeleton implements Serializable {

    int id;
    boolean needsExtraData;
}
