/*
 * Wraps a native human model reached through a long handle and turns what it produces into GL mesh
 * objects and NEDimension measurements. The constructor creates and initialises the native object,
 * then loadHCDFile reads the body data and either reads a hair file or marks the model hairless.
 * compute() must then run to build the body, hair, top and bottom meshes, plus a floor plane and
 * its outline at the body's lowest Y. setSameFloorAsMan shifts those meshes in place, so it needs
 * compute() to have run on both humans. Each dimension method creates fresh solid, plane and line
 * objects, lets native code fill them, and attaches them to the returned NEDimension. release()
 * frees the handle, either when called directly or through finalize().
 */
package com.zenvador.zenvador.integrationCPP;

import android.content.Context;

import com.zenvador.zenvador.models.NEDimension;
import com.zenvador.zenvador.openGL.GLData;
import com.zenvador.zenvador.openGL.GLDataLine;
import com.zenvador.zenvador.openGL.GLDataPlane;
import com.zenvador.zenvador.openGL.GLDataSolid;
import com.zenvador.zenvador.utils.Preferences;

public class CPPHuman {
    public static final int KINEMATIC_TYPE_NORMAL = 0;
    public static final int KINEMATIC_TYPE_SOLDIER = 1;

    /**
     * These mesh indices have the same values as HumanDataTypes.eBody, eHair, eTop and eBottom (0
     * to 3), so either set can index meshData.
     */
    public static final int KINEMATIC_MESH_BODY = 0;
    public static final int KINEMATIC_MESH_HAIR = 1;
    public static final int KINEMATIC_MESH_TOP_CLOTH = 2;
    public static final int KINEMATIC_MESH_BOT_CLOTH = 3;

    /**
     * Circumference ratios split one 0 to 1 scale: [0, 0.8) selects a body height and [0.8, 1] a
     * position along the right arm (see getDimensionCircumferences).
     */
    private static final double NERatioCircumference_bottomBody_begin = 0.0;
    private static final double NERatioCircumference_bottomBody_end = 0.8;
    private static final double NERatioCircumference_bottomBody_scale = NERatioCircumference_bottomBody_end - NERatioCircumference_bottomBody_begin;

    private static final double NERatioCircumference_arm_begin = NERatioCircumference_bottomBody_end;
    private static final double NERatioCircumference_arm_end = 1.0;
    /**
     * Width of the arm part of the scale, 1.0 - 0.8 = 0.2, used to map the arm part back onto 0 to
     * 1.
     */
    private static final double NERatioCircumference_arm_ratio = NERatioCircumference_arm_end - NERatioCircumference_arm_begin;

    /**
     * Handle to the native human object; 0 means creation failed or release() has run, and every
     * native call receives it.
     */
    private long HumanWrapperPtr = 0;

    /**
     * Slots are indexed by HumanDataTypes.eBody/eHair/eTop/eBottom and stay null until
     * computeTriangleVertexData creates them.
     */
    public GLDataSolid[] meshData = new GLDataSolid[HumanDataTypes.eMAX_MESH_NB];
    public GLDataPlane meshFloor;
    public GLDataLine lineFloor;

    private Context _context;
    public int gender;

    static {
        // Loads the JNI library when the class is first used, before any native method below can
        // be called.
        System.loadLibrary("human-jni");
    }


    /**
     * If the native constructor returns 0, the method returns at once: no subdivision, init or
     * data load happens, and the handle stays 0.
     */
    public CPPHuman(String pHumanFilePath, String pHumanDataFilePath, String pHairFilePath, Context pContext) {
        HumanWrapperPtr = HumanWrapperConstructor();
        _context = pContext;
        if (HumanWrapperPtr == 0) {
            return;
        }

        // Subdivision is switched on before HumanWrapperInit reads the human file.
        HumanSetIsSubdivided(HumanWrapperPtr, true);
        HumanWrapperInit(HumanWrapperPtr, pHumanFilePath);

        loadHCDFile(pHumanDataFilePath, pHairFilePath);
    }

