package com.zenvador.zenvador.openGL;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ManikinGLRenderer implements GLSurfaceView.Renderer {


    public static final String TAG = "ManikinGLRenderer";
    /**
     * The camera sits 10 units from the origin, so with near 5 and far 15 only points within 5
     * units of the origin along the view axis are drawn. Zoom scales the model against that range.
     */
    public static final float zFAR = 15f;
    public static final float zNEAR = 5f;

    private float[] pMatrix = new float[16];
    private float[] mvMatrix = new float[16];
    private float[] mvpMatrix = new float[16];
    private float[] normalMatrix = new float[9];


    // Create angles for rotation matrix
    public float mInitialAnglePhi = 46;
    public float mInitialAngleTheta = 22.5f;
    public float mInitialPanX = 0f;
    public float mInitialPanY = 0f;
    public float mInitialZoomLevel = 1.6f;

    /**
     * These are copied once at construction. Changing the mInitial fields later does not move the
     * current view.
     */
    private float mAnglePhi = mInitialAnglePhi;
    private float mAngleTheta = mInitialAngleTheta;
    private float mPanX = mInitialPanX;
    private float mPanY = mInitialPanY;
    private float mZoomLevel = mInitialZoomLevel;

    public List<GLRenderable> drawableList = new ArrayList<GLRenderable>();


    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {

        GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);

        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LESS);


        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);


        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

    }

    @Override
    public void onDrawFrame(GL10 unused) {


        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        float[] scratchTrans = new float[16];

        // Set the camera position (View matrix)
        Matrix.setIdentityM(scratchTrans, 0);
        Matrix.translateM(scratchTrans, 0, mPanX, mPanY, -10.0f);


        float[] scratch = new float[16];
        float[] scratch2 = new float[16];
        float[] scratch3 = new float[16];

        // Model rotation: phi around the Y axis, then theta around the X axis
        Matrix.setIdentityM(scratch, 0);

        // Since scaleM post-multiplies, vertices are scaled first, then rotated by phi about Y,
        // then by theta about X, then translated: mv = T * Rx(theta) * Ry(phi) * S.
        Matrix.setRotateM(scratch3, 0, mAnglePhi, 0.0f, 1.0f, 0.0f);
        Matrix.multiplyMM(scratch2, 0, scratch3, 0, scratch, 0);

        Matrix.setRotateM(scratch3, 0, mAngleTheta, 1.0f, 0.0f, 0.0f);
        Matrix.multiplyMM(scratch, 0, scratch3, 0, scratch2, 0);


        Matrix.scaleM(scratch, 0, mZoomLevel, mZoomLevel, mZoomLevel);

        // Combine the model transform with the camera translation,
        // then with the projection
        Matrix.multiplyMM(mvMatrix, 0, scratchTrans, 0, scratch, 0);


        Matrix.multiplyMM(mvpMatrix, 0, pMatrix, 0, mvMatrix, 0);

        // Normal matrix: inverse transpose of the upper 3x3 of the model-view matrix
        float[] normal = mvMatrix.clone();
        // Clearing translation and the last row leaves only rotation and scale. With uniform zoom
        // z, the inverse transpose scales normals by 1/z, which the vertex shader renormalizes.
        normal[3] = 0.0f;
        normal[7] = 0.0f;
        normal[11] = 0.0f;
        normal[12] = 0.0f;
        normal[13] = 0.0f;
        normal[14] = 0.0f;
        normal[15] = 1.0f;
        Matrix.invertM(scratch2, 0, normal, 0);
        Matrix.transposeM(normal, 0, scratch2, 0);

        // Copies columns 0 to 2 of the column-major 4x4 into the column-major 3x3 that
        // glUniformMatrix3fv reads without transposing.
        normalMatrix[0] = normal[0];
        normalMatrix[1] = normal[1];
        normalMatrix[2] = normal[2];
        normalMatrix[3] = normal[4];
        normalMatrix[4] = normal[5];
        normalMatrix[5] = normal[6];
        normalMatrix[6] = normal[8];
        normalMatrix[7] = normal[9];
        normalMatrix[8] = normal[10];






        // The loop iterates a snapshot, so renderables added or removed meanwhile are seen on the
        // next frame. An exception from one renderable is logged and the others still draw.
        List<GLRenderable> dl = new ArrayList<GLRenderable>(drawableList);
        for (GLRenderable x : dl)
        {
            try
            {
                x.draw(mvMatrix, mvpMatrix, normalMatrix);
            }catch (Exception e) {
                Log.e(TAG, "Could not draw " + x.getClass().getSimpleName(), e);
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        // Adjust the viewport based on geometry changes,
        // such as screen rotation

        GLES20.glViewport(0, 0, width, height);

        // Vertical field of view is 22 degrees. For example, 1080x1920 gives a ratio of 0.5625.
        float ratio = (float) width / height;
        // this projection matrix is applied to object coordinates
        // in the onDrawFrame() method
        Matrix.perspectiveM(pMatrix, 0, 22, ratio, zNEAR, zFAR);


    }

    /**
     * Returns 0 when compilation fails. The info log is printed only when it is non-empty.
     */
    public static int loadShader(int type, String shaderCode) {

        // create a vertex shader type (GLES20.GL_VERTEX_SHADER)
        // or a fragment shader type (GLES20.GL_FRAGMENT_SHADER)
        int shader = GLES20.glCreateShader(type);

        // add the source code to the shader and compile it
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);

        final int[] compileStatus = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
        // If the compilation failed, delete the shader.
        if (compileStatus[0] == 0) {
            final int[] infoLogLength = new int[1];

            GLES20.glGetShaderiv(shader, GLES20.GL_INFO_LOG_LENGTH, infoLogLength, 0);
            if (infoLogLength[0] > 0) {
                Log.e(TAG, "Could not compile shader " + type + ":");
                Log.e(TAG, GLES20.glGetShaderInfoLog(shader));
            }

            GLES20.glDeleteShader(shader);
            shader = 0;
        }
        return shader;
    }

    /**
     * glGetError returns one flag per call, so this loops until GL_NO_ERROR to clear them all.
     */
    static void checkGlError(final String glOperation) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, glOperation + ": glError " + error);
        }
    }

    public float getAngleTheta() {
        return mAngleTheta;
    }

    public float getAnglePhi() {
        return mAnglePhi;
    }


    public float getScale() {
        return mZoomLevel;
    }


    public float getPanX() {
        return mPanX;
    }

    public float getPanY() {
        return mPanY;
    }


    public void setAngle(float theta, float phi) {
        mAngleTheta = theta;
        mAnglePhi = phi;
    }

    public void setPan(float panX, float panY) {
        mPanX = panX;
        mPanY = panY;
    }

    public void setScale(float scale) {
        mZoomLevel = scale;
    }

    /**
     * Returns two points on the ray through the touch, in model coordinates since mvMatrix is
     * used: xy[0..3] from window depth -1 and xy[4..7] from depth 1, each divided by its w. Uses
     * the matrices of the last drawn frame.
     */
    public float[] unProjectPoint(PointF touch, int[] viewport) {
        float xy[] = new float[8];
        GLU.gluUnProject(touch.x, touch.y, -1.0f, mvMatrix, 0, pMatrix, 0, viewport, 0, xy, 0);
        GLU.gluUnProject(touch.x, touch.y, 1.0f, mvMatrix, 0, pMatrix, 0, viewport, 0, xy, 4);
        xy[0] /= xy[3];
        xy[1] /= xy[3];
        xy[2] /= xy[3];
        xy[3] = 1.0f;
        xy[4] /= xy[7];
        xy[5] /= xy[7];
        xy[6] /= xy[7];
        xy[7] = 1.0f;
        return xy;
    }


}
