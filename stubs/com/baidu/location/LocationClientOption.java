// Stand-in for the Baidu location SDK (a location device not served here).
package com.baidu.location;

public class LocationClientOption {
    boolean openGps;
    boolean isNeedAddress;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }
}
