/*
 * Plane mesh built the same way as the line mesh: the first init turns positions and indices into
 * native-order direct buffers, and missing data hides the plane. Its ambient colour defaults to
 * 0.3 on every channel, alpha included.
 */
package com.zenvador.zenvador.openGL;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GLDataPlane extends GLData {
    public float[] ambientColor;

    private boolean shouldInitMesh;

    public GLDataPlane() {
        this.ambientColor = new float[4];
        ambientColor[0] = 0.3f;
        ambientColor[1] = 0.3f;
        ambientColor[2] = 0.3f;
        ambientColor[3] = 0.3f;
        shouldInitMesh = true;
    }

    public boolean init() {
        if (shouldInitMesh) {
            shouldInitMesh = false;
            // shouldInitMesh is already cleared at this point, so later calls skip this check and
            // the buffer building.
            if (this.positionData == null || this.indexData == null) {
                this.shouldBeDisplayed = false;
                return false;
            } else if (this.positionData.length == 0 || this.indexData.length == 0) {
                this.shouldBeDisplayed = false;
                return false;
            } else {
                ByteBuffer bb = ByteBuffer.allocateDirect(positionData.length * 4);
                bb.order(ByteOrder.nativeOrder());
                VertexBuffer = bb.asFloatBuffer();
                VertexBuffer.put(positionData);
                VertexBuffer.position(0);

                // Two bytes per index, since each int index is cast to short below; indices must
                // fit the short range to survive.
                bb = ByteBuffer.allocateDirect(indexData.length * 2);
                bb.order(ByteOrder.nativeOrder());
                IndexBuffer = bb.asShortBuffer();

                short[] indexDataShort = new short[indexData.length];
                for (int i = 0; i < indexData.length; i++) {
                    indexDataShort[i] = (short) indexData[i];
                }
                IndexBuffer.put(indexDataShort);
                IndexBuffer.position(0);
            }
        }
        hasBeenInit = true;
        return true;
    }
}
