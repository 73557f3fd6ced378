/*
 * Wraps one native snake object behind a long handle and converts between Java types and the flat
 * arrays the native side takes and returns. The constructor obtains the handle, every public
 * method passes it as the first argument of a native call, and release frees it and sets it to 0,
 * with finalize calling release. Images go across as OpenCV Mat addresses, points as {x, y} double
 * pairs, and silhouettes as flat double arrays that are unpacked into PointF arrays.
 */
package com.zenvador.photosequence;

import android.graphics.PointF;
import android.util.Pair;

import org.opencv.core.Mat;
import org.opencv.core.Point;

public class CPPSnakeHelper {

    static {
        System.loadLibrary("snake-jni");
    }

    /**
     * Handle to the native object, shared by all native calls of this instance; 0 means none was
     * created or it was already released, and the methods still pass it on in that state.
     */
    private long SnakeWrapperPtr = 0;

    protected native long SnakeWrapperConstructor();
    protected native void SnakeWrapperSetImages(long pSnakeWrapperPtr, long frontImage, long sideImage, long notflippedImage);
    protected native void SnakeWrapperInit(long pSnakeWrapperPtr, String _cachePath, boolean _ReuseCache);
    protected native void SnakeWrapperSetCurrentImageType(long pSnakeWrapperPtr, int _imageType);
    protected native double[] SnakeWrapperGetMoovingSilhouette(long pSnakeWrapperPtr);
    protected native double[] SnakeWrapperGetCurrentSilhouette(long pSnakeWrapperPtr);
    protected native void SnakeWrapperSetCurrentSilhouette(long pSnakeWrapperPtr, double[] _currentSilhouette);
    protected native void SnakeWrapperSetPOIPosition(long pSnakeWrapperPtr, int _position, double[] _p);
    /**
     * The two arrays are handed to the native code as given; CPOIPositionChanged, defined below,
     * is the element type expected for the POI array.
     */
    protected native void SnakeWrapperComputeAllPath(long pSnakeWrapperPtr, boolean[] _PathChanged, CPOIPositionChanged[] _POIChanged);
    protected native void SnakeWrapperPrepareEdition(long pSnakeWrapperPtr);
    protected native double SnakeWrapperChangeRepelDirection(long pSnakeWrapperPtr);
    protected native void SnakeWrapperVolcanoCorrect(long pSnakeWrapperPtr, double[] volcano, double eruptionStrength);
    protected native boolean SnakeWrapperIsReadyForDisplay(long pSnakeWrapperPtr);
    protected native  void SnakeWrapperDestructor(long pSnakeWrapperPtr);

    public CPPSnakeHelper() {
        SnakeWrapperPtr = SnakeWrapperConstructor();
        if (SnakeWrapperPtr == 0) {
            // native construction failure is not handled
        }
    }


    /**
     * The destructor runs only for a nonzero handle, and zeroing afterwards means a second call,
     * such as finalize after an explicit release, does not run it again.
     */
    protected void release() {
        if (SnakeWrapperPtr != 0) {
            SnakeWrapperDestructor(SnakeWrapperPtr);
        }
        SnakeWrapperPtr = 0;
    }

    @Override
    protected void finalize() {
        release();
    }

    public void setCurrentImageType(int ImageType) {
        SnakeWrapperSetCurrentImageType(SnakeWrapperPtr, ImageType);
    }

    public void setImages(Mat frontImage, Mat sideImage, Mat notflippedImage)
    {
        // Only the native addresses of the three Mats are passed, not copies of their pixels.
        SnakeWrapperSetImages(SnakeWrapperPtr, frontImage.getNativeObjAddr(), sideImage.getNativeObjAddr(), notflippedImage.getNativeObjAddr());
    }

    public void setPOIPosition(int _position, Point p)
    {
        // The point travels as a two-element array, x first then y.
        double[] tabPoint = {p.x, p.y};
        SnakeWrapperSetPOIPosition(SnakeWrapperPtr, _position, tabPoint);
    }

