/*
 * One entry in the list returned by the scan requests endpoint.
 */
package com.zenvador.zenvador.network;

public class ShareResponse {
    public int ProUserId;
    public String BusinessName;
    public int Id;
    public int UserId;
    public String Created;
    public String Rejected;

}
