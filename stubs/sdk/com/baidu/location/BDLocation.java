// Stand-in for the Baidu location SDK's position fix.
package com.baidu.location;

/**
 * Unlike the SDK class, this stub has no public setters.
 */
public class BDLocation {
	public static final int TypeGpsLocation = 61;

	double latitude;
	double longitude;
	float radius;
	String addrStr;
	String city;
	int locType;

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		return radius;
	}

	public String getAddrStr() {
		return addrStr;
	}

	public String getCity() {
		return city;
	}

	public int getLocType() {
		return locType;
	}
}