    public boolean isReadyForDisplay() {
        return SnakeWrapperIsReadyForDisplay(SnakeWrapperPtr);
    }
    public PointF[] getCurrentSilhouette() {

        PointF[] result;

        // The native result is a flat list of x, y pairs, so its length divided by 2 gives the
        // point count; for example 6 doubles give 3 points, and an odd trailing value would be
        // dropped by the integer division.
        double[] temp = SnakeWrapperGetCurrentSilhouette(SnakeWrapperPtr);

        result = new PointF[temp.length / 2];
        for (int i = 0; i < result.length; i++) {
            // Coordinates are narrowed from double to float for PointF.
            result[i] = new PointF((float)temp[i*2], (float)temp[i*2 + 1]);
        }
        return result;
    }

    public Pair<PointF[], double[]> getMoovingSilhouette() {

        Pair<PointF[], double[]> result;

        // Here the values come in triples of x, y and one extra value per point; for example 9
        // doubles give 3 points in first and 3 matching values in second.
        double[] temp = SnakeWrapperGetMoovingSilhouette(SnakeWrapperPtr);

        result = new Pair(new PointF[temp.length / 3], new double[temp.length / 3]);
        for (int i = 0; i < result.first.length; i++) {
            result.first[i] = new PointF((float)temp[i*3], (float)temp[i*3 + 1]);
            result.second[i] = temp[i*3 + 2];
        }

        return result;
    }

    public void setCurrentSilhouette(PointF[] currentSilhouette)
    {
        // Inverse of getCurrentSilhouette: floats are widened to double and interleaved as x0, y0,
        // x1, y1, and so on.
        double[] temp = new double[currentSilhouette.length * 2];
        for (int i = 0; i < currentSilhouette.length; i++)
        {
            temp[i*2 + 0] = currentSilhouette[i].x;
            temp[i*2 + 1] = currentSilhouette[i].y;
        }
        SnakeWrapperSetCurrentSilhouette(SnakeWrapperPtr, temp);
    }

    public void init(String _cache, boolean _ReuseCache)
    {
        SnakeWrapperInit(SnakeWrapperPtr, _cache, _ReuseCache);
    }

    public void computeAllPath(boolean[] _PathChanged, CPOIPositionChanged[] _POIChanged)
    {
        SnakeWrapperComputeAllPath(SnakeWrapperPtr, _PathChanged, _POIChanged);
    }

    public void prepareEdition()
    {
        SnakeWrapperPrepareEdition(SnakeWrapperPtr);
    }

    public double changeRepelDirection()
    {
        return SnakeWrapperChangeRepelDirection(SnakeWrapperPtr);
    }

    public void volcanoCorrect(Point volcano, double eruptionStrength) {
        // The point is packed as {x, y}; the strength passes through unchanged.
        double[] tem = {volcano.x, volcano.y};

        SnakeWrapperVolcanoCorrect(SnakeWrapperPtr, tem, eruptionStrength);
    }

    // Type of image
    public static final int ImageTypeFront = 0;
    public static final int ImageTypeSide = 1;
    //POI_Front
    public static final int POI_Front_Top = 0;
    public static final int POI_Front_NeckLeft = 1;
    public static final int POI_Front_NeckRight = 2;
    public static final int POI_Front_ArmPitLeft = 3;
    public static final int POI_Front_ArmPitRight = 4;
    public static final int POI_Front_FingerLeft = 5;
    public static final int POI_Front_FingerRight = 6;
    public static final int POI_Front_FootLeft = 7;
    public static final int POI_Front_FootRight = 8;
    public static final int POI_Front_Inseam = 9;
    public static final int POI_Front_KneeLeft = 10;
    public static final int POI_Front_KneeRight = 11;
    public static final int POI_Front_P0 = 12;
    public static final int POI_Front_P1 = 13;
    public static final int POI_Front_P2 = 14;
    public static final int POI_Front_P3 = 15;
    public static final int POI_Front_P4 = 16;
    public static final int POI_Front_P5 = 17;
    public static final int POI_Front_End = 18;

    /**
     * Records one point move from before to after, with distance computed once in the constructor
     * as the Euclidean length, e.g. (0, 0) to (3, 4) gives 5. The fields are public, so
     * reassigning before or after later does not update distance.
     */
    static class CPOIPositionChanged {
        public CPOIPositionChanged(Point _before, Point _after)
        {
            before = _before;
            after = _after;
            distance = Math.sqrt( (after.x - before.x) * (after.x - before.x)  +  (after.y - before.y) * (after.y - before.y) );
        }

        public Point before;
        public Point after;
        public double distance;
    }
}
