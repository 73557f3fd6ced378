package com.zenvador.camera.camera2;

/**
 * A box in image pixels: top-left corner x, y and its size. Stored in PhotoSequence as the face
 * position.
 */
public class rectangle {
    public float x;
    public float y;
    public float width;
    public float height;
}