    // useful to release memory on the character without waiting the garbage collector
    protected void release() {
        // Resetting the handle to 0 afterwards means a second call, such as finalize after an
        // explicit release, does not destroy the native object twice.
        if (HumanWrapperPtr != 0) {
            HumanWrapperDestructor(HumanWrapperPtr);
        }
        HumanWrapperPtr = 0;
    }

    // release memory used by c++ code helped by the garbage collection
    @Override
    protected void finalize() {
        release();
    }

    public void loadHCDFile(String pHumanDataFilePath, String pHairFilePath) {
        //0 : normal
        //    = NED_Undefined       = 1,
        //    = NED_OldIdentBased   = 2,
        //    = NED_NoIdentBased    = 3

        int computationMethod;

        // The old identification method (eOldIdent = 2) is used only when developer mode is on and
        // Preferences.computemanikinwithreference is above 0; in every other case the new one
        // (eNewIdent = 1) is sent to the native reader.
        computationMethod = Preferences.getInstance(_context).devMode() && Preferences.computemanikinwithreference > 0
                ? HumanDataTypes.eOldIdent // NED_OldIdentBased
                : HumanDataTypes.eNewIdent; // NED_NewIdentBased


        HumanReadHCDFile(HumanWrapperPtr, pHumanDataFilePath,computationMethod);

        // A null hair path is how callers ask for a hairless model, which is set on the native
        // side.
        if (pHairFilePath != null) {
            HumanReadHCFFile(HumanWrapperPtr, pHairFilePath);
        } else {
            HumanSetNoHair(HumanWrapperPtr);
        }

        // Gender is read only after the data file is loaded, since that file is what the native
        // reader takes it from.
        gender = HumanGetGender(HumanWrapperPtr);
    }

    //important: compute height after computeTriangleVertexData to set the floor seeing the character!
    public double compute() {
        double modelBox[];

        // Rebuilds all four human meshes and the floor before the model box is read, so the value
        // returned reflects the freshly computed geometry.
        computeTriangleVertexData();

        modelBox = HumanExtraComputeModelBox(HumanWrapperPtr);
        // Returns element 3 of the native model box, the same element computeHeight reads without
        // rebuilding the meshes.
        return modelBox[3];
    }

    public double computeHeight() {
        double modelBox[];

        modelBox = HumanExtraComputeModelBox(HumanWrapperPtr);
        return modelBox[3];
    }

    public boolean computeKinematics(int pKinematicType) {
        // Passes the kinematic type straight to native code, such as KINEMATIC_TYPE_NORMAL (0) or
        // KINEMATIC_TYPE_SOLDIER (1), and returns its boolean result.
        return HumanComputeKinematics(HumanWrapperPtr, pKinematicType);
    }

    public void changeKinematicsPosition(GLData pMesh, int pKinematicType, int pRockerId) {
        // The given mesh's vertex array is replaced by the native result, then reloaded so the
        // mesh takes up the new positions.
        pMesh.positionData = HumanChangeKinematicsPosition(HumanWrapperPtr, pKinematicType, pRockerId);
        pMesh.reloadVertexPosition();
    }

    /***
     * VBO functions
     */


    //The data consist of
    //Vertex Indices : Array of long (int) whose values are index of the Vertex in the corresponding vertex array
    //Vertex Array : float array whose consecutive values represent the x, y, z floating value of the vertex

