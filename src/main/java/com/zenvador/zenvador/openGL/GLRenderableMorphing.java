/*
 * Draws pairs of meshes that blend on the GPU from a reference shape to a destination shape. push
 * records each pair with a vertical offset taken from the difference of their y-extents, and
 * setTime stores a blend factor clamped to 0..1. On its first call, draw builds the shader
 * program. For every visible pair it binds both meshes' positions and normals as separate
 * attributes, and the vertex shader mixes them by that factor. The fragment shader lights each
 * pixel with ambient, diffuse and a half-vector specular term, optionally using a texture.
 */
package com.zenvador.zenvador.openGL;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.List;

public class GLRenderableMorphing extends GLRenderable
{
    // GLES Shader Variables
    private int  mAttributesNormalDstHandle;
    /**
     * Attribute locations filled in by init; each ref/dst pair feeds one mix() in the vertex
     * shader.
     */
    private int  mAttributesVertexDstHandle;
    private int  mAttributesNormalRefHandle;
    private int  mAttributesVertexRefHandle;
    private int  mAttributesTexCoordHandle;
    /**
     * Uniform locations looked up by init; glGetUniformLocation gives -1 for a name the linked
     * program does not use.
     */
    private int mUniformTimeHandle;
    private int mUniformFeetOffsetHandle;
    private int mUniformMaterialShininessHandle;
    private int mUniformUseTextureHandle;

    /**
     * Float counts per vertex; strides in draw are these counts times 4 bytes per float, so 3
     * floats give a 12-byte stride.
     */
    static final int  COORDS_PER_VERTEX  = 3;
    static final int  NORMALS_PER_VERTEX = 3;
    static final int  TEXTURE_PER_VERTEX = 2;

    /**
     * Lowers the dst vertex by u_feetOffset, then blends: u_time 0 gives ref and 1 gives the
     * shifted dst. For example, ref y 1.0, dst y 2.0, offset 0.2 and time 0.5 give (1.0 + 1.8) / 2
     * = 1.4. The blended normal is normalized after the normal matrix because a linear mix of two
     * unit normals is usually shorter than 1.
     */
    private final String vertexShaderCode =
            "precision highp float;\n" +
            "attribute vec4 a_vertex_ref;" +
                    "attribute vec3 a_normal_ref;" +
                    "attribute vec4 a_vertex_dst;" +
                    "attribute vec3 a_normal_dst;" +
                    "attribute vec2 a_texCoord;" +
            "uniform float u_material_shininess;" +
                    "uniform vec4 u_light_position;" +
                    "uniform vec4 u_light_ambientColor;" +
                    "uniform vec4 u_light_diffuseColor;" +
                    "uniform vec4 u_light_specularColor;" +

                    "uniform mat4 u_mvMatrix;" +
                    "uniform mat4 u_mvpMatrix;" +
                    "uniform mat3 u_normalMatrix;" +

                    "uniform float u_time;" +
                    "uniform float u_feetOffset;" +
                    "uniform bool u_useTexture;" +
                    "uniform sampler2D u_textureSampler;" +

                    "varying vec3 v_ecPosition3;" +
                    "varying vec3 v_normal;" +
                    "varying vec2 v_texCoord;" +

                    "void main()" +
                    "{" +
                    "    vec4 vertex_dst=a_vertex_dst;" +
                    "    vertex_dst.y-=u_feetOffset;" +

                    "    vec4 vertex_mix=mix(a_vertex_ref, vertex_dst, u_time);" +
                    "    vec3 normal_mix=mix(a_normal_ref, a_normal_dst, u_time);" +

                    "    v_normal = normalize(u_normalMatrix * normal_mix);" +
                    "    vec4 ecPosition4 = u_mvMatrix * vertex_mix;" +
                    "    v_ecPosition3 = ecPosition4.xyz / ecPosition4.w;" +
                    "    v_texCoord = a_texCoord;" +
                    "    gl_Position = u_mvpMatrix * vertex_mix;" +
                    "}";

