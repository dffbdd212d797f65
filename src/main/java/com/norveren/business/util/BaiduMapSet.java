/*
 * Applies a fixed set-up to a Baidu map. The constructor stores the view, the map and the marker.
 * set() turns on the location layer, hides the built-in zoom buttons, sets zoom level 16, and
 * makes the map follow the user's location using the stored marker.
 */
package com.norveren.business.util;

import android.view.View;
import android.widget.ZoomControls;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;

/**
 * @function 对百度地图设置功能
 */
public class BaiduMapSet {
	MapView mMapView;
	BaiduMap mBaiduMap;
	BitmapDescriptor mCurrentMarker;

	public BaiduMapSet(MapView mMapView, BaiduMap mBaiduMap,
			BitmapDescriptor mCurrentMarker) {
		this.mMapView = mMapView;
		this.mBaiduMap = mBaiduMap;
		this.mCurrentMarker = mCurrentMarker;
	}

	/**
	 * 开始设置百度地图
	 */
	public void set() {
		// 先开启定位图层
		mBaiduMap.setMyLocationEnabled(true);
		// 隐藏缩放条
		hideBaiduDefaultZoom();

		// 地图初始化
		MapStatus mMapStatus = new MapStatus.Builder().zoom(16).build();
		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
				.newMapStatus(mMapStatus);
		mBaiduMap.setMapStatus(mMapStatusUpdate);
		// FOLLOWING mode keeps the map centred on location updates, which are drawn with the
		// stored marker as their icon.
		mBaiduMap
				.setMyLocationConfigeration(new MyLocationConfiguration(
						MyLocationConfiguration.LocationMode.FOLLOWING, true, mCurrentMarker));

	}

	/**
	 * 隐藏百度地图下方的缩放控件
	 */
	private void hideBaiduDefaultZoom() {
		// Only direct children of the MapView are searched, and the first ZoomControls found is
		// hidden. The code relies on one being present, since zoom is used without a null check.
		int count = mMapView.getChildCount();
		View zoom = null;
		for (int i = 0; i < count; i++) {
			View child = mMapView.getChildAt(i);
			if (child instanceof ZoomControls) {
				zoom = child;
				break;
			}
		}
		zoom.setVisibility(View.GONE);
	}

}
