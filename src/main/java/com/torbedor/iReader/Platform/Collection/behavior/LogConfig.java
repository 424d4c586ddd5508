/*
 * Both values are read once, when the class is first loaded, from PATH and DeviceInfor.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;

/**
 * 行为文件的存放目录与设备标识
 */
public class LogConfig {

    public static String logRootPath = PATH.getLogDir();

    public static String deviceId = DeviceInfor.getDeviceId();
}
