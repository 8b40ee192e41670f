package d.j.a;

import java.io.Serializable;

/**
 * The collision info of an object.
 */
public class AttributeSet implements Serializable {
}
