// Stand-in for the Baidu search SDK's geocoder: reverse lookups through Android's Geocoder, answered on the main thread.
package com.baidu.mapapi.search.geocode;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.search.core.SearchResult;

import java.io.IOException;
import java.util.List;

public class GeoCoder {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener l) {
		listener = l;
	}

	public void reverseGeoCode(ReverseGeoCodeOption option) {
		// The lookup runs on the caller's thread and blocks it, and only the answer is posted; the
		// Baidu geocoder looks up in the background.
		Address found = null;
		try {
			List<Address> list = new Geocoder(SDKInitializer.getContext())
					.getFromLocation(option.location.latitude, option.location.longitude, 1);
			if (list != null && !list.isEmpty())
				found = list.get(0);
		} catch (IOException e) {
			e.printStackTrace();
		}
		final ReverseGeoCodeResult result = found == null ? new ReverseGeoCodeResult(null, null)
				: new ReverseGeoCodeResult(found.getAddressLine(0), found.getLocality());
		if (found == null)
			result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
		handler.post(() -> {
			if (listener != null)
				listener.onGetReverseGeoCodeResult(result);
		});
	}

	public void destroy() {
		listener = null;
		handler.removeCallbacksAndMessages(null);
	}
}
