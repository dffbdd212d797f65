// Stand-in for the Baidu map controller: keeps the map status, location layer data and configuration.
package com.baidu.mapapi.map;

public class BaiduMap {
	private MapStatus status = new MapStatus(null, 12);
	private boolean myLocationEnabled;
	private MyLocationData locationData;
	private MyLocationConfiguration locationConfiguration;
	private OnMapStatusChangeListener listener;

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setMyLocationData(MyLocationData data) {
		locationData = data;
	}

	public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
		locationConfiguration = configuration;
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener l) {
		listener = l;
	}

	public MapStatus getMapStatus() {
		return status;
	}

	public void setMapStatus(MapStatusUpdate update) {
		if (listener != null)
			listener.onMapStatusChangeStart(status);
		status = update.op.apply(status);
		if (listener != null) {
			listener.onMapStatusChange(status);
			listener.onMapStatusChangeFinish(status);
		}
	}

	public void animateMapStatus(MapStatusUpdate update) {
		// The change is applied at once, with start, change and finish fired in a row, where the
		// Baidu SDK animates it over time.
		setMapStatus(update);
	}
}
