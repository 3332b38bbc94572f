// Stand-in for the Baidu location SDK (a location device not served here).
// The position comes from the host through android.location.LocationManager (the network
// provider, and GPS when the option opens it) and the address from android.location.Geocoder.
// On start the newest last known fix is reported, or a failure (TypeCriteriaException) when
// there is none; each later fix is reported as it comes. Listeners are called on the main thread.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class LocationClient {
    private static Context sGeocoderContext;
    private static Geocoder sGeocoder;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
    private LocationClientOption mOption = new LocationClientOption();
    private boolean mStarted;

    private final LocationListener mUpdates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }
    };

    public LocationClient(Context context) {
        mContext = context.getApplicationContext();
    }

    /** The one Geocoder every client of this application asks for addresses. */
    public static synchronized Geocoder getGeocoder(Context context) {
        Context app = context.getApplicationContext();
        if (sGeocoder == null || sGeocoderContext != app) {
            sGeocoder = new Geocoder(app);
            sGeocoderContext = app;
        }
        return sGeocoder;
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        mListeners.add(listener);
    }

    public boolean isStarted() {
        return mStarted;
    }

    public void start() {
        if (mStarted)
            return;
        mStarted = true;
        LocationManager manager = (LocationManager) mContext
                .getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        for (String provider : manager.getAllProviders()) {
            if (!LocationManager.NETWORK_PROVIDER.equals(provider)
                    && !(mOption.openGps && LocationManager.GPS_PROVIDER.equals(provider)))
                continue;
            Location known = manager.getLastKnownLocation(provider);
            if (known != null && (last == null || known.getTime() > last.getTime()))
                last = known;
            manager.requestLocationUpdates(provider, 0, 0, mUpdates, Looper.getMainLooper());
        }
        final Location first = last;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                deliver(first);
            }
        });
    }

    private void deliver(Location location) {
        BDLocation bdLocation = new BDLocation();
        if (location == null) {
            bdLocation.setLocType(BDLocation.TypeCriteriaException);
        } else {
            bdLocation.setLocType(LocationManager.GPS_PROVIDER.equals(location.getProvider())
                    ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation);
            bdLocation.setLatitude(location.getLatitude());
            bdLocation.setLongitude(location.getLongitude());
            bdLocation.setRadius(location.getAccuracy());
            if (mOption.isNeedAddress) {
                try {
                    List<Address> addresses = getGeocoder(mContext).getFromLocation(
                            location.getLatitude(), location.getLongitude(), 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        bdLocation.setAddrStr(addresses.get(0).getAddressLine(0));
                        bdLocation.setCity(addresses.get(0).getLocality());
                    }
                } catch (IOException e) {
                    // no address: addrStr stays null
                }
            }
        }
        for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners))
            listener.onReceiveLocation(bdLocation);
    }
}
