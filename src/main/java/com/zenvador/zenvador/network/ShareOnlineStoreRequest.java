/*
 * Request body for sharing a manikin with an online store user. Its defaults are grant by id,
 * resource type manikin, purpose ENTERPRISE, expiration zero, and null clothing.
 */
package com.zenvador.zenvador.network;

public class ShareOnlineStoreRequest {
    public int Id;
    public boolean AllowUndress = true;
    public String ManikinColor;
    public int ManikinId;
    public ShareRequest.NEClothing Clothing = null;
    public String GrantBy = "id";
    public String ResourceType = "manikin";
    public int Expiration = 0;
    public String Purpose = "ENTERPRISE";
}