    /**
     * select(a,b,value) gives b when value is true (a + 1*(b-a)) and a when false, so back faces
     * use the flipped normal and light like front faces. The base colour is the diffuse colour
     * unless a texture is on. Ambient is added afterwards, and alpha is forced to 1.
     */
    private final String fragmentShaderCode =
            "precision highp float;\n" +
                    "#define select(a,b,value) (a+(float(value)*(b-a)))\n"+
                    "uniform float u_material_shininess;" +
                    "uniform vec4 u_light_position;" +
                    "uniform vec4 u_light_ambientColor;" +
                    "uniform vec4 u_light_diffuseColor;" +
                    "uniform vec4 u_light_specularColor;" +
                    "uniform mat4 u_mvMatrix;" +
                    "uniform mat4 u_mvpMatrix;" +
                    "uniform mat3 u_normalMatrix;" +
                    "uniform float u_time;" +
                    "uniform float u_feetOffset;" +
                    "uniform sampler2D u_textureSampler;"+
                    "uniform bool  u_useTexture;"+
                    "varying vec3 v_ecPosition3;" +
                    "varying vec3 v_normal;" +
                    "varying vec2 v_texCoord;" +
                    "void main() {" +
                    "    vec4 color;"+
                    "    vec3 dir_normal = select(-v_normal,v_normal,gl_FrontFacing) ;" +
                    "    vec3 L          = normalize ( ( u_light_position.xyz ) - v_ecPosition3 ) ;" +
                    "    vec3 N          = normalize ( dir_normal ) ;" +
                    "    vec3 E          = normalize ( -v_ecPosition3 ) ;" +
                    "    vec3 H          = normalize ( E + L ) ;" +
                    "    vec4 Ispec = u_light_specularColor*pow(max(dot(N,H),0.0), u_material_shininess);" +
                    "    color = u_light_diffuseColor ;"+
                    "    if (u_useTexture==true)"+
                    "    {"+
                    "        color = texture2D(u_textureSampler, v_texCoord);"+
                    "    }"+
                     "    color = u_light_ambientColor + color*max(dot(N,L),0.0) + Ispec;" +
                     "    color.a=1.0;"+
                     "    gl_FragColor = color;" +
                    "}";

    public static final String  TAG      = "GLRenderableMorphing";

    /**
     * One entry per push call; draw renders them in insertion order.
     */
    public List<CEmbMeshSet> meshData;
    /**
     * Blend factor sent as u_time to every pair; setTime keeps it within 0..1.
     */
    private float morphingTime = 0.0f;

    boolean shouldInitBitmap = false;
    /**
     * Set by draw right after init, so the program is built only once.
     */
    boolean hasBeenInit = false;
    private int  mProgram;
    private int  mUniformLightPositionHandle;
    private int  mUniformLightAmbientColorHandle;
    private int  mUniformLightDiffuseColorHandle;
    private int  mUniformLightSpecularColorHandle;
    private int  mUniformMvMatrixHandle;
    private int  mUniformMvpMatrixHandle ;
    private int  mUniformNormalMatrixHandle;
    private int  mUniformTextureSamplerHandle;

    public GLRenderableMorphing()
    {
        meshData = new ArrayList<>();
    }

    /**
     * Keeps the ref mesh as given and pairs it with dst. Both position arrays must be non-null
     * because they are read here.
     */
    public void push(GLDataSolid meshRef, GLDataSolid meshDst)
    {
        CEmbMeshSet mset = new CEmbMeshSet();
        mset.meshRef = meshRef;
        mset.meshDst = meshDst;
        // The dst mesh's positions become a separate copy of its own positions, no longer shared
        // with the body it was cloned from.
        mset.meshDst.positionData = mset.meshDst.positionData.clone();

        // Ref is passed first, so a ref taller than dst gives a positive offset, which the shader
        // subtracts from dst y.
        mset.feetOffset = getAvgBox(meshRef.positionData, meshDst.positionData);
        meshData.add(mset);
    }


    /**
     * Compiles both shader sources, links them into mProgram and caches every attribute and
     * uniform location. It is only called by draw on its first run, where GL calls are being
     * issued.
     */
    private void init()
    {
        //prepare shaders and OpenGL program

        int vertexShader = ManikinGLRenderer.loadShader(
                GLES20.GL_VERTEX_SHADER,
                vertexShaderCode);
        int fragmentShader = ManikinGLRenderer.loadShader(
                GLES20.GL_FRAGMENT_SHADER,
                fragmentShaderCode);

        mProgram = GLES20.glCreateProgram();             // create empty OpenGL Program
        GLES20.glAttachShader(mProgram, vertexShader);   // add the vertex shader to program
        GLES20.glAttachShader(mProgram, fragmentShader); // add the fragment shader to program
        GLES20.glLinkProgram(mProgram);                  // create OpenGL program executables
        GLES20.glUseProgram(mProgram);                  // use the program

        // initialise var holders for our shader
        mUniformMaterialShininessHandle = GLES20.glGetUniformLocation(mProgram, "u_material_shininess");


        mUniformLightPositionHandle = GLES20.glGetUniformLocation(mProgram, "u_light_position");
        mUniformLightAmbientColorHandle = GLES20.glGetUniformLocation(mProgram, "u_light_ambientColor");
        mUniformLightDiffuseColorHandle = GLES20.glGetUniformLocation(mProgram, "u_light_diffuseColor");
        mUniformLightSpecularColorHandle = GLES20.glGetUniformLocation(mProgram, "u_light_specularColor");
        mUniformMvMatrixHandle = GLES20.glGetUniformLocation(mProgram, "u_mvMatrix");
        mUniformMvpMatrixHandle = GLES20.glGetUniformLocation(mProgram, "u_mvpMatrix");
        mUniformNormalMatrixHandle = GLES20.glGetUniformLocation(mProgram, "u_normalMatrix");

        mUniformTimeHandle = GLES20.glGetUniformLocation(mProgram, "u_time");
        mUniformFeetOffsetHandle = GLES20.glGetUniformLocation(mProgram, "u_feetOffset");

        mUniformTextureSamplerHandle = GLES20.glGetUniformLocation(mProgram, "u_textureSampler");
        mUniformUseTextureHandle = GLES20.glGetUniformLocation(mProgram, "u_useTexture");

        // Checked once after all uniform lookups, so a reported error may come from any of them.
        ManikinGLRenderer.checkGlError("glGetUniformLocation");

        mAttributesVertexRefHandle = GLES20.glGetAttribLocation(mProgram, "a_vertex_ref");
        mAttributesNormalRefHandle = GLES20.glGetAttribLocation(mProgram, "a_normal_ref");

        mAttributesVertexDstHandle = GLES20.glGetAttribLocation(mProgram, "a_vertex_dst");
        mAttributesNormalDstHandle = GLES20.glGetAttribLocation(mProgram, "a_normal_dst");

        mAttributesTexCoordHandle  = GLES20.glGetAttribLocation(mProgram, "a_texCoord");

        ManikinGLRenderer.checkGlError("glGetAttribLocation");

    }

