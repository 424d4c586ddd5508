/*
 * Serializable pair of a share action name and its ShareData payload.
 */
package com.torbedor.iReader.sign;

import java.io.Serializable;

public class ShareInfo implements Serializable {

    public String Action;

    public ShareData Data;
}
