/*
 * Draws floor planes and floor lines with one flat-color shader program that is compiled on the
 * first draw call. push appends a plane and a line to two parallel lists. draw then renders each
 * displayed plane as triangles and each displayed line as line segments, each in its own ambient
 * color, with blending on for the whole pass. Each mesh builds its own buffers through its init
 * the first time it is drawn and is skipped that frame if this returns false.
 */
package com.zenvador.zenvador.openGL;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.List;

/**
 * Class GLRenderableFloor :
 * render floor planes and lines
 */

public class GLRenderableFloor extends GLRenderable
{

    public static final String TAG = "GLRenderableFloor";


    /**
     * Becomes true after init runs in the first draw and keeps the program from being built twice.
     */
    boolean hasBeenInit;

    /**
     * Three 4-byte floats per vertex give the 12-byte stride used for every vertex pointer here.
     */
    static final int COORDS_PER_VERTEX = 3;

    private final String vertexShaderCode =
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

    /**
     * Fragments of back-facing triangles are discarded, so a floor plane shows only from the front
     * side set by its triangle winding; lines count as front-facing in GL ES and are never
     * discarded.
     */
    private final String fragmentShaderCode =

            "precision highp float;\n" +

                    "uniform vec4 u_light_ambientColor;" +
                    "uniform mat4 u_mvMatrix;" +
                    "uniform mat4 u_mvpMatrix;" +
                    "varying vec3 v_ecPosition3;" +
                    "void main() {" +
                    "    if (!gl_FrontFacing) discard;" +
                    "    gl_FragColor = u_light_ambientColor;" +
                    "}";

    private int mAttributesVertexHandle;
    private int mUniformLightAmbientColorHandle;
    private int mUniformMvMatrixHandle;
    private int mUniformMvpMatrixHandle;
    private int mProgram;

    /**
     * Filled by push, one line per plane, and read on every draw.
     */
    public List<GLDataLine> meshLineData;
    public List<GLDataPlane> meshPlaneData;

    //--------------------------------------------------------------------------

    public GLRenderableFloor()
    {
        hasBeenInit = false;

        meshLineData    = new ArrayList<GLDataLine>();
        meshPlaneData   = new ArrayList<GLDataPlane>();
    }

    /**
     * Neither argument is checked; a null entry would fail in draw when its shouldBeDisplayed
     * field is read.
     */
    public void push(GLDataPlane dtPlane,GLDataLine dtLine)
    {
        meshPlaneData.add(dtPlane);

        meshLineData.add(dtLine);
    }

    /**
     * Compiles and links the single program and caches its locations; it must run while the GL
     * context is current, which is why draw calls it.
     */
    private void init()
    {

        int mVertexShader   = ManikinGLRenderer.loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
        int mFragmentShader = ManikinGLRenderer.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);

        // PLANES !!!
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, mVertexShader);
        GLES20.glAttachShader(mProgram, mFragmentShader);
        GLES20.glLinkProgram(mProgram);
        GLES20.glUseProgram(mProgram);

        // For the shape.
        mUniformLightAmbientColorHandle = GLES20.glGetUniformLocation(mProgram, "u_light_ambientColor");
        mUniformMvMatrixHandle          = GLES20.glGetUniformLocation(mProgram, "u_mvMatrix");
        mUniformMvpMatrixHandle         = GLES20.glGetUniformLocation(mProgram, "u_mvpMatrix");
        ManikinGLRenderer.checkGlError("glGetUniformLocation");

        mAttributesVertexHandle = GLES20.glGetAttribLocation(mProgram, "a_vertex");
        ManikinGLRenderer.checkGlError("glGetAttribLocation");
    }

    @Override
    public void draw(float[] mvMatrix, float[] mvpMatrix, float[] normalMatrix)
    {

        // init runs only on the first call, so the program is created in the drawing context and
        // reused afterwards.
        if(!hasBeenInit)
        {
            init();
            hasBeenInit = true;
        }

        // Planes !!!!
        GLES20.glUseProgram(mProgram);
        GLES20.glEnableVertexAttribArray(mAttributesVertexHandle);
        ManikinGLRenderer.checkGlError("glEnableVertexAttribArray");

        GLES20.glUniformMatrix4fv(mUniformMvMatrixHandle, 1, false, mvMatrix, 0);
        GLES20.glUniformMatrix4fv(mUniformMvpMatrixHandle, 1, false, mvpMatrix, 0);

        GLES20.glEnable(GLES20.GL_BLEND);

        // Planes are drawn before lines, so lines blend over the planes; a mesh whose init returns
        // false is skipped and tried again next frame.
        for(GLDataPlane m:meshPlaneData)

            if(m.shouldBeDisplayed && (m.hasBeenInit || m.init()))
            {
                //
                // Bind vertex positions.
                //

                GLES20.glVertexAttribPointer(
                        mAttributesVertexHandle,
                        COORDS_PER_VERTEX,
                        GLES20.GL_FLOAT,
                        false,
                        12,
                        m.VertexBuffer);

                ManikinGLRenderer.checkGlError("glVertexAttribPointer");

                //
                // Set the ambient color of the object.
                //
                GLES20.glUniform4fv(mUniformLightAmbientColorHandle, 1, m.ambientColor, 0);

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

        for(GLDataLine m : meshLineData)

            if (m.shouldBeDisplayed && (m.hasBeenInit || m.init())) {
                //
                // Bind vertex positions.
                //

                GLES20.glVertexAttribPointer(
                        mAttributesVertexHandle,
                        COORDS_PER_VERTEX,
                        GLES20.GL_FLOAT,
                        false,
                        12,
                        m.VertexBuffer);

                ManikinGLRenderer.checkGlError("glVertexAttribPointer");

                //
                // Set the ambient color of the object.
                //
                GLES20.glUniform4fv(mUniformLightAmbientColorHandle, 1, m.ambientColor, 0);

                //
                // Draw the lines.
                //
                GLES20.glLineWidth(m.lineWidth);
                // The index count is indexData.length read as unsigned shorts, so one mesh can
                // address at most 65536 vertices.
                GLES20.glDrawElements(
                        GLES20.GL_LINES,
                        m.indexData.length,
                        GLES20.GL_UNSIGNED_SHORT,
                        m.IndexBuffer);

                ManikinGLRenderer.checkGlError("glDrawElements");
                // Restores the default width so later line draws are not widened.
                GLES20.glLineWidth(1);

            }

        // Blending and the vertex array are switched off at the end so the renderables that follow
        // do not inherit them.
        GLES20.glDisable(GLES20.GL_BLEND);

        GLES20.glDisableVertexAttribArray(mAttributesVertexHandle);
        ManikinGLRenderer.checkGlError("glDisableVertexAttribArray");
    }
}