    private void computeTriangleVertexData() {
        double pFloorX, pFloorY, pFloorZ;
        int i;

        // New solids are created on every call, so meshes from an earlier compute() are no longer
        // referenced by meshData.
        meshData[HumanDataTypes.eBody] = new GLDataSolid();
        meshData[HumanDataTypes.eHair] = new GLDataSolid();
        meshData[HumanDataTypes.eTop] = new GLDataSolid();
        meshData[HumanDataTypes.eBottom] = new GLDataSolid();

        // Native code fills the four solids in place; their position and index arrays come only
        // from this call.
        HumanExtraComputeTriangleVertexData(HumanWrapperPtr,
                meshData[HumanDataTypes.eBody],
                meshData[HumanDataTypes.eHair],
                meshData[HumanDataTypes.eTop],
                meshData[HumanDataTypes.eBottom]);

        meshFloor = new GLDataPlane();
        //By convention the floor is displayed at the lowest Y coordinate
        pFloorY = Float.MAX_VALUE;
        // Starting at index 1 and stepping by 3 visits only the Y component of each x, y, z
        // triple. If the body has no vertices, pFloorY stays Float.MAX_VALUE.
        for (i = 1; i < meshData[HumanDataTypes.eBody].positionData.length; i += 3) {
            if (meshData[HumanDataTypes.eBody].positionData[i] < pFloorY)
                pFloorY = meshData[HumanDataTypes.eBody].positionData[i];
        }
        // The floor is a square centred on X = Z = 0, reaching 1.1 units (NE_GL_FLOOR_HALF_WIDTH)
        // each way, so both corner coordinates are ±1.1.
        pFloorX = HumanDataTypes.NE_GL_FLOOR_HALF_WIDTH;
        pFloorZ = HumanDataTypes.NE_GL_FLOOR_HALF_WIDTH; // change to put the floor mesh ahead or behind the character
        // Corner order is (-x,-z), (+x,-z), (+x,+z), (-x,+z); the index and line arrays below rely
        // on this order.
        meshFloor.positionData = new float[]{
                (float) -pFloorX, (float) pFloorY, (float) -pFloorZ,
                (float) pFloorX, (float) pFloorY, (float) -pFloorZ,
                (float) pFloorX, (float) pFloorY, (float) pFloorZ,
                (float) -pFloorX, (float) pFloorY, (float) pFloorZ,
        };

        //index data from indexBuffer
        meshFloor.indexData = new int[]{
                0, 3, 1, 1, 3, 2
        };

        //create floor line data
        lineFloor = new GLDataLine();
        // Same four corners as the plane, kept as a separate array so the outline can be shifted
        // on its own.
        lineFloor.positionData = new float[]{
                (float) -pFloorX, (float) pFloorY, (float) -pFloorZ,
                (float) pFloorX, (float) pFloorY, (float) -pFloorZ,
                (float) pFloorX, (float) pFloorY, (float) pFloorZ,
                (float) -pFloorX, (float) pFloorY, (float) pFloorZ,
        };

        //index data from indexBuffer
        lineFloor.indexData = new int[]{
                0, 1, 1, 2, 2, 3, 3, 0
        };

    }

