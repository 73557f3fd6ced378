/*
 * Request body carrying one email address, sent by the password recovery call.
 */
package com.zenvador.zenvador.network;

public class Email {
    public String email;
}
