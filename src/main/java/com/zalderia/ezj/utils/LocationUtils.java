/*
 * The constructor turns on GPS and address lookup and registers one callback that sorts each
 * report by its location type. The listener passed to the constructor receives all three calls,
 * and no setter replaces it. startLocation tells that listener it is detecting before starting the
 * client, and isStarted reports the client's own state.
 */
package com.zalderia.ezj.utils;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * Wraps the location client. Once started it keeps reporting: every fix goes to succeed, a
 * report without a position goes to failed.
 */
public class LocationUtils {
    private LocationClient mLocationClient;
    private LocationListener mListener;

    public LocationUtils(Context context, LocationListener listener) {
        mListener = listener;
        mLocationClient = new LocationClient(context);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setIsNeedAddress(true);
        mLocationClient.setLocOption(option);
        mLocationClient.registerLocationListener(new BDLocationListener() {

            @Override
            public void onReceiveLocation(BDLocation location) {
                // Only the GPS and network types count as a position; any other type goes to
                // failed, so succeed never sees a report of another type.
                if (location.getLocType() == BDLocation.TypeGpsLocation
                        || location.getLocType() == BDLocation.TypeNetWorkLocation)
                    mListener.succeed(location);
                else
                    mListener.failed();
            }
        });
    }

    public boolean isStarted() {
        return mLocationClient.isStarted();
    }

    public void startLocation() {
        // The listener hears detecting before the client is started, so it can show a waiting
        // state before any report arrives.
        mListener.detecting();
        mLocationClient.start();
    }

    public interface LocationListener {
        void succeed(BDLocation location);

        void failed();

        void detecting();
    }
}
