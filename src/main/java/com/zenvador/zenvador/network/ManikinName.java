/*
 * Request body carrying the single Name field that the manikin update call sends.
 */
package com.zenvador.zenvador.network;

public class ManikinName {
    public String Name;
}
