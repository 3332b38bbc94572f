// Stand-in for the Baidu map SDK (a map renderer not served here).
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public final class MarkerOptions extends OverlayOptions {
    float anchorX = 0.5f;
    float anchorY = 1.0f;
    Bundle extraInfo;
    LatLng position;
    BitmapDescriptor icon;

    /**
     * BaiduMap never reads the anchor; the Baidu SDK places the icon by it.
     */
    public MarkerOptions anchor(float anchorX, float anchorY) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        return this;
    }

    public MarkerOptions extraInfo(Bundle extraInfo) {
        this.extraInfo = extraInfo;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
