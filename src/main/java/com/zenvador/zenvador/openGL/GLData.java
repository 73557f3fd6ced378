/*
 * Holds mesh positions and indices with their direct buffers, plus the init and display flags that
 * subclasses set. reloadVertexPosition pushes changed positions into the vertex buffer and
 * allocates that buffer on first use.
 */
package com.zenvador.zenvador.openGL;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class GLData {
    public FloatBuffer VertexBuffer;

    public int[] indexData;
    public float[] positionData;

    public ShortBuffer IndexBuffer;

    public boolean hasBeenInit;
    public boolean shouldBeDisplayed;

    public GLData() {
        hasBeenInit = false;
        shouldBeDisplayed = false;
    }

    /**
     * Null or empty positions leave the buffer untouched. The buffer is sized only once at 4 bytes
     * per float (300 floats give 1200 bytes), so later arrays must not be longer or put overflows.
     */
    public void reloadVertexPosition() {
        if (positionData == null) {
            return;
        }
        if (positionData.length == 0) {
            return;
        }
        if (VertexBuffer == null) {
            ByteBuffer bb = ByteBuffer.allocateDirect(positionData.length * 4);
            bb.order(ByteOrder.nativeOrder());
            VertexBuffer = bb.asFloatBuffer();
        }
        VertexBuffer.put(positionData);
        VertexBuffer.position(0);

    }
}
