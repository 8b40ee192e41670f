/*
 * Keeps a fixed number of key-frame meshes and blends an object's mesh between the two frames
 * around a point of the animation. attachTo gives the frames normals so that animate can
 * interpolate them. translateMeshes shifts every frame; Object3DTest shows refreshTransforms
 * moving a frame together with the mesh.
 */
package d.j.a;

import java.io.Serializable;

/**
 * Key frames of an object's vertices. Each frame is a mesh with the object's vertex count.
 */
public class Animation implements Serializable {

    MeshData[] keyFrames;
    int frameCount = 0;
    boolean applyOnBuild = true;

    public Animation(int maxFrames) {
        keyFrames = new MeshData[maxFrames];
    }

    /**
     * Adds a key frame, such as the mesh of another object made the same way.
     *
     * @param frame the frame's mesh
     */
    public void addKeyFrame(MeshData frame) {
        // Holds the maxFrames given to the constructor, and one more call throws
        // ArrayIndexOutOfBoundsException. The mesh is stored by reference, so later changes to it
        // show up in the animation.
        keyFrames[frameCount++] = frame;
    }

    /**
     * Gives the frames without normals their normals, so that animate can hand them on.
     */
    void attachTo(Object3D obj) {
        for (int i = 0; i < frameCount; i++) {
            if (!keyFrames[i].normalsCalculated) {
                keyFrames[i].calcNormals();
            }
        }
    }

    /**
     * Writes the coordinates and normals between the two nearest frames into the object's mesh.
     *
     * @param obj the object
     * @param sequence the sequence; 0 is the whole animation, the only one there is
     * @param index 0 is the first frame, 1 the last
     */
    public void animate(Object3D obj, int sequence, float index) {
        // With 2 frames, an index of 0.25 gives a position of 0.25, so first is 0, second is 1 and
        // t is 0.25, and an x of 4 in frame 0 and 8 in frame 1 becomes 5. At index 1, second is
        // clamped to the last frame and t is 0.
        float position = index * (frameCount - 1);
        int first = (int) position;
        int second = Math.min(first + 1, frameCount - 1);
        float t = position - first;
        MeshData a = keyFrames[first];
        MeshData b = keyFrames[second];
        MeshData mesh = obj.mesh;
        // Only the mesh's own vertices are written, so the bounding-box corners keep their values.
        // Every frame must have at least this many vertices.
        int count = mesh.ownVertexCount();
        for (int i = 0; i < count; i++) {
            mesh.xCoords[i] = a.xCoords[i] + (b.xCoords[i] - a.xCoords[i]) * t;
            mesh.yCoords[i] = a.yCoords[i] + (b.yCoords[i] - a.yCoords[i]) * t;
            mesh.zCoords[i] = a.zCoords[i] + (b.zCoords[i] - a.zCoords[i]) * t;
            mesh.xNormals[i] = a.xNormals[i] + (b.xNormals[i] - a.xNormals[i]) * t;
            mesh.yNormals[i] = a.yNormals[i] + (b.yNormals[i] - a.yNormals[i]) * t;
            mesh.zNormals[i] = a.zNormals[i] + (b.zNormals[i] - a.zNormals[i]) * t;
        }
    }

    /**
     * Moves every frame by the translations of both matrices.
     */
    void translateMeshes(Matrix4 translation, Matrix4 origin) {
        for (int i = 0; i < frameCount; i++) {
            keyFrames[i].translateMesh(translation, origin);
        }
    }
}
