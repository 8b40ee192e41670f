/*
 * Stores a fixed number of lights in parallel arrays indexed by light id, with lightCount marking
 * how many are in use. World.addLight fills the world-space values, and transform recomputes the
 * camera-space copies for each frame's view.
 */
package d.j.a;

import java.io.Serializable;

/**
 * The lights of a world: their positions in world and in camera space, colours and distances.
 */
class VertexCache implements Serializable {

    int lightCount = 0;
    float[] lightX;
    float[] lightY;
    float[] lightZ;
    float[] transformedX;
    float[] transformedY;
    float[] transformedZ;
    float[] red;
    float[] green;
    float[] blue;
    boolean[] enabled;
    float[] fixedDistance;
    float[] discardDistance;
    float[] attenuation;

    VertexCache(int maxLights) {
        lightX = new float[maxLights];
        lightY = new float[maxLights];
        lightZ = new float[maxLights];
        transformedX = new float[maxLights];
        transformedY = new float[maxLights];
        transformedZ = new float[maxLights];
        red = new float[maxLights];
        green = new float[maxLights];
        blue = new float[maxLights];
        enabled = new boolean[maxLights];
        fixedDistance = new float[maxLights];
        discardDistance = new float[maxLights];
        attenuation = new float[maxLights];
    }

    float getAttenuation(int light) {
        return attenuation[light];
    }

    /**
     * Turns the lights' positions into the camera space of the view.
     */
    void transform(BoundingBox view) {
        // Subtracts the camera position first, then applies the 3x3 part as a row vector; row 3 is
        // ignored. With the camera at (1, 1, -10) and an identity rotation, a light at (0, 10,
        // -10) becomes (-1, 9, 0).
        float[][] m = view.rotationMatrix.mat;
        for (int i = 0; i < lightCount; i++) {
            float x = lightX[i] - view.posX;
            float y = lightY[i] - view.posY;
            float z = lightZ[i] - view.posZ;
            transformedX[i] = x * m[0][0] + y * m[1][0] + z * m[2][0];
            transformedY[i] = x * m[0][1] + y * m[1][1] + z * m[2][1];
            transformedZ[i] = x * m[0][2] + y * m[1][2] + z * m[2][2];
        }
    }
}
