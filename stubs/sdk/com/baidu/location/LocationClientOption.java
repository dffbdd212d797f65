// Stand-in for the Baidu location SDK's request options (accepted; the stand-in client reads Android's last fix).
package com.baidu.location;

public class LocationClientOption {
	public void setOpenGps(boolean open) {
	}

	public void setCoorType(String type) {
	}

	public void setScanSpan(int millis) {
	}

	public void setAddrType(String type) {
	}
}
