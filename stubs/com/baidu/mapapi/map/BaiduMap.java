// Stand-in for the Baidu map SDK (a map renderer not served here).
package com.baidu.mapapi.map;

import android.view.View;
import android.widget.ImageView;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws nothing, unlike the Baidu SDK: location settings and camera moves are only stored, and
 * marker and info-window views join the MapView with their position and offset ignored.
 */
public class BaiduMap {
    private final MapView mMapView;
    private final List<View> mMarkerViews = new ArrayList<View>();
    private View mInfoWindowView;
    private OnMarkerClickListener mMarkerClickListener;
    private OnMapClickListener mMapClickListener;
    private boolean mMyLocationEnabled;
    private MyLocationConfiguration mLocationConfiguration;
    private MyLocationData mLocationData;
    private MapStatus mMapStatus;

    BaiduMap(MapView mapView) {
        mMapView = mapView;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mMapClickListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
        mLocationConfiguration = configuration;
    }

    public void setMyLocationData(MyLocationData data) {
        mLocationData = data;
    }

    public void animateMapStatus(MapStatusUpdate update) {
        mMapStatus = new MapStatus(update.target);
    }

    /** Null until the app moves the map. */
    public MapStatus getMapStatus() {
        return mMapStatus;
    }

    public Marker addOverlay(OverlayOptions options) {
        MarkerOptions markerOptions = (MarkerOptions) options;
        final Marker marker = new Marker(markerOptions);
        ImageView view = new ImageView(mMapView.getContext());
        view.setImageResource(markerOptions.icon.resId);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMarkerClickListener != null)
                    mMarkerClickListener.onMarkerClick(marker);
            }
        });
        mMarkerViews.add(view);
        mMapView.addView(view);
        return marker;
    }

    public void clear() {
        for (View view : mMarkerViews)
            mMapView.removeView(view);
        mMarkerViews.clear();
    }

    public void showInfoWindow(InfoWindow infoWindow) {
        hideInfoWindow();
        mInfoWindowView = infoWindow.view;
        mMapView.addView(mInfoWindowView);
    }

    public void hideInfoWindow() {
        if (mInfoWindowView != null)
            mMapView.removeView(mInfoWindowView);
        mInfoWindowView = null;
    }

    /**
     * The Baidu SDK passes the tapped point; this passes the last target moved to, or null.
     */
    void onMapClick() {
        if (mMapClickListener != null)
            mMapClickListener.onMapClick(mMapStatus == null ? null : mMapStatus.target);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);

        boolean onMapPoiClick(MapPoi poi);
    }
}
