/*
 * Serializable pair of open and close timestamps for one reading session, held in lists by
 * ReadRecord.
 */
package com.torbedor.iReader.account;

import java.io.Serializable;

class ReadAction implements Serializable {

    private static final long serialVersionUID = -5792094570740211590L;

    public long mReadOpenDate;

    public long mReadCloseDate;

    public ReadAction() {

    }

}
