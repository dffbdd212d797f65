// Stand-in for the Baidu location SDK's client: hands on the device's last known fix (GPS, else network) from LocationManager.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener l) {
		listeners.add(l);
	}

	public void setLocOption(LocationClientOption option) {
	}

	public void start() {
		// Posts one lookup of the last known fix. The Baidu client keeps reporting at each scan
		// span, but here listeners hear once, and never when the device has no fix.
		handler.post(() -> {
			BDLocation loc = locate();
			if (loc != null)
				for (BDLocationListener l : listeners)
					l.onReceiveLocation(loc);
		});
	}

	public void stop() {
		handler.removeCallbacksAndMessages(null);
	}

	private BDLocation locate() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location fix = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		boolean gps = fix != null;
		if (!gps)
			fix = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (fix == null)
			return null;
		BDLocation loc = new BDLocation();
		loc.latitude = fix.getLatitude();
		loc.longitude = fix.getLongitude();
		loc.radius = fix.getAccuracy();
		loc.locType = gps ? BDLocation.TypeGpsLocation : 161; // network fix
		if (Geocoder.isPresent()) {
			try {
				List<Address> list = new Geocoder(context).getFromLocation(loc.latitude, loc.longitude, 1);
				if (list != null && !list.isEmpty()) {
					loc.addrStr = list.get(0).getAddressLine(0);
					loc.city = list.get(0).getLocality();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return loc;
	}
}
