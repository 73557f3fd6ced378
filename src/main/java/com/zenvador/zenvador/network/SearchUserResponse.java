/*
 * One user returned by the search for users to share a manikin with, plus a Shared flag.
 */
package com.zenvador.zenvador.network;

public class SearchUserResponse {
    public String Email;
    public int UserId;
    public String FirstName;
    public String LastName;
    public String Country;
    public String BirthYear;
    public String Gender;
    public String RegDate;
    public boolean Shared;
}
