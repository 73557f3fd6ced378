/*
 * Holds one clothing item's ids, name, gender, creation text, description and thumbnail URL.
 */
package com.zenvador.zenvador.models;

public class NECloth {
    public int Id;
    public int CollectionId;
    public String Name;
    public String Gender;
    public String Created;
    public String Description;
    public String ThumbnailUrl;
}
