/*
 * Account data used both as request body and as response for creating, reading and updating users.
 * Every field is a string, including the id.
 */
package com.zenvador.zenvador.network;

public class User {
    public String userId;
    public String Email;
    public String FirstName;
    public String LastName;
    public String Country;
    public String BirthYear;
    public String Gender;
    public String Age;
    public String Password;
    public String RegDate;
}