    /**
     * Moves this human's meshes and floor vertically so its lowest body vertex matches man2's.
     * Both humans must have been through compute() first, since meshData and meshFloor are created
     * there.
     */
    public void setSameFloorAsMan(CPPHuman man2) {
        float floor_y1 = Float.MAX_VALUE, floor_y2 = Float.MAX_VALUE;
        int i;

        // floor_y1 is man2's lowest body Y and floor_y2 is this human's, both found by scanning
        // only the Y components.
        for (i = 1; i < man2.meshData[HumanDataTypes.eBody].positionData.length; i += 3) {
            if (man2.meshData[HumanDataTypes.eBody].positionData[i] < floor_y1)
                floor_y1 = man2.meshData[HumanDataTypes.eBody].positionData[i];
        }
        for (i = 1; i < meshData[HumanDataTypes.eBody].positionData.length; i += 3) {
            if (meshData[HumanDataTypes.eBody].positionData[i] < floor_y2)
                floor_y2 = meshData[HumanDataTypes.eBody].positionData[i];
        }

        // If either body has no vertices, its minimum stays Float.MAX_VALUE and nothing is moved.
        if (floor_y1 != Float.MAX_VALUE && floor_y2 != Float.MAX_VALUE) {

            // mesh human data

            if (meshData[HumanDataTypes.eBody].positionData != null && meshData[HumanDataTypes.eBody].positionData.length != 0) {
                for (i = 1; i < meshData[HumanDataTypes.eBody].positionData.length; i += 3) {
                    // Subtracting (floor_y2 - floor_y1) from every Y moves this human onto man2's
                    // floor. For example, if this human's lowest Y is -1.0 and man2's is -0.9, the
                    // offset is -0.1, so each Y rises by 0.1 and the lowest ends at -0.9.
                    meshData[HumanDataTypes.eBody].positionData[i] -= (floor_y2 - floor_y1);
                }

                // Each mesh is reloaded after its array changes so the mesh takes up the shifted
                // positions.
                meshData[HumanDataTypes.eBody].reloadVertexPosition();
            }

            // mesh bottom data

            if (meshData[HumanDataTypes.eBottom].positionData != null && meshData[HumanDataTypes.eBottom].positionData.length != 0) {
                // Clothing, hair, floor plane and outline get the same offset as the body so they
                // stay in place relative to it; a missing or empty array is skipped.
                for (i = 1; i < meshData[HumanDataTypes.eBottom].positionData.length; i += 3) {
                    meshData[HumanDataTypes.eBottom].positionData[i] -= (floor_y2 - floor_y1);
                }

                meshData[HumanDataTypes.eBottom].reloadVertexPosition();
            }

            // mesh top data

            if (meshData[HumanDataTypes.eTop].positionData != null && meshData[HumanDataTypes.eTop].positionData.length != 0) {
                for (i = 1; i < meshData[HumanDataTypes.eTop].positionData.length; i += 3) {
                    meshData[HumanDataTypes.eTop].positionData[i] -= (floor_y2 - floor_y1);
                }

                meshData[HumanDataTypes.eTop].reloadVertexPosition();
            }

            // mesh hair data

            if (meshData[HumanDataTypes.eHair].positionData != null && meshData[HumanDataTypes.eHair].positionData.length != 0) {
                for (i = 1; i < meshData[HumanDataTypes.eHair].positionData.length; i += 3) {
                    meshData[HumanDataTypes.eHair].positionData[i] -= (floor_y2 - floor_y1);
                }

                meshData[HumanDataTypes.eHair].reloadVertexPosition();
            }

            // mesh floor data

            if (meshFloor.positionData != null && meshFloor.positionData.length != 0) {
                for (i = 1; i < meshFloor.positionData.length; i += 3) {
                    meshFloor.positionData[i] -= (floor_y2 - floor_y1);
                }

                meshFloor.reloadVertexPosition();
            }

            // mesh line data

            if (lineFloor.positionData != null && lineFloor.positionData.length != 0) {
                for (i = 1; i < lineFloor.positionData.length; i += 3) {
                    lineFloor.positionData[i] -= (floor_y2 - floor_y1);
                }

                lineFloor.reloadVertexPosition();
            }
        }
    }

    //****************************************************************************************************
    // Dimension methods
    //****************************************************************************************************

    public  NEDimension getDimensionByCode(String pCode) {
        // All four GL objects are created empty here. Native code fills any of them that apply to
        // the requested code, and an object counts as filled when its indexData is non-null.
        NEDimension pDimension = new NEDimension();
        GLDataSolid pSolid = new GLDataSolid();
        GLDataPlane pPlane = new GLDataPlane();
        GLDataLine pLine1 = new GLDataLine();
        GLDataLine pLine2 = new GLDataLine();

        HumanExtraGetDimension(HumanWrapperPtr, pDimension, pCode, pSolid, pPlane, pLine1, pLine2);

        // The code is set after the native call, so it always equals the requested code whatever
        // the native side wrote.
        pDimension.code = pCode;

        pSolid.shouldBeDisplayed = true;
        pPlane.shouldBeDisplayed = true;
        pLine1.shouldBeDisplayed = true;
        pLine2.shouldBeDisplayed = true;

        // The second line is always drawn opaque black at width 4, so it stands out from the first
        // line.
        pLine2.ambientColor = new float[] {0.0f, 0.0f, 0.0f, 1.0f};
        pLine2.lineWidth = 4.0f;

        if (pSolid.indexData != null) {
            pDimension.meshSolid = new GLDataSolid[1];
            pDimension.meshSolid[0] = pSolid;
        }

        if (pPlane.indexData != null) {
            pDimension.meshPlane = new GLDataPlane [1];
            pDimension.meshPlane[0] = pPlane;
        }

        if (pLine1.indexData != null) {
            pDimension.meshLines = new GLDataLine[1];
            pDimension.meshLines[0] = pLine1;
        }

        // When both lines carry index data, the array holds pLine1 and then pLine2.
        if (pLine2.indexData != null) {
            pDimension.meshLines = (pDimension.meshLines == null) ? new GLDataLine[] {pLine2} : new GLDataLine[] {pLine1, pLine2};
        }

        return pDimension;
    }

