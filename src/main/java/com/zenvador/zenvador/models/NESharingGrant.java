/*
 * Describes one manikin sharing grant: ids, expiry and type text, a person's name, the manikin
 * name and permission flags.
 */
package com.zenvador.zenvador.models;

@SuppressWarnings("unused")
public class NESharingGrant {
    public int Id;
    public int GrantorId;
    public int ManikinId;
    public String Expiration;
    public String GrantType;
    public String FName;
    public String LName;
    public boolean AllowUndress;
    public boolean Accepted;
    public boolean Certified;
    public String ManikinName;
}
