/*
 * Request body for adding or updating a user dimension. The constructor starts both lists empty,
 * so callers can append clothes ids and points straight away.
 */
package com.zenvador.zenvador.network;

import java.util.ArrayList;

public class NEDimensionRequest {

    public String Name;
    public int Type;
    public int Axis;
    public int Subtype;
    public boolean Convex;
    public int GroupId;
    public ArrayList<Integer> Clothes;
    public ArrayList<NEPoint> MPoints;


    public NEDimensionRequest() {
        Clothes = new ArrayList<>();
        MPoints = new ArrayList<>();
    }
}
