/*
 * Pairs a user id and username with one manikin id, with no logic.
 */
package com.zenvador.zenvador.models;

@SuppressWarnings("unused")
public class NEDemoManikinInfo {
    public int UserId;
    public int ManikinId;
    public String Username;
}
