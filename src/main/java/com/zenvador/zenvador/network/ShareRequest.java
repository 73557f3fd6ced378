/*
 * Request body for the grant calls that share a manikin or fetch its WebGL URL. The constructor
 * always attaches default clothing and a default manikin colour string.
 */
package com.zenvador.zenvador.network;

public class ShareRequest {
    /**
     * Non-static inner class, so each instance needs an enclosing ShareRequest, as the outer
     * constructor provides. Both ids start at zero and both colours start with the same default
     * string.
     */
    public class NEClothing {
        public int TopId;
        public String TopColor;
        public int BottomId;
        public String BottomColor;

        public NEClothing() {
            TopId = 0;
            BottomId = 0;
            TopColor = "10#191919#4C4C4C#000000&300";
            BottomColor = "10#191919#4C4C4C#000000&300";
        }
    }

    public String GrantBy;
    public int Id;
    public String WallMessage;
    public String DisplayName;
    public int Expiration;
    public int ManikinId;
    public String ManikinColor;
    public boolean AllowUndress;
    public NEClothing Clothing;
    public String Purpose;
    public String ResourceType;

    public ShareRequest() {
        Clothing = new NEClothing();
        ManikinColor = "0#BFBFBF#131313#8A8A8A&300";
    }
}
