/*
 * Draws a list of solid meshes with one shared shader program that lights each fragment with an
 * ambient, a diffuse and a specular (half-vector) term, optionally taking the base colour from a
 * texture. The program is compiled and its handles are looked up lazily on the first draw, on the
 * GL thread. Meshes are queued with push. Each draw sets the shared matrices once, then, for every
 * visible mesh in list order, binds that mesh's buffers, light colours and texture and issues an
 * indexed triangle draw.
 */
package com.zenvador.zenvador.openGL;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.List;

public class GLRenderableSolid extends GLRenderable {
    /**
     * The vertex stage turns the normal into eye space with the normal matrix, passes the
     * eye-space position (divided by w) and the texture coordinate on to the fragment stage, and
     * projects the vertex with the model-view-projection matrix.
     */
    private final String vertexShaderCode =
            "precision highp float;" +
                    "attribute vec4 a_vertex;" +
                    "attribute vec3 a_normal;" +
                    "attribute vec2 a_texCoord;" +
                    "uniform float u_material_shininess;" +
                    "uniform vec4 u_light_position;" +
                    "uniform vec4 u_light_ambientColor;" +
                    "uniform vec4 u_light_diffuseColor;" +
                    "uniform vec4 u_light_specularColor;" +
                    "uniform mat4 u_mvMatrix;" +
                    "uniform mat4 u_mvpMatrix;" +
                    "uniform mat3 u_normalMatrix;" +
                    "uniform bool u_useTexture;" +
                    "uniform sampler2D u_textureSampler;" +
                    "varying vec3 v_ecPosition3;" +
                    "varying vec3 v_normal;" +
                    "varying vec2 v_texCoord;" +
                    "void main()" +
                    "{" +
                    "    v_normal = normalize(u_normalMatrix * a_normal);" +
                    "    vec4 ecPosition4 = u_mvMatrix * a_vertex;" +
                    "    v_texCoord = a_texCoord;" +
                    "    v_ecPosition3 = ecPosition4.xyz / ecPosition4.w;" +
                    "    gl_Position = u_mvpMatrix * a_vertex;" +
                    "}";

    /**
     * The select macro computes a+value*(b-a), so a front-facing fragment (value 1) keeps v_normal
     * and a back-facing one (value 0) uses -v_normal, lighting both sides of a surface. Lighting
     * is done in eye space, where the eye sits at the origin, so E is the negated position.
     * Example: with ambient 0.1, base 0.8, dot(N,L)=0.5 and no highlight, a channel ends at
     * 0.1+0.4=0.5. Alpha is forced to 1 so the renderer's blending never makes the mesh
     * see-through.
     */
    private final String fragmentShaderCode =
            "precision highp float;\n" +
                    "#define select(a,b,value) (a+(float(value)*(b-a)))\n" +
                    "uniform float u_material_shininess;" +
                    "uniform vec4 u_light_position;" +
                    "uniform vec4 u_light_ambientColor;" +
                    "uniform vec4 u_light_diffuseColor;" +
                    "uniform vec4 u_light_specularColor;" +
                    "uniform mat4 u_mvMatrix;" +
                    "uniform mat4 u_mvpMatrix;" +
                    "uniform mat3 u_normalMatrix;" +
                    "uniform sampler2D u_textureSampler;" +
                    "uniform bool  u_useTexture;" +
                    "varying vec3 v_ecPosition3;" +
                    "varying vec3 v_normal;" +
                    "varying vec2 v_texCoord;" +
                    "void main() {" +
                    "    vec4 color;" +
                    "    vec3 dir_normal = select(-v_normal, v_normal,gl_FrontFacing) ;" +
                    "    vec3 L          = normalize ( ( u_light_position.xyz ) - v_ecPosition3 ) ;" +
                    "    vec3 N          = normalize ( dir_normal ) ;" +
                    "    vec3 E          = normalize ( -v_ecPosition3 ) ;" +
                    "    vec3 H          = normalize ( E + L ) ;" +
                    "    vec4 Ispec = u_light_specularColor*pow(max(dot(N,H),0.0), u_material_shininess);" +
                    "    color = u_light_diffuseColor ;" +
                    "    if (u_useTexture==true)" +
                    "    {" +
                    "        color = texture2D(u_textureSampler, v_texCoord);" +
                    "    }" +
                    "    color = u_light_ambientColor + color*max(dot(N,L),0.0) + Ispec;" +
                    "    color.a=1.0;" +
                    "    gl_FragColor = color;" +
                    "}";

