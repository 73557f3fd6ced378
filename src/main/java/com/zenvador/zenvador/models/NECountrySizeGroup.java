/*
 * Groups a region's size labels and size templates, with a flag marking the default group.
 */
package com.zenvador.zenvador.models;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class NECountrySizeGroup {
    public String RegionGroup;
    public boolean Default;
    public ArrayList<String> Sizes;
    public ArrayList<NESizeInfoTemplate> Templates;
}
