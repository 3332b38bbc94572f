// Stand-in for the Baidu map SDK (a map renderer not served here).
// It keeps the resource id; the map shows the icon from it when a marker is added.
package com.baidu.mapapi.map;

public class BitmapDescriptor {
    final int resId;

    BitmapDescriptor(int resId) {
        this.resId = resId;
    }

    public void recycle() {
    }
}
