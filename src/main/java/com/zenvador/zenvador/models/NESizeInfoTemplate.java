/*
 * Holds a template id with the region group and size labels it covers.
 */
package com.zenvador.zenvador.models;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class NESizeInfoTemplate {
    public int Id;
    public String RegionGroup;
    public ArrayList<String> Sizes;
}
