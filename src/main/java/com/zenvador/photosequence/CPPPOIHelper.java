package com.zenvador.photosequence;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;

/**
 * Java side of a native POI object, held by its address in POIWrapperPtr. Every method passes that
 * address to the native side. The address is valid from construction until release().
 */
public class CPPPOIHelper {

    static {
        // Runs once, when the class is first initialized. If the library cannot be loaded, an
        // UnsatisfiedLinkError is thrown before any instance exists.
        System.loadLibrary("poi-jni");
    }

    private long POIWrapperPtr = 0;

    protected native long POIWrapperConstructor(int _imageType);
    protected native void POIWrapperSetImages(long _pOIWrapperPtr, long _frontImage, long _sideImage, long _notflippedImage);
    protected native void POIWrapperSetFacePosition(long _pOIWrapperPtr, double[] _frontFaceRect);
    protected native void POIWrapperSetCurrentImageType(long _pOIWrapperPtr, int _imageType);
    protected native void POIWrapperSetFeetLine(long _pOIWrapperPtr, int _y);
    protected native void POIWrapperInitPOI(long _pOIWrapperPtr);
    protected native void POIWrapperFakePOI(long _pOIWrapperPtr);

    protected native double[] POIWrapperGetPOIPosition(long _pOIWrapperPtr, int _position);
    protected native void POIWrapperSetFrontPOIPosition(long _pOIWrapperPtr, int _position, double[] _point);
    protected native  void POIWrapperDestructor(long _pOIWrapperPtr);

    public CPPPOIHelper(int _imageType) {
        POIWrapperPtr = POIWrapperConstructor(_imageType);
        if (POIWrapperPtr == 0) {
            // native construction failure is not handled
        }
    }

    /**
     * The address is set to 0 after destruction, so a later call, including the one from
     * finalize(), does not destroy the native object a second time.
     */
    protected void release() {
        if (POIWrapperPtr != 0) {
            POIWrapperDestructor(POIWrapperPtr);
        }
        POIWrapperPtr = 0;
    }

    @Override
    protected void finalize() {
        release();
    }

    public void setImages(Mat _frontImage, Mat _sideImage, Mat _notflippedImage) {
        /* Assigne front and side images to the decoder
         *
         * frontImage: image of the front of the user
         * sideImage: image of the side of the user
         * notflippedImage: image of the front of the user, not flipped
         */
        POIWrapperSetImages(POIWrapperPtr, _frontImage.getNativeObjAddr(), _sideImage.getNativeObjAddr(), _notflippedImage.getNativeObjAddr());
    }

    public void setFacePosition(Rect _frontFaceRect) {
        /* Assigne frontface Rect to the decoder
         *
         * frontFaceRect: Face rect in front image
         */
        double[] tabFace = {_frontFaceRect.x, _frontFaceRect.y, _frontFaceRect.width, _frontFaceRect.height};
        // The native side receives the rectangle as four doubles in the order x, y, width, height.
        // The int fields of Rect are widened to double.
        POIWrapperSetFacePosition(POIWrapperPtr, tabFace);
    }

    public void setCurrentImageType(int _imageType) {
        /* Define which image type is to be handle as current image
         *
         * imageType: ImageTypeFront for front, ImageTypeSide for side
         */
        POIWrapperSetCurrentImageType(POIWrapperPtr, _imageType);
    }

    public void setFeetLine(int _y) {
        /* Set the feet line
         *
         * y: y coordinates of the feet line
         */
        POIWrapperSetFeetLine(POIWrapperPtr, _y);
    }

    public void initPOI() {
        /* Initialize poi coordinate
         */
        POIWrapperInitPOI(POIWrapperPtr);
    }

    public void fakePOI() {
        /* simulate the initialisation of poi coordinate
         */
        POIWrapperFakePOI(POIWrapperPtr);
    }

    public Point getPOIPosition(int _position) {
        /* Get poi coordinates
         *
         * position: id (one of POI_Front_)
         */
        double[] tab = POIWrapperGetPOIPosition(POIWrapperPtr, _position);
        // The native array must hold at least two values, x then y; any further values are
        // ignored.
        Point result = new Point();
        result.x = tab[0];
        result.y = tab[1];

        return result;
    }

    public void setFrontPOIPosition(int _position, Point _p) {
        /* Modify poi coordinates
         *
         * position: id (one of POI_Front_)
         * p: new position of the poi
         */
        double[] tabPoint = {_p.x, _p.y};
        // The point is sent as a two-element array {x, y}.
        POIWrapperSetFrontPOIPosition(POIWrapperPtr, _position, tabPoint);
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
    /**
     * Equals the number of ids above, 0 through 17.
     */
    public static final int POI_Front_End = 18;

    // Body contour cut in several part
    public static final int ContourId_Front_RightHead = 0;
    public static final int ContourId_Front_RightUpperArm = 1;
    public static final int ContourId_Front_RightLowerArm = 2;
    public static final int ContourId_Front_RightBody = 3;
    public static final int ContourId_Front_RightInnerLeg = 4;
    public static final int ContourId_Front_LeftInnerLeg = 5;
    public static final int ContourId_Front_LeftBody = 6;
    public static final int ContourId_Front_LeftLowerArm = 7;
    public static final int ContourId_Front_LeftUpperArm = 8;
    public static final int ContourId_Front_LeftHead = 9;

}
