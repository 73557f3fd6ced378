/*
 * Draws measurement dimensions in two passes with two shader programs that are built lazily on the
 * first draw call. The first pass draws each displayed solid mesh of each dimension with a program
 * that either samples that mesh's texture or uses a flat color. The second pass draws each
 * displayed plane and line mesh with a flat-color program while blending is on. Dimensions enter
 * through push into dimData, and their solids get the tape bitmap from init if present at the
 * first draw, or from push if added later. Each mesh builds its own buffers through its init on
 * first use and is skipped for that frame while that returns false.
 */
package com.zenvador.zenvador.openGL;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.zenvador.zenvador.models.NEDimension;

import java.util.ArrayList;
import java.util.List;

/**
 * Class GLRenderableDimension :
 * render dimensions of manikin parts
 */

public class GLRenderableDimension extends GLRenderable
{

    public static final String TAG = "GLRenderableDimension";

    /**
     * Becomes true once init has run inside the first draw; until then no program or handle is
     * valid, and push leaves bitmap hand-off to init.
     */
    private boolean hasBeenInit;

    /**
     * Receives one texture name from glGenTextures in init; it holds zero until then.
     */
    public int[] mTextureHandleTape = new int[1];

    /**
     * Float counts per vertex for the attribute pointers; with 4-byte floats they give the strides
     * used in draw, 3 × 4 = 12 bytes for positions and 2 × 4 = 8 for texture coordinates.
     */
    static final int COORDS_PER_VERTEX = 3;
    static final int NORMALS_PER_VERTEX = 3;
    static final int TEXTURE_PER_VERTEX = 2;

    /**
     * Bitmap from the constructor, passed to each solid mesh through setBitmap rather than
     * uploaded by this class.
     */
    private Bitmap mBitmapTape;

    /**
     * Flat-color program for planes and lines: positions go through u_mvpMatrix and the fragment
     * color is the ambient uniform unchanged, alpha included, which matters because blending is on
     * during that pass.
     */
    private final String vertexShaderCodePlanes =
            "precision highp float;" +
            "attribute vec4 a_vertex;" +
            "uniform vec4 u_light_ambientColor;" +
            "uniform mat4 u_mvMatrix;" +
            "uniform mat4 u_mvpMatrix;" +
            "varying vec3 v_ecPosition3;" +
            "void main()" +
            "{" +
            "    vec4 ecPosition4 = u_mvMatrix * a_vertex;" +
            "    v_ecPosition3 = ecPosition4.xyz / ecPosition4.w;" +
            "    gl_Position = u_mvpMatrix * a_vertex;" +
            "}";

    private final String fragmentShaderCodePlanes =

            "precision highp float;\n" +

            "uniform vec4 u_light_ambientColor;" +
            "uniform mat4 u_mvMatrix;" +
            "uniform mat4 u_mvpMatrix;" +
            "varying vec3 v_ecPosition3;" +
            "void main() {" +
            "    gl_FragColor = u_light_ambientColor;" +
            "}";

    /**
     * Locations looked up in init after the planes program is linked, then reused on every draw.
     */
    private int mAttributesVertexHandlePlanes;
    private int mUniformLightAmbientColorHandlePlanes;
    private int mUniformMvMatrixHandlePlanes;
    private int mUniformMvpMatrixHandlePlanes;
    private int mProgramPlanes;

    /**
     * Passes a_texCoord through to the fragment stage unchanged, so the texture is mapped by each
     * mesh's own per-vertex coordinates.
     */
    private final String vertexShaderCodeTape =
            "precision highp float;" +
            "attribute vec4 a_vertex;" +
                    "attribute vec2 a_texCoord;" +
            "uniform vec4 u_light_ambientColor;" +
            "uniform mat4 u_mvMatrix;" +
            "uniform mat4 u_mvpMatrix;" +
            "uniform bool u_useTexture;" +
            "uniform sampler2D u_textureSampler;" +
            "varying vec3 v_ecPosition3;" +
            "varying vec2 v_texCoord;" +
            "void main()" +
            "{" +
            "    vec4 ecPosition4 = u_mvMatrix * a_vertex;" +
                    "    v_texCoord = a_texCoord;" +
            "    v_ecPosition3 = ecPosition4.xyz / ecPosition4.w;" +
            "    gl_Position = u_mvpMatrix * a_vertex;" +
                    "}";

