/*
 * Holds one collection's id, name, gender, designer id and name, creation text and item quantity.
 */
package com.zenvador.zenvador.models;

public class NECollection {
    public int Id;
    public String Name;
    public String Gender;
    public int DesignerUserId;
    public String DesignerName;
    public String Created;
    public int Quantity;
}
