// Stand-in for the Baidu map SDK's map status change factory (zoom levels 3 to 21).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdateFactory {
	public static MapStatusUpdate newMapStatus(MapStatus m) {
		return new MapStatusUpdate(s -> new MapStatus(m.target != null ? m.target : s.target, m.zoom));
	}

	public static MapStatusUpdate newLatLng(LatLng target) {
		return new MapStatusUpdate(s -> new MapStatus(target, s.zoom));
	}

	public static MapStatusUpdate zoomIn() {
		return new MapStatusUpdate(s -> new MapStatus(s.target, Math.min(21, s.zoom + 1)));
	}

	public static MapStatusUpdate zoomOut() {
		return new MapStatusUpdate(s -> new MapStatus(s.target, Math.max(3, s.zoom - 1)));
	}
}