    /**
     * Matrices are set once before the loop because uniform values stay in the program across the
     * per-pair draw calls.
     */
    @Override
    public void draw(float[] mvMatrix, float[] mvpMatrix, float[] normalMatrix)
    {
        // The program is created lazily here rather than in the constructor, so no GL call runs
        // until drawing starts.
        if (!hasBeenInit)
        {
            init();
            hasBeenInit=true;
        }

        GLES20.glUseProgram(mProgram);

        GLES20.glEnableVertexAttribArray(mAttributesVertexRefHandle);
        GLES20.glEnableVertexAttribArray(mAttributesNormalRefHandle);

        GLES20.glEnableVertexAttribArray(mAttributesVertexDstHandle);
        GLES20.glEnableVertexAttribArray(mAttributesNormalDstHandle);

        GLES20.glEnableVertexAttribArray(mAttributesTexCoordHandle);

        ManikinGLRenderer.checkGlError("glEnableVertexAttribArray");

        GLES20.glUniformMatrix4fv(mUniformMvMatrixHandle, 1, false, mvMatrix, 0);
        GLES20.glUniformMatrix4fv(mUniformMvpMatrixHandle, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix3fv(mUniformNormalMatrixHandle, 1, false, normalMatrix, 0);

        // Depth testing is enabled on every call and left enabled afterwards.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);

        for (CEmbMeshSet mset:meshData)
        {
            GLDataSolid asset = mset.meshRef ;
            GLDataSolid assetDst = mset.meshDst ;

            // A pair is drawn only when both of its meshes are marked displayed.
            if (asset.shouldBeDisplayed && assetDst.shouldBeDisplayed)
            {

                boolean isReady = asset.hasBeenInit && assetDst.hasBeenInit;

                // Both meshes' flags are checked for readiness. Otherwise both are initialised,
                // dst only if ref succeeds. A failed init hides its mesh, so the pair is skipped
                // from then on.
                if (isReady || (asset.init() && assetDst.init()) )
                {
                    // Vertex i of ref is mixed with vertex i of dst, and only ref's indices are
                    // used. Both meshes therefore need the same vertex count and order.
                    GLES20.glVertexAttribPointer(mAttributesVertexRefHandle, COORDS_PER_VERTEX,
                            GLES20.GL_FLOAT, false,
                            COORDS_PER_VERTEX * 4, asset.VertexBuffer);

                    // The stride uses COORDS_PER_VERTEX, which equals NORMALS_PER_VERTEX at 3, so
                    // it is 12 bytes.
                    GLES20.glVertexAttribPointer(mAttributesNormalRefHandle, NORMALS_PER_VERTEX,
                            GLES20.GL_FLOAT, false,
                            COORDS_PER_VERTEX * 4, asset.NormalBuffer);

                    GLES20.glVertexAttribPointer(mAttributesVertexDstHandle, COORDS_PER_VERTEX,
                            GLES20.GL_FLOAT, false,
                            COORDS_PER_VERTEX * 4, assetDst.VertexBuffer);

                    GLES20.glVertexAttribPointer(mAttributesNormalDstHandle, NORMALS_PER_VERTEX,
                            GLES20.GL_FLOAT, false,
                            COORDS_PER_VERTEX * 4, assetDst.NormalBuffer);

                    // Texture coordinates come from ref alone, packed at 2 floats, which is 8
                    // bytes per vertex.
                    GLES20.glVertexAttribPointer(mAttributesTexCoordHandle, TEXTURE_PER_VERTEX,
                            GLES20.GL_FLOAT, false,
                            2 * 4, asset.TextureBuffer);
                    ManikinGLRenderer.checkGlError("glVertexAttribPointer");


                    // Every mesh gets the same shininess exponent of 300.
                    GLES20.glUniform1f(mUniformMaterialShininessHandle, 300);

                    // Light position and colours come from the ref mesh; the dst mesh's values are
                    // not used.
                    GLES20.glUniform4fv(mUniformLightPositionHandle, 1, asset.lightPosition, 0);
                    GLES20.glUniform4fv(mUniformLightAmbientColorHandle, 1, asset.ambientColor, 0);
                    GLES20.glUniform4fv(mUniformLightDiffuseColorHandle, 1, asset.diffuseColor, 0);
                    GLES20.glUniform4fv(mUniformLightSpecularColorHandle, 1, asset.specularColor, 0);

                    // Time is shared by all pairs, while the feet offset is per pair.
                    GLES20.glUniform1f(mUniformTimeHandle, morphingTime);
                    GLES20.glUniform1f(mUniformFeetOffsetHandle, mset.feetOffset);


                    // The texture is bound to unit 0, and the sampler uniform below is set to 0 to
                    // read from it.
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, asset.mTextureHandle[0]);

                    GLES20.glUniform1i(mUniformTextureSamplerHandle, 0);
                    // A handle of 0 means no texture, so the shader falls back to the diffuse
                    // colour.
                    GLES20.glUniform1i(mUniformUseTextureHandle, asset.mTextureHandle[0] != 0 ? 1 : 0);
                    ManikinGLRenderer.checkGlError("glUniform");

                    // Draws ref's index count with 16-bit indices, so at most 65536 vertices can
                    // be addressed.
                    GLES20.glDrawElements(GLES20.GL_TRIANGLES, asset.indexData.length,
                            GLES20.GL_UNSIGNED_SHORT,  asset.IndexBuffer);
                    ManikinGLRenderer.checkGlError("glDrawElements");
                }
            }
        }

        // Leaves these attribute arrays disabled for whatever draws next.
        GLES20.glDisableVertexAttribArray(mAttributesVertexRefHandle);
        GLES20.glDisableVertexAttribArray(mAttributesNormalRefHandle);

        GLES20.glDisableVertexAttribArray(mAttributesVertexDstHandle);
        GLES20.glDisableVertexAttribArray(mAttributesNormalDstHandle);

        GLES20.glDisableVertexAttribArray(mAttributesTexCoordHandle);

        ManikinGLRenderer.checkGlError("glDisableVertexAttribArray");


    }