    public static final String TAG = "GLRenderableSolid";

    /**
     * Drawn in insertion order on every draw call.
     */
    public List<GLDataSolid> meshData;
    boolean shouldInitBitmap = false;
    /**
     * Becomes true after the first init, so the program is built only once per instance.
     */
    boolean hasBeenInit = false;

    private int mProgram;

    private int mUniformMaterialShininessHandle;

    private int mUniformLightPositionHandle;
    private int mUniformLightAmbientColorHandle;
    private int mUniformLightDiffuseColorHandle;
    private int mUniformLightSpecularColorHandle;

    private int mUniformMvMatrixHandle;
    private int mUniformMvpMatrixHandle;
    private int mUniformNormalMatrixHandle;

    private int mUniformTextureSamplerHandle;
    private int mUniformUseTextureHandle;

    private int mAttributesVertexHandle;
    private int mAttributesNormalHandle;
    private int mAttributesTexCoordHandle;

    /**
     * These component counts match the byte strides in draw: 3*4 for positions and normals, 2*4
     * for texture coordinates, since a float is 4 bytes.
     */
    static final int COORDS_PER_VERTEX = 3;
    static final int NORMALS_PER_VERTEX = 3;
    static final int TEXTURE_PER_VERTEX = 2;

    public GLRenderableSolid()
    {
         this.meshData = new ArrayList<>();
    }

    /**
     * GPU-side setup of the mesh is deferred: draw calls data.init() the first time the mesh is
     * visible.
     */
    public void push(GLDataSolid data)
    {
        this.meshData.add(data);
    }


    /**
     * Needs a current GL context, which is why it runs from draw. A shader that fails to compile
     * comes back from loadShader as 0. The program must be linked before the location queries, and
     * a name the linker drops yields -1.
     */
    private void init() {

        int vertexShader = ManikinGLRenderer.loadShader(GLES20.GL_VERTEX_SHADER,
                vertexShaderCode);
        int fragmentShader = ManikinGLRenderer.loadShader(GLES20.GL_FRAGMENT_SHADER,
                fragmentShaderCode);

        // create empty OpenGL ES Program
        mProgram = GLES20.glCreateProgram();

        // add the vertex shader to program
        GLES20.glAttachShader(mProgram, vertexShader);

        // add the fragment shader to program
        GLES20.glAttachShader(mProgram, fragmentShader);

        // creates OpenGL ES program executables
        GLES20.glLinkProgram(mProgram);

        GLES20.glUseProgram(mProgram);


        mUniformMaterialShininessHandle = GLES20.glGetUniformLocation(mProgram, "u_material_shininess");
        mUniformLightPositionHandle = GLES20.glGetUniformLocation(mProgram, "u_light_position");
        mUniformLightAmbientColorHandle = GLES20.glGetUniformLocation(mProgram, "u_light_ambientColor");
        mUniformLightDiffuseColorHandle = GLES20.glGetUniformLocation(mProgram, "u_light_diffuseColor");
        mUniformLightSpecularColorHandle = GLES20.glGetUniformLocation(mProgram, "u_light_specularColor");
        mUniformMvMatrixHandle = GLES20.glGetUniformLocation(mProgram, "u_mvMatrix");
        mUniformMvpMatrixHandle = GLES20.glGetUniformLocation(mProgram, "u_mvpMatrix");
        mUniformNormalMatrixHandle = GLES20.glGetUniformLocation(mProgram, "u_normalMatrix");

        mUniformTextureSamplerHandle = GLES20.glGetUniformLocation(mProgram, "u_textureSampler");
        mUniformUseTextureHandle = GLES20.glGetUniformLocation(mProgram, "u_useTexture");

        // Drains and logs every pending GL error from the queries above.
        ManikinGLRenderer.checkGlError("glGetUniformLocation");

        mAttributesVertexHandle = GLES20.glGetAttribLocation(mProgram, "a_vertex");
        mAttributesNormalHandle = GLES20.glGetAttribLocation(mProgram, "a_normal");
        mAttributesTexCoordHandle = GLES20.glGetAttribLocation(mProgram, "a_texCoord");

        ManikinGLRenderer.checkGlError("glGetAttribLocation");


    }

