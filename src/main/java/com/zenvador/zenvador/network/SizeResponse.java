/*
 * Response of the size lookup, holding the country size groups for one clothing category.
 */
package com.zenvador.zenvador.network;

import com.zenvador.zenvador.models.NECountrySizeGroup;

import java.util.ArrayList;

public class SizeResponse {
    public ArrayList<NECountrySizeGroup> CountrySizes;
}