    /**
     * Both ratios are first turned into actual heights by native code. The measured length is
     * returned, and up to 10 points are written into WSPoints.
     */
    public NEDimension getDimensionHeight(double fromRatio, double toRatio) {
        NEDimension pDimension = new NEDimension();

        double from = HumanExtraGetRatioHeight(HumanWrapperPtr,fromRatio);
        double to = HumanExtraGetRatioHeight(HumanWrapperPtr,toRatio);

        GLDataSolid pSolid = new GLDataSolid();
        GLDataPlane pPlane = new GLDataPlane();
        GLDataLine pLine = new GLDataLine();

        pDimension.WSPoints = new double[10];

        pDimension.length = HumanExtraGetDimensionHeight(HumanWrapperPtr, from, to, pSolid, pPlane, pLine, pDimension.WSPoints);

        pSolid.shouldBeDisplayed = true;
        pPlane.shouldBeDisplayed = true;
        pLine.shouldBeDisplayed = true;

        // lowVal keeps the lower of the two heights, so the result does not depend on the order of
        // the from and to arguments.
        pDimension.lowVal = Math.min(from ,to);

        // A height dimension always gets subType 2, group 1, axis 0 and is not convex.
        pDimension.type = NEDimension.MeasureType.MeasureType_Heights;
        pDimension.subType = 2;
        pDimension.groupe = 1;
        pDimension.convex = false;
        pDimension.axis = 0;

        if (pSolid.indexData != null) {
            pDimension.meshSolid = new GLDataSolid[1];
            pDimension.meshSolid[0] = pSolid;
        }

        if (pPlane.indexData != null) {
            pDimension.meshPlane = new GLDataPlane [1];
            pDimension.meshPlane[0] = pPlane;
        }

        if (pLine.indexData != null) {
            pDimension.meshLines = new GLDataLine[1];
            pDimension.meshLines[0] = pLine;
        }

        return pDimension;
    }

