/*
 * Abstract base for objects drawn with model-view, model-view-projection and normal matrices; draw
 * is package-private.
 */
package com.zenvador.zenvador.openGL;

public abstract class GLRenderable {
    abstract void draw(float[] mvMatrix, float[] mvpMatrix, float[] normalMatrix);
}
