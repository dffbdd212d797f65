// Stand-in for the Baidu map SDK's map status change.
package com.baidu.mapapi.map;

import java.util.function.UnaryOperator;

public class MapStatusUpdate {
	final UnaryOperator<MapStatus> op;

	MapStatusUpdate(UnaryOperator<MapStatus> op) {
		this.op = op;
	}
}
