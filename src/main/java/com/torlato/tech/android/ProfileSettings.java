/*
 * Serializable root that MainActivity writes whole to config.data: linked accounts plus the device
 * ID and model sent on landing loads.
 */
package com.torlato.tech.android;

import java.io.Serializable;
import java.util.ArrayList;

public class ProfileSettings implements Serializable
{
    public ArrayList<StoredAccount> Accounts = new ArrayList<StoredAccount>();
    public String AndroidID = null;
    public String DeviceName = null;
}