    /**
     * pRatio selects the cutting plane: below 0.8 a horizontal-ish slice of the body, from 0.8 up
     * a slice across the right arm. pAngle, in degrees, tilts the cut.
     */
    public NEDimension getDimensionCircumferences(double pRatio, double pAngle) {
        NEDimension pDimension = new NEDimension();

        pDimension.type = NEDimension.MeasureType.MeasureType_Circumferences;
        pDimension.WSPoints = new double[10];

        double[] pModelBox = HumanExtraComputeModelBox(HumanWrapperPtr);

        double min_x = pModelBox[5];
        double min_y = pModelBox[6];
        double min_z = pModelBox[7];

        if (pRatio < NERatioCircumference_bottomBody_end) {
            pDimension.axis = 0;
            pDimension.subType = 2;
            pDimension.convex = true;

            // Maps the body part of the scale back to 0 to 1, e.g. pRatio 0.4 gives 0.4 / 0.8 +
            // 0.0 = 0.5, which native code turns into a height.
            double pCircumferenceRatio = (pRatio / (NERatioCircumference_bottomBody_end))
                    + NERatioCircumference_bottomBody_begin;
            double pHeight = HumanExtraGetRatioHeight(HumanWrapperPtr, pCircumferenceRatio);

            // The body group is looked up from the height just computed, not from the ratio.
            pDimension.groupe = HumanExtraGetGroupBodyLocalRatio(HumanWrapperPtr, pHeight);
            // Building "Wall" and "Space"

            double[] pStart = new double[3];
            double[] pTo = new double[3];

            pStart[0] = 0.0;
            pStart[1] = pHeight + 0.0;
            pStart[2] = 0.0;
            pTo[0] = 0.0;
            // pTo is built from the start height plus the tilt, with no X component. At angle 0 it
            // is (0, pHeight, -1), and at 90 degrees it is (0, pHeight + 1, about 0).
            pTo[1] = pStart[1] + Math.sin(Math.toRadians(pAngle));
            pTo[2] = 0 - Math.cos(Math.toRadians(pAngle));

            GLDataSolid pSolid = new GLDataSolid();
            GLDataPlane pPlane = new GLDataPlane();
            GLDataLine pLine = new GLDataLine();

            pDimension.length = HumanExtraGetDimensionCircumferences(HumanWrapperPtr, pStart, pTo, pDimension, pSolid, pPlane, pLine, pDimension.WSPoints);

            pSolid.shouldBeDisplayed = true;
            pPlane.shouldBeDisplayed = true;
            pLine.shouldBeDisplayed = true;

            // Unlike the other dimension methods, both branches here attach all three meshes
            // without checking indexData.
            pDimension.meshSolid = new GLDataSolid[1];
            pDimension.meshSolid[0] = pSolid;

            pDimension.meshPlane = new GLDataPlane [1];
            pDimension.meshPlane[0] = pPlane;

            pDimension.meshLines = new GLDataLine[1];
            pDimension.meshLines[0] = pLine;
        } else if (pRatio >= NERatioCircumference_arm_begin) {
            // Ratios above 0.99 are clamped, so the arm position never reaches the far end, e.g.
            // 1.0 becomes 0.99 and maps to about 0.95 below.
            pRatio = (pRatio) > 0.99 ? 0.99 : pRatio;

            pDimension.axis = 3;
            pDimension.subType = 4;
            pDimension.convex = true;

            // For example, pRatio 0.9 gives (0.9 - 0.8) / 0.2 = 0.5, the middle of the arm.
            double pCircumferenceRatio = (pRatio - NERatioCircumference_arm_begin) / (NERatioCircumference_arm_ratio);
            pDimension.groupe = HumanExtraGetGroupArm();

            // Building "Wall" and "Space"

            double[] pStart = new double[3];
            double[] pTo = new double[3];
            double[] pRightArmParam = HumanExtraComputeRightArmParam(HumanWrapperPtr);

            // Elements 3 to 5 of the arm parameters are used as a base point and 6 to 8 as a
            // direction, so the start point is base + direction × ratio.
            pStart[0] = pRightArmParam[3] + pRightArmParam[6] * pCircumferenceRatio;
            pStart[1] = pRightArmParam[4] + pRightArmParam[7] * pCircumferenceRatio;
            pStart[2] = pRightArmParam[5] + pRightArmParam[8] * pCircumferenceRatio;
            // The first two direction components are rotated by pAngle in the XY plane, and the Z
            // component is kept. At angle 0, pTo equals the direction itself.
            pTo[0] = Math.cos(Math.toRadians(pAngle)) * pRightArmParam[6] + Math.sin(Math.toRadians(pAngle)) * pRightArmParam[7];
            pTo[1] = -Math.sin(Math.toRadians(pAngle)) * pRightArmParam[6] + Math.cos(Math.toRadians(pAngle)) * pRightArmParam[7];
            pTo[2] = pRightArmParam[8];

            GLDataSolid pSolid = new GLDataSolid();
            GLDataPlane pPlane = new GLDataPlane();
            GLDataLine pLine = new GLDataLine();

            pDimension.length = HumanExtraGetDimensionCircumferences(HumanWrapperPtr, pStart, pTo, pDimension, pSolid, pPlane, pLine, pDimension.WSPoints);

            pSolid.shouldBeDisplayed = true;
            pPlane.shouldBeDisplayed = true;
            pLine.shouldBeDisplayed = true;

            pDimension.meshSolid = new GLDataSolid[1];
            pDimension.meshSolid[0] = pSolid;

            pDimension.meshPlane = new GLDataPlane [1];
            pDimension.meshPlane[0] = pPlane;

            pDimension.meshLines = new GLDataLine[1];
            pDimension.meshLines[0] = pLine;
        }
        return pDimension;
    }

    public NEDimension getDimensionDistances(double pStart[], boolean pShouldBeSurfacic) {
        NEDimension pDimension = new NEDimension();
        // Native code fills the dimension directly, and no meshes or display flags are set here.
        HumanExtraGetDimensionDistances(HumanWrapperPtr, pDimension, pStart, pShouldBeSurfacic);
        return pDimension;
    }

