/*
 * Point entry of a dimension request, with three integer fields and two real fields, all starting
 * at zero.
 */
package com.zenvador.zenvador.network;

public class NEPoint {

    public int P1, P2, P3;
    public double R1, R2;

    public NEPoint() {
        P1 = 0;
        P2 = 0;
        P3 = 0;
        R1 = 0;
        R2 = 0;
    }
}