    /**
     * Uses the sampled texture color when u_useTexture is set and the ambient color otherwise,
     * then forces alpha to 1.0, so tape fragments come out opaque whatever the bitmap or ambient
     * alpha.
     */
    private final String fragmentShaderCodeTape =

            "precision highp float;\n" +

                    "uniform vec4 u_light_ambientColor;" +
                    "uniform mat4 u_mvMatrix;" +
                    "uniform mat4 u_mvpMatrix;" +
            "uniform sampler2D u_textureSampler;" +
                    "uniform bool  u_useTexture;" +
                    "varying vec3 v_ecPosition3;" +
                    "varying vec2 v_texCoord;" +
            "void main() {" +
                    "    vec4 color;" +
                    "    color = u_light_ambientColor ;" +
                    "    if (u_useTexture==true)" +
                    "    {" +
                    "        color = texture2D(u_textureSampler, v_texCoord);" +
                    "    }" +
                    "    color.a=1.0;" +
                    "    gl_FragColor = color;" +
                    "}";

    /**
     * Locations in the tape program; a_texCoord, the sampler and the texture switch exist only in
     * this program, not in the planes one.
     */
    private int mAttributesVertexHandleTape;
    private int mAttributesTexCoordHandleTape;
    private int mUniformLightAmbientColorHandleTape;
    private int mUniformMvMatrixHandleTape;
    private int mUniformMvpMatrixHandleTape;
    private int mUniformTextureSamplerHandleTape;
    private int mUniformUseTextureHandleTape;
    private int mProgramTape;

    /**
     * Public list read on every draw; after the first draw, adding to it directly instead of
     * through push skips the bitmap hand-off to the new solids.
     */
    public List<NEDimension> dimData;

    //--------------------------------------------------------------------------

    public GLRenderableDimension(Bitmap b)
    {
        // The bitmap is only stored here. It reaches the solid meshes in init, on the first draw,
        // or in push after that.
        hasBeenInit = false;

        dimData      = new ArrayList<NEDimension>();

        mBitmapTape = b;
    }

    /**
     * A dimension pushed after the first draw gets the tape bitmap here, as init gave it to the
     * dimensions present then.
     */
    public void push(NEDimension dt) {
        // The dimension is drawn from the next frame on, since draw walks dimData on each call.
        dimData.add(dt);
        if (hasBeenInit && dt.meshSolid != null)
            for (GLDataSolid m : dt.meshSolid)
                m.setBitmap(mBitmapTape);
    }