    /**
     * Receives the renderer's column-major matrices: 16 floats for the model-view and
     * model-view-projection matrices and 9 for the normal matrix.
     */
    @Override
    public void draw(float[] mvMatrix, float[] mvpMatrix, float[] normalMatrix) {

        if (!hasBeenInit)
        {
            init();
            hasBeenInit = true;
        }

        // Bound on every call because another renderable may have switched the program since the
        // last frame.
        GLES20.glUseProgram(mProgram);


        // Enable a handle to the vertices
        GLES20.glEnableVertexAttribArray(mAttributesVertexHandle);

        // Enable a handle to the normals
        GLES20.glEnableVertexAttribArray(mAttributesNormalHandle);

        // Enable a handle to the texture coordinates
        GLES20.glEnableVertexAttribArray(mAttributesTexCoordHandle);

        ManikinGLRenderer.checkGlError("glEnableVertexAttribArray");

        // The matrices are the same for all meshes, so they are set once outside the loop;
        // transpose is false because the arrays are already column-major.
        GLES20.glUniformMatrix4fv(mUniformMvMatrixHandle, 1, false, mvMatrix, 0);
        GLES20.glUniformMatrix4fv(mUniformMvpMatrixHandle, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix3fv(mUniformNormalMatrixHandle, 1, false, normalMatrix, 0);

        GLES20.glEnable(GLES20.GL_DEPTH_TEST);

        for (GLDataSolid data : this.meshData) {
            // skip hidden meshes and meshes whose buffers could not be initialised
            if (!data.shouldBeDisplayed || ((data.hasBeenInit != true) && (data.init() != true))) {
                continue;
            }

            // The buffers are read from client memory at draw time, so each mesh's buffers must
            // stay valid until glDrawElements returns.
            GLES20.glVertexAttribPointer(mAttributesVertexHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, 3 * 4, data.VertexBuffer);
            GLES20.glVertexAttribPointer(mAttributesNormalHandle, NORMALS_PER_VERTEX, GLES20.GL_FLOAT, false, 3 * 4, data.NormalBuffer);
            GLES20.glVertexAttribPointer(mAttributesTexCoordHandle, TEXTURE_PER_VERTEX, GLES20.GL_FLOAT, false, 2 * 4, data.TextureBuffer);
            ManikinGLRenderer.checkGlError("glVertexAttribPointer");


            // One fixed exponent for all meshes; a larger value gives a smaller, sharper
            // highlight.
            GLES20.glUniform1f(mUniformMaterialShininessHandle, 300.0f);
            // The shader subtracts the eye-space fragment position from the light's xyz, so the
            // light position is taken in eye space and moves with the camera.
            GLES20.glUniform4fv(mUniformLightPositionHandle, 1, data.lightPosition, 0);
            GLES20.glUniform4fv(mUniformLightAmbientColorHandle, 1, data.ambientColor, 0);
            GLES20.glUniform4fv(mUniformLightDiffuseColorHandle, 1, data.diffuseColor, 0);
            GLES20.glUniform4fv(mUniformLightSpecularColorHandle, 1, data.specularColor, 0);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, data.mTextureHandle[0]);
            GLES20.glUniform1i(mUniformTextureSamplerHandle, 0);
            // Texturing needs both the flag and a non-zero texture name, since 0 names no texture
            // in GL; for example, useTexture true with handle 0 sends 0, and the diffuse colour is
            // used.
            GLES20.glUniform1i(mUniformUseTextureHandle, (data.useTexture && (data.mTextureHandle[0] != 0)) ? 1 : 0);
            ManikinGLRenderer.checkGlError("glUniform");
            // The count is the number of indices, not triangles: a cube with 12 triangles has 36.
            // Unsigned shorts limit a mesh to vertex indices 0 to 65535.
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, data.indexData.length, GLES20.GL_UNSIGNED_SHORT, data.IndexBuffer);


            ManikinGLRenderer.checkGlError("glDrawElements");

        }
        // Disable vertex array

        GLES20.glDisableVertexAttribArray(mAttributesVertexHandle);
        // Disabled after the loop so that later renderables do not inherit arrays still pointing
        // at these buffers.
        GLES20.glDisableVertexAttribArray(mAttributesNormalHandle);
        GLES20.glDisableVertexAttribArray(mAttributesTexCoordHandle);
        ManikinGLRenderer.checkGlError("glDisableVertexAttribArray");

    }

}