    /**
     * Clamps the blend factor: -0.3 becomes 0, 1.4 becomes 1, and 0.25 is kept.
     */
    public void setTime(float time)
    {
        if (time<0.0f)
            time=0.0f;

        if (time>1.0f)
            time=1.0f;

        morphingTime=time;
    }

    // half the difference between two vertical (y) extents of the vertex data
    private float getAvgBox(float [] verticesPrev, float [] verticesNow)
    {
        // The sentinels are replaced by the first y read. If an array has fewer than two floats,
        // its loop never runs and the result is not a finite number.
        float minYPrev=Float.MAX_VALUE;
        float maxYPrev=-Float.MAX_VALUE;

        float minY=Float.MAX_VALUE;
        float maxY=-Float.MAX_VALUE;

        // Starting at 1 and stepping by 3 visits only the y of each x,y,z triple; for example,
        // [x0,y0,z0,x1,y1,z1] visits indices 1 and 4.
        for (int i=1;i<verticesPrev.length;i+=3)
        {
            if (minYPrev>verticesPrev[i]) minYPrev=verticesPrev[i];
            if (maxYPrev<verticesPrev[i]) maxYPrev=verticesPrev[i];
        }

        for (int i=1;i<verticesNow.length;i+=3)
        {
            if (minY>verticesNow[i]) minY=verticesNow[i];
            if (maxY<verticesNow[i]) maxY=verticesNow[i];
        }

        // Example: ref y spans 0..2 (height 2) and dst y spans 0..1.6 (height 1.6), giving (2 -
        // 1.6) * 0.5 = 0.2.
        return (maxYPrev -minYPrev -(maxY-minY))*0.5f;
    }

    /**
     * Holds one ref/dst pair and the offset push computed for it.
     */
    class CEmbMeshSet
    {
        GLDataSolid     meshDst     ;
        GLDataSolid     meshRef     ;
        float        feetOffset  ;
    }
}
