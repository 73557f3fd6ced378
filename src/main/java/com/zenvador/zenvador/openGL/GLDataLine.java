/*
 * Line mesh that turns its position and index arrays into native-order direct buffers on the first
 * init call and reports whether the mesh can be shown. The colour defaults to opaque white and the
 * width to 1.
 */
package com.zenvador.zenvador.openGL;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GLDataLine extends GLData {
    public float lineWidth;
    public float[] ambientColor;

    /**
     * Cleared by the first init, so the buffers are built at most once for this object.
     */
    private boolean shouldInitMesh;

    public GLDataLine() {
        this.ambientColor = new float[4];
        ambientColor[0] = 1;
        ambientColor[1] = 1;
        ambientColor[2] = 1;
        ambientColor[3] = 1;
        shouldInitMesh = true;
        lineWidth = 1;
    }

    public boolean init() {
        if (shouldInitMesh) {
            shouldInitMesh = false;
            // Missing or empty data hides the line and returns false, without setting hasBeenInit.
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

                // Each index takes 2 bytes because it is narrowed to short below; a value over
                // 32767 keeps only its low 16 bits, so 70000 becomes 4464.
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