    /**
     * Builds both programs and caches their handles; it is called once, from draw, because these
     * GL calls need the rendering context that draw runs in.
     */
    private void init() {

        int mVertexShaderPlanes = ManikinGLRenderer.loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCodePlanes);
        int mFragmentShaderPlanes = ManikinGLRenderer.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCodePlanes);

        // PLANES !!!
        mProgramPlanes = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgramPlanes, mVertexShaderPlanes);
        GLES20.glAttachShader(mProgramPlanes, mFragmentShaderPlanes);
        GLES20.glLinkProgram(mProgramPlanes);
        // This program selection is only temporary; draw selects each program again before using
        // it.
        GLES20.glUseProgram(mProgramPlanes);

        // For the shape.
        mUniformLightAmbientColorHandlePlanes = GLES20.glGetUniformLocation(mProgramPlanes, "u_light_ambientColor");
        mUniformMvMatrixHandlePlanes = GLES20.glGetUniformLocation(mProgramPlanes, "u_mvMatrix");
        mUniformMvpMatrixHandlePlanes = GLES20.glGetUniformLocation(mProgramPlanes, "u_mvpMatrix");
        ManikinGLRenderer.checkGlError("glGetUniformLocation");

        mAttributesVertexHandlePlanes = GLES20.glGetAttribLocation(mProgramPlanes, "a_vertex");
        ManikinGLRenderer.checkGlError("glGetAttribLocation");

        // Same sequence for the tape program, which adds the texture coordinate attribute and two
        // more uniforms.
        int mVertexShaderTape = ManikinGLRenderer.loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCodeTape);
        int mFragmentShaderTape = ManikinGLRenderer.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCodeTape);

        // TAPE !!!
        mProgramTape = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgramTape, mVertexShaderTape);
        GLES20.glAttachShader(mProgramTape, mFragmentShaderTape);
        GLES20.glLinkProgram(mProgramTape);
        GLES20.glUseProgram(mProgramTape);

        // For the shape.
        mUniformLightAmbientColorHandleTape = GLES20.glGetUniformLocation(mProgramTape, "u_light_ambientColor");
        mUniformMvMatrixHandleTape = GLES20.glGetUniformLocation(mProgramTape, "u_mvMatrix");
        mUniformMvpMatrixHandleTape = GLES20.glGetUniformLocation(mProgramTape, "u_mvpMatrix");
        mUniformTextureSamplerHandleTape = GLES20.glGetUniformLocation(mProgramTape, "u_textureSampler");
        mUniformUseTextureHandleTape = GLES20.glGetUniformLocation(mProgramTape, "u_useTexture");
        ManikinGLRenderer.checkGlError("glGetUniformLocation");

        mAttributesVertexHandleTape  = GLES20.glGetAttribLocation(mProgramTape,   "a_vertex");
        mAttributesTexCoordHandleTape= GLES20.glGetAttribLocation(mProgramTape,   "a_texCoord");
        ManikinGLRenderer.checkGlError("glGetAttribLocation");

        // One texture name is generated into mTextureHandleTape; no image is uploaded to it here.
        GLES20.glGenTextures(1, mTextureHandleTape, 0);
        ManikinGLRenderer.checkGlError("glGenTextures");

        // The dimensions present at this moment get the tape bitmap; later ones get it in push.
        // Null solid lists are skipped.
        for(NEDimension rd : dimData)
            if (rd.meshSolid != null)
                for (GLDataSolid m : rd.meshSolid)
                    m.setBitmap(mBitmapTape);
    }

    @Override
    public void draw(float[] mvMatrix, float[] mvpMatrix, float[] normalMatrix) {

        // Lazy set-up on the first call only, so later draws reuse the same programs and handles.
        if(!hasBeenInit)
        {
            init();
            hasBeenInit = true;
        }

        // TAPE
        GLES20.glUseProgram(mProgramTape);
        // Both attributes stay enabled for the whole solid pass and are disabled after it, so the
        // planes pass and other renderables do not inherit them.
        GLES20.glEnableVertexAttribArray(mAttributesVertexHandleTape);
        GLES20.glEnableVertexAttribArray(mAttributesTexCoordHandleTape);
        ManikinGLRenderer.checkGlError("glEnableVertexAttribArray");

        GLES20.glUniformMatrix4fv(mUniformMvMatrixHandleTape, 1, false, mvMatrix, 0);
        GLES20.glUniformMatrix4fv(mUniformMvpMatrixHandleTape, 1, false, mvpMatrix, 0);

        // Depth testing is turned on before the solids and left on for the planes pass that
        // follows.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);

        for(NEDimension rd : dimData)
        {
            // A null solid list is skipped, and shouldBeDisplayed hides a mesh without removing
            // it. m.init() runs only while hasBeenInit is false, so a mesh whose init fails is
            // tried again on the next frame.
            if (rd.meshSolid != null)
                for (GLDataSolid m : rd.meshSolid)

                    if (m.shouldBeDisplayed && (m.hasBeenInit || m.init())) {
                        //
                        // Bind vertex positions and texture coordinates.
                        //

                        GLES20.glVertexAttribPointer(
                                mAttributesVertexHandleTape,
                                COORDS_PER_VERTEX,
                                GLES20.GL_FLOAT,
                                false,
                                12,
                                m.VertexBuffer);

                        // Texture coordinates are two tightly packed floats per vertex, hence the
                        // 8-byte stride.
                        GLES20.glVertexAttribPointer(
                                mAttributesTexCoordHandleTape,
                                TEXTURE_PER_VERTEX,
                                GLES20.GL_FLOAT,
                                false,
                                8,
                                m.TextureBuffer);

                        ManikinGLRenderer.checkGlError("glVertexAttribPointer");

                        //
                        // Set the ambient color of the object.
                        //
                        GLES20.glUniform4fv(mUniformLightAmbientColorHandleTape, 1, m.ambientColor, 0);


                        // Each solid binds its own texture on unit 0, and the sampler uniform is
                        // pointed at that unit.
                        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m.mTextureHandle[0]);
                        GLES20.glUniform1i(mUniformTextureSamplerHandleTape, 0);
                        // Texture name 0 is GL's default texture rather than a generated one, so a
                        // solid whose handle is 0 is drawn in its ambient color, and any other
                        // handle switches the shader to sampling.
                        GLES20.glUniform1i(mUniformUseTextureHandleTape, m.mTextureHandle[0]==0?0:1);
                        ManikinGLRenderer.checkGlError("glUniform");

                        //
                        // Draw the triangles.
                        //
                        GLES20.glDrawElements(
                                GLES20.GL_TRIANGLES,
                                m.indexData.length,
                                GLES20.GL_UNSIGNED_SHORT,
                                m.IndexBuffer);
                        ManikinGLRenderer.checkGlError("glDrawElements");
                    }
        }

        GLES20.glDisableVertexAttribArray(mAttributesVertexHandleTape);
        GLES20.glDisableVertexAttribArray(mAttributesTexCoordHandleTape);
        ManikinGLRenderer.checkGlError("glDisableVertexAttribArray");

        // Planes !!!
        GLES20.glUseProgram(mProgramPlanes);
        // The planes pass runs after the solids, so its blended planes and lines are composited
        // over what the solid pass has already written.
        GLES20.glEnableVertexAttribArray(mAttributesVertexHandlePlanes);
        ManikinGLRenderer.checkGlError("glEnableVertexAttribArray");

        GLES20.glUniformMatrix4fv(mUniformMvMatrixHandlePlanes, 1, false, mvMatrix, 0);
        GLES20.glUniformMatrix4fv(mUniformMvpMatrixHandlePlanes, 1, false, mvpMatrix, 0);

        // Blending is enabled only for planes and lines; the blend function is whatever was last
        // set in the context.
        GLES20.glEnable(GLES20.GL_BLEND);

        for(NEDimension rd : dimData)
        {
            // A dimension's planes and then its lines are drawn before moving on to the next
            // dimension, all with the same flat-color program.
            if (rd.meshPlane != null)
                for (GLDataPlane m : rd.meshPlane)

                    if (m.shouldBeDisplayed && (m.hasBeenInit || m.init()))
                    {
                        //
                        // Bind vertex positions.
                        //

                        GLES20.glVertexAttribPointer(
                                mAttributesVertexHandlePlanes,
                                COORDS_PER_VERTEX,
                                GLES20.GL_FLOAT,
                                false,
                                12,
                                m.VertexBuffer);

                        ManikinGLRenderer.checkGlError("glVertexAttribPointer");

                        //
                        // Set the ambient color of the object.
                        //
                        GLES20.glUniform4fv(mUniformLightAmbientColorHandlePlanes, 1, m.ambientColor, 0);

                        //
                        // Draw the triangles.
                        //
                        GLES20.glDrawElements(
                                GLES20.GL_TRIANGLES,
                                m.indexData.length,
                                GLES20.GL_UNSIGNED_SHORT,
                                m.IndexBuffer);
                        ManikinGLRenderer.checkGlError("glDrawElements");
                    }

            // Lines use the same vertex layout and color uniform as planes; only the primitive
            // type and the line width differ.
            if (rd.meshLines != null)
                for (GLDataLine m : rd.meshLines)

                    if (m.shouldBeDisplayed && (m.hasBeenInit || m.init()))
                    {
                        //
                        // Bind vertex positions.
                        //

                        GLES20.glVertexAttribPointer(
                                mAttributesVertexHandlePlanes,
                                COORDS_PER_VERTEX,
                                GLES20.GL_FLOAT,
                                false,
                                12,
                                m.VertexBuffer);

                        ManikinGLRenderer.checkGlError("glVertexAttribPointer");

                        //
                        // Set the ambient color of the object.
                        //
                        GLES20.glUniform4fv(mUniformLightAmbientColorHandlePlanes, 1, m.ambientColor, 0);

                        //
                        // Draw the lines.
                        //
                        GLES20.glLineWidth(m.lineWidth);
                        GLES20.glDrawElements(
                                GLES20.GL_LINES,
                                m.indexData.length,
                                GLES20.GL_UNSIGNED_SHORT,
                                m.IndexBuffer);
                        ManikinGLRenderer.checkGlError("glDrawElements");
                        // Width goes back to 1 after each line mesh, so the next draw, here or in
                        // another renderable, does not inherit a wider line.
                        GLES20.glLineWidth(1);
                    }
        }

        // Blending is turned off again, so other renderables draw opaque unless they enable it
        // themselves.
        GLES20.glDisable(GLES20.GL_BLEND);

        GLES20.glDisableVertexAttribArray(mAttributesVertexHandlePlanes);
        ManikinGLRenderer.checkGlError("glDisableVertexAttribArray");
    }
}
