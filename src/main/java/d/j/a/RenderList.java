/*
 * Collects one Entry per face during a frame. World.renderScene clears it, fills it, sorts it and
 * returns its size as the frame's face count.
 */
package d.j.a;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What a frame hands to the renderer: one entry a face, with its sort key. No renderer is part of this project, so the list only records what a frame would
 * draw.
 */
class RenderList implements Serializable {

    static class Entry implements Serializable {
        Object3D object;
        float sortKey;
        int faceIndex;
        Polygon polygon;
    }

    ArrayList<Entry> entries = new ArrayList<Entry>();

    void add(Object3D object, float sortKey, int faceIndex, Polygon polygon) {
        Entry entry = new Entry();
        entry.object = object;
        entry.sortKey = sortKey;
        entry.faceIndex = faceIndex;
        entry.polygon = polygon;
        entries.add(entry);
    }

    void clear() {
        entries.clear();
    }

    /**
     * Sorts the entries by sort key, smallest first.
     */
    void sort() {
        // Float.compare puts NaN last and -0.0 before 0.0. ArrayList.sort is stable, so entries
        // with equal keys keep the order they were added in.
        entries.sort((a, b) -> Float.compare(a.sortKey, b.sortKey));
    }

    int size() {
        return entries.size();
    }

    /**
     * The renderer would take the object's current geometry here; without one, only the object's refresh flag is cleared.
     */
    void update(Object3D obj) {
        obj.needsRefresh = false;
    }
}