    /**
     * The caller supplies every classification field. The type is passed to native code by its
     * enum ordinal, so the native side depends on the order of the MeasureType constants.
     */
    public NEDimension getDimensionForUDD(String pCode, NEDimension.MeasureType pType, int pSubType, int pGroupe, boolean pConvex, int pAxis, double pStart[]) {
        NEDimension pDimension = new NEDimension();
        GLDataSolid pSolid = new GLDataSolid();
        GLDataPlane pPlane = new GLDataPlane();
        GLDataLine pLine = new GLDataLine();

        pDimension.name = pCode;
        pDimension.code = pCode;
        pDimension.type = pType;
        pDimension.subType = pSubType;
        pDimension.groupe = pGroupe;
        pDimension.convex = pConvex;
        pDimension.axis = pAxis;
        // WSPoints holds a reference to the caller's pStart array, not a copy, so later changes to
        // either array show in both.
        pDimension.WSPoints = pStart;

        pDimension.length = HumanExtraGetUserDefinedDimension(HumanWrapperPtr, pDimension, pType.ordinal(), pStart, pSolid, pPlane, pLine);

        pSolid.shouldBeDisplayed = true;
        pPlane.shouldBeDisplayed = true;
        pLine.shouldBeDisplayed = true;

        if (pSolid.indexData != null) {
            pDimension.meshSolid = new GLDataSolid[1];
            pDimension.meshSolid[0] = pSolid;
        }

        if (pPlane.indexData != null) {
            pDimension.meshPlane = new GLDataPlane [1];
            pDimension.meshPlane[0] = pPlane;
        }

        if (pLine.indexData != null) {
            pDimension.meshLines = new GLDataLine[1];
            pDimension.meshLines[0] = pLine;
        }

        return pDimension;
    }

    /***
     * Native function communication with C++
     */

    protected native long HumanWrapperConstructor();

    protected native void HumanWrapperInit(long pWrap, String pInputFileName);

    protected native void HumanWrapperDestructor(long pWrap);

    protected native void HumanReadHCDFile(long pWrap, String pFileName, int pNewIdent);

    protected native int HumanGetGender(long pWrap);

    protected native void HumanReadHCFFile(long pWrap, String pFileName);

    protected native void HumanSetNoHair(long pWrapPtr);

    protected native String HumanGetDebug(long wrapPtr);

    protected native void HumanSetIsSubdivided(long wrapPtr, boolean pIsSubdivided);


    protected native void HumanExtraComputeTriangleVertexData(long wrapPtr,
                                                              GLDataSolid pHumanMesh, GLDataSolid pHairMesh,
                                                              GLDataSolid pTopMesh, GLDataSolid pBottomMesh);

    protected native double[] HumanExtraComputeModelBox(long wrapPtr);

    protected native boolean HumanComputeKinematics(long wrapPtr, int pKinematicType);

    protected native float[] HumanChangeKinematicsPosition(long wrapPtr, int pKinematicType, int pRockerId);

    protected native void HumanExtraGetDimension(long wrapPtr, NEDimension pDimension, String pCode, GLDataSolid pSolid, GLDataPlane pPlane, GLDataLine pLine1, GLDataLine pLine2);

    protected native double HumanExtraGetDimensionHeight(long wrapPtr, double pBottomHeight, double pTopHeight, GLDataSolid pSolid, GLDataPlane pPlane, GLDataLine pLine, double[] pWSPoints);

    protected native double HumanExtraGetDimensionCircumferences(long wrapPtr, double pStart[/* 3 */], double pTo[/* 3 */], NEDimension pDimension, GLDataSolid pSolid, GLDataPlane pPlane, GLDataLine pLine, double[] pWSPoints);

    protected native void HumanExtraGetDimensionDistances(long wrapPtr, NEDimension pDimension, double pStart[], boolean pShouldBeSurfacic);

    protected native double HumanExtraGetUserDefinedDimension(long wrapPtr, NEDimension pDimension, int pType, double pStart[], GLDataSolid pSolid, GLDataPlane pPlane, GLDataLine pLine);

    protected native double HumanExtraGetRatioHeight(long wrapPtr, double pRatio);

    protected native int HumanExtraGetGroupBodyLocalRatio(long wrapPtr, double pBodyLocalRatio);

    protected native int HumanExtraGetGroupArm();

    protected native double[] HumanExtraComputeRightArmParam(long wrapPtr);

}
