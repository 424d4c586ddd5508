package com.torbedor.iReader.account;

import com.torbedor.iReader.app.PATH;

import java.io.File;

/**
 * Base of the account's per-user tasks: the user they work for, and that user's reading
 * experience files (the records not yet uploaded, and the statistics last got from the server).
 */
public class AccountTaskBase {

    protected String userName;

    public AccountTaskBase() {
    }

    public synchronized void init(String userName) {
        this.userName = userName;
        String dir = PATH.getCacheDir() + "exp/";
        new File(dir).mkdirs();
        String name = userName == null ? "" : userName;
        ExperienceUtil.FILE_EXP_LOCAL = dir + name + ".local";
        ExperienceUtil.FILE_EXP_SERVER = dir + name + ".server";
    }
}
