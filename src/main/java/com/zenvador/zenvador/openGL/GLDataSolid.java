/*
 * Textured, lit mesh data. init builds direct buffers from positions, normals, texture coordinates
 * and indices once, then uploads any bitmap handed over by setBitmap into a GL texture. setBitmap
 * only stores the bitmap and raises flags, so all GL work happens in the next init, which must run
 * on the thread that owns the GL context. The constructor sets the lighting colours and light
 * position to fixed defaults, and clone makes a shallow copy.
 */
package com.zenvador.zenvador.openGL;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import static android.opengl.GLES20.GL_LINEAR;
import static android.opengl.GLES20.GL_LINEAR_MIPMAP_LINEAR;
import static android.opengl.GLES20.GL_REPEAT;
import static android.opengl.GLES20.GL_TEXTURE_2D;
import static android.opengl.GLES20.GL_TEXTURE_MAG_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_MIN_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_WRAP_S;
import static android.opengl.GLES20.GL_TEXTURE_WRAP_T;
import static android.opengl.GLES20.glBindTexture;
import static android.opengl.GLES20.glGenTextures;
import static android.opengl.GLES20.glGenerateMipmap;
import static android.opengl.GLES20.glTexParameteri;

public class GLDataSolid extends GLData
        implements Cloneable {

    /**
     * Built by init from normalData and textureData; both stay null until the mesh is initialized.
     */
    public FloatBuffer NormalBuffer;
    public FloatBuffer TextureBuffer;

    public float[] normalData;
    public float[] textureData;
    public float[] ambientColor;
    public float[] diffuseColor;
    public float[] specularColor;
    public float[] lightPosition;

    public boolean useTexture;
    private boolean shouldInitMesh;
    /**
     * Set by setBitmap and cleared by init, so each stored bitmap is uploaded once.
     */
    private boolean shouldInitBitmap;

    /**
     * Last bitmap passed to setBitmap; init uploads it, and setBitmap may recycle it when it is
     * replaced.
     */
    private Bitmap mBitmap;

    /**
     * One-element array because glGenTextures writes the texture name into an array; 0 means no
     * texture has been generated yet.
     */
    public int[] mTextureHandle;

    /**
     * Defaults are a dim ambient of 0.075, a diffuse of 0.91, 0.70 and 0.55, no specular, and
     * every alpha at 1.
     */
    public GLDataSolid() {
        this.ambientColor = new float[4];
        this.ambientColor[0] = 0.075f;
        this.ambientColor[1] = 0.075f;
        this.ambientColor[2] = 0.075f;
        this.ambientColor[3] = 1.0f;

        this.diffuseColor = new float[4];
        this.diffuseColor[0] = 0.91f;
        this.diffuseColor[1] = 0.70f;
        this.diffuseColor[2] = 0.55f;
        this.diffuseColor[3] = 1f;

        this.specularColor = new float[4];
        this.specularColor[0] = 0.0f;
        this.specularColor[1] = 0.0f;
        this.specularColor[2] = 0.0f;
        this.specularColor[3] = 1.0f;

        this.lightPosition = new float[4];
        lightPosition[0] = 1f;
        lightPosition[1] = 1f;
        lightPosition[2] = 0.0f;
        lightPosition[3] = 0.0f;
        useTexture = true;

        shouldInitMesh = true;
        shouldInitBitmap = false;

        mTextureHandle = new int[1];
    }

    public boolean init() {
        if (shouldInitMesh) {
            shouldInitMesh = false;
            // All four arrays are required; if any is missing or empty, the mesh is hidden and
            // init returns before the texture step.
            if (this.positionData == null || this.normalData == null || this.textureData == null || this.indexData == null) {
                this.shouldBeDisplayed = false;
                return false;
            } else if (this.positionData.length == 0 || this.normalData.length == 0 || this.textureData.length == 0 || this.indexData.length == 0) {
                this.shouldBeDisplayed = false;
                return false;
            } else {
                ByteBuffer bb = ByteBuffer.allocateDirect(positionData.length * 4);
                bb.order(ByteOrder.nativeOrder());
                VertexBuffer = bb.asFloatBuffer();
                VertexBuffer.put(positionData);
                VertexBuffer.position(0);

                bb = ByteBuffer.allocateDirect(normalData.length * 4);
                bb.order(ByteOrder.nativeOrder());
                NormalBuffer = bb.asFloatBuffer();
                NormalBuffer.put(normalData);
                NormalBuffer.position(0);

                bb = ByteBuffer.allocateDirect(textureData.length * 4);
                bb.order(ByteOrder.nativeOrder());
                TextureBuffer = bb.asFloatBuffer();
                TextureBuffer.put(textureData);
                TextureBuffer.position(0);

                bb = ByteBuffer.allocateDirect(indexData.length * 2);
                bb.order(ByteOrder.nativeOrder());
                IndexBuffer = bb.asShortBuffer();

                // The index buffer holds 16-bit values, so each index must fit a short; for
                // example, 40000 becomes -25536.
                short[] indexDataShort = new short[indexData.length];
                for (int i = 0; i < indexData.length; i++) {
                    indexDataShort[i] = (short) indexData[i];
                }

                IndexBuffer.put(indexDataShort);
                IndexBuffer.position(0);

            }
        }
        // Also runs on later calls when only a new bitmap was set, because the mesh flag is then
        // already false.
        if (shouldInitBitmap) {
            shouldInitBitmap = false;
            // A bitmap recycled between setBitmap and init cannot be uploaded, so the object is
            // hidden instead.
            if (mBitmap.isRecycled()) {
                this.shouldBeDisplayed = false;
                return false;
            }
            // Generate Textures, if more needed, alter these numbers. A later bitmap is uploaded
            // into the texture already generated, so the old one is not left behind.
            if (mTextureHandle[0] == 0)
                glGenTextures(1, mTextureHandle, 0);
            ManikinGLRenderer.checkGlError("glGenTextures");
            // A name still 0 after glGenTextures means no texture exists to bind.
            if (mTextureHandle[0] == 0) {
                this.shouldBeDisplayed = false;
                return false;
            }
            // Bind texture to texturename.
            glBindTexture(GL_TEXTURE_2D, mTextureHandle[0]);

            // Set filtering for minification and magnification of the texture.
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR);
            // The minification filter set above samples mipmaps, so glGenerateMipmap must follow
            // the upload; under OpenGL ES 2.0 a texture without them is incomplete.
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);

            // Set wrapping mode.
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT);
            // Under core OpenGL ES 2.0, repeat wrapping and mipmapping need a bitmap whose width
            // and height are powers of two.
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_REPEAT);

            // Load texture.
            GLUtils.texImage2D(GL_TEXTURE_2D, 0, mBitmap, 0);
            // Generate mipmaps.
            glGenerateMipmap(GL_TEXTURE_2D);
            ManikinGLRenderer.checkGlError("initBitmap");
        }
        hasBeenInit = true;
        return true;
    }

    public boolean setBitmap(Bitmap bitmap) {
        // A bitmap with no pixel bytes is rejected and leaves the current one in place; a null
        // bitmap throws here.
        if (bitmap.getByteCount() <= 0) {
            return false;
        }
        if (mBitmap != null) {
            // A previous bitmap is recycled only when either side exceeds 256 pixels, so 512x128
            // is recycled but 256x256 is simply dropped.
            if (mBitmap.getHeight() > 256 || mBitmap.getWidth() > 256) {
                try {
                    mBitmap.recycle();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        mBitmap = bitmap;
        // Marks the upload for the next init, and clearing hasBeenInit marks the object as needing
        // init again.
        shouldInitBitmap = true;
        hasBeenInit = false;
        return true;
    }

    /**
     * Object.clone copies fields shallowly, so the copy shares arrays, buffers, bitmap and texture
     * handle array with this object, and changing one copy's colour arrays changes both.
     */
    public Object clone() {
        Object o = null;
        try
        {
            o = super.clone();
        }
        catch(CloneNotSupportedException e)
        {
            // Cloneable is implemented, so this does not happen; null is returned otherwise.
        }
        return o;
    }
}
