/*
 * One linked account: storelink creates it with user ID, key and email; verify later sets the
 * bearer and marks it active, and only such accounts are sent on load.
 */
package com.torlato.tech.android;

import java.io.Serializable;

public class StoredAccount implements Serializable {
    public String UserId = null;
    public String PrivateKey = null;
    public String Email = null;
    public String Bearer = null;
    public boolean IsActive = false;
    public StoredAccount(String userid, String privateKey, String email) {
        this.UserId = userid;
        this.PrivateKey = privateKey;
        this.Email = email;
    }
}
