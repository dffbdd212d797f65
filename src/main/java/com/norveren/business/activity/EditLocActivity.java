/*
 * Lets the user pick a location for the shop by panning a map, then submits that position and its
 * address to the server. A location client centers the map on the first fix and fills the address
 * box. After that, each pan that ends takes the map center as the chosen coordinate and
 * reverse-geocodes it into the address box and mCity. The finish button checks that an address and
 * non-zero coordinates exist before posting. On a "GOOD" reply it saves them to preferences, sends
 * a shop-info sync and closes.
 */
package com.norveren.business.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationConfiguration.LocationMode;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.norveren.business.R;
import com.norveren.business.base.BaseActivity;
import com.norveren.business.entry.SyncBundle;
import com.norveren.business.http.AbHttpTask;
import com.norveren.business.http.NetHandler;
import com.norveren.business.manager.MyFragmentManager;
import com.norveren.business.manager.PrefersConfig;
import com.norveren.business.util.BaiduMapSet;
import com.norveren.business.constant.NetAddress;

import org.json.JSONException;
import org.json.JSONObject;

public class EditLocActivity extends BaseActivity{

	private EditText mEditTextLocation;
	private TextView mTextViewFinish;
	// 定位相关
	private LocationClient mLocClient;
	/**
	 * Receives fixes from mLocClient once startLoc registers it. Fixes keep arriving every scan
	 * span until onDestroy stops the client.
	 */
	private MyLocationListenner myListener = new MyLocationListenner();
	private LocationMode mCurrentMode;
	private BitmapDescriptor mCurrentMarker = BitmapDescriptorFactory.fromResource(R.drawable.map_main_route_plan_start_end_icon);
	
	private RelativeLayout mRelativeLayout_zoom_in,mRelativeLayout_zoom_out;
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	/**
	 * Only the first fix fills the address and recenters the map. Later fixes only refresh the
	 * GPS/network label, so they never override a position the user chose by panning.
	 */
	private boolean isFirstLoc = true;// 是否首次定位
	/**
	 * mMyLat and mMyLon hold the coordinate that will be submitted. While either is still 0, the
	 * finish button refuses to submit.
	 */
	private double mMyLat;
	private double mMyLon;
	private float mMyRadius;
	//地址转坐标和坐标转地址
	private GeoCoder mSearch;
	/**
	 * Set together with the address text, and reset to "" whenever a lookup yields no address.
	 */
	private String mCity;
	/**
	 * Assigned in setViews. The handler uses it as the dialog context, so it must be set before
	 * MSG_SHOW_GPS_SET is handled.
	 */
	private EditLocActivity mMapMainActivity;
	
	private RelativeLayout rl_back;
	private Button mTypeChangeBtn;
	private TextView isGpsText;
	private static final int MSG_SHOW_GPS_SET = 12;
	/**
	 * The GPS dialog is shown when this message is dequeued on the main thread, after the current
	 * setup call has returned, not inside doOtherEvents itself.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_SHOW_GPS_SET:// 显示GPS设置界面
				showGpsSettingDialog(mMapMainActivity);
				break;
			default:
				break;
			}
		};
	};
	
	private TextView tv_tip;
	
	@Override
	protected int findContentView() {
		return R.layout.activity_edit_loc;
	}

	@Override
	protected void findViews() {
		
		mTypeChangeBtn = (Button) findViewById(R.id.button1);
		isGpsText = (TextView) findViewById(R.id.isGpsText);
		rl_back = findAndCastView(R.id.rl_back);
		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		new BaiduMapSet(mMapView, mBaiduMap, mCurrentMarker).set();
		mRelativeLayout_zoom_in = (RelativeLayout) findViewById(R.id.rl_map_zoom_in);
		mRelativeLayout_zoom_out = (RelativeLayout) findViewById(R.id.rl_map_zoom_out);
		mEditTextLocation = (EditText) findViewById(R.id.et_choose_loc);
		mTextViewFinish = (TextView) findViewById(R.id.tv_choose_loc_finish);
		tv_tip = (TextView) findViewById(R.id.tv_tip);
		
	}

	@Override
	protected void setViews(Bundle savedInstanceState) {
		mMapMainActivity = this;
		
	}

	@Override
	protected void registerListeners() {
		mTypeChangeBtn.setOnClickListener(mLocTypeChangeListener);
		rl_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mRelativeLayout_zoom_in.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBaiduMap.animateMapStatus(MapStatusUpdateFactory.zoomIn());
			}
		});
		mRelativeLayout_zoom_out.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBaiduMap.animateMapStatus(MapStatusUpdateFactory.zoomOut());
			}
		});
		mTextViewFinish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A coordinate of exactly 0 counts as "nothing chosen yet" because the fields
				// start at 0. For example, an address typed before any fix or pan has arrived is
				// still rejected.
				if(mEditTextLocation.getText().toString().trim().equals("") || mMyLat == 0 || mMyLon == 0){
					showToast("请先选择地址！");
					return ;
				}
				// String concatenation formats each double with Double.toString. For example,
				// 31.2304 becomes "31.2304".
				updateShopLocation(mMyLat+"", mMyLon+"", mEditTextLocation.getText().toString().trim(), mCity);
			}
		});
		mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
			@Override
			public void onMapStatusChangeStart(MapStatus status) {
			}
			@Override
			public void onMapStatusChangeFinish(MapStatus status) {
				// The map center, not the touched point, is the chosen location. The user
				// positions the spot by panning it under the center.
				LatLng latLng = mBaiduMap.getMapStatus().target;
				if(latLng!=null){
					mMyLat = latLng.latitude;
					mMyLon = latLng.longitude;
					// mSearch is only created in doOtherEvents, so this listener relies on that
					// having run before the first pan finishes.
					mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(latLng));
				}
			}
			
			@Override
			public void onMapStatusChange(MapStatus status) {
			}
		});
	}

	@Override
	protected void doOtherEvents() {
		// This checks only the GPS provider. Network location may still work, so a missing GPS
		// only prompts the user and does not stop the flow.
		boolean enabled = ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);// 判断GPS模块是否开启
		if (!enabled) {
			mHandler.sendEmptyMessage(MSG_SHOW_GPS_SET);// 弹出GPS设置提示
		}
		// The geocoder is created before startLoc, so it already exists when the first fix moves
		// the map.
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
			
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
				// On a failed lookup the address box and city are cleared. That makes the finish
				// button reject the coordinate until a later pan resolves it.
				if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
					mEditTextLocation.setText("");
					mCity = "";
				}else{
					if(result.getAddress() == null){
						mEditTextLocation.setText("");
						mCity = "";
					}else{
						mEditTextLocation.setText(result.getAddress());
						// mCity is taken from the structured address detail rather than parsed
						// from the address string.
						mCity = result.getAddressDetail().city;
					}
				}
			}
			
			public void onGetGeoCodeResult(GeoCodeResult result) {
			}
		});
		startLoc();
	}

	private void startLoc() {
		// Starts in FOLLOWING with the matching button icon. mLocTypeChangeListener cycles on from
		// here.
		mCurrentMode = LocationMode.FOLLOWING;
		mTypeChangeBtn.setBackgroundResource(R.drawable.btn_map_follow_normal);
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// Fixes repeat every 5000 ms. Only the first one is used for position; the rest just
		// update the label.
		option.setScanSpan(5000);
		option.setAddrType("all");
		mLocClient.setLocOption(option);
		mLocClient.start();
	}

	/**
	 * 更新位置
	 */
	void updateMyLoc() {
		// 构造定位数据
		MyLocationData locData = new MyLocationData.Builder().accuracy(mMyRadius).
				latitude(mMyLat).longitude(mMyLon).build();
		// 设置定位数据
		mBaiduMap.setMyLocationData(locData);
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// 退出时销毁定位
		try {
			// The try block guards against fields that may still be null if the activity is
			// destroyed before setup finished. It also means one failing teardown call skips the
			// ones after it.
			mLocClient.stop();
			mBaiduMap.setMyLocationEnabled(false);
			mMapView.onDestroy();
			mSearch.destroy();
			// Setting the map view to null makes MyLocationListenner drop any fix that arrives
			// after destruction.
			mMapView = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// map view 销毁后不在处理新接收的位置
			if (location == null || mMapView == null)
				return;
			// The first fix is applied in this order: coordinates and address first, then the
			// my-location dot, then a recentering animation.
			if (isFirstLoc) {
				mMyLon = location.getLongitude();
				mMyLat = location.getLatitude();
				mMyRadius = location.getRadius();
				String addr = location.getAddrStr();
				if(addr == null || "".equals(addr)){
					mEditTextLocation.setText("");
					mCity = "";
				}else{
					mEditTextLocation.setText(addr);
					mCity = location.getCity();
				}
				// Shows the first fix on the map, with its accuracy radius drawn from mMyRadius.
				updateMyLoc();
				isFirstLoc = false;
				
				LatLng ll = new LatLng(location.getLatitude(),
						location.getLongitude());
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
				// Recenters the map on the fix. The map center is what later pans read as the
				// chosen location.
				mBaiduMap.animateMapStatus(u);
			}
			//判断定位类型是否是GPS定位
			if (location.getLocType() == BDLocation.TypeGpsLocation) {
				// Runs for every fix, not just the first, so the label tracks the current source.
				isGpsText.setText("GPS定位");
			} else {
				isGpsText.setText("网络定位");
			}
		}
	}

	/**
	 * Takes the activity explicitly because the Handler callback has no direct outer context.
	 * Confirm opens the system location settings; cancel only closes the dialog.
	 */
	private void showGpsSettingDialog(final Activity mContext) {
		new AlertDialog.Builder(mContext)
				.setTitle("提示")
				.setMessage("GPS未打开，是否进入设置页面进行设置？")
				.setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent myIntent = new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								mContext.startActivity(myIntent);
							}
						}) // 直接设置GPS
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}
	
	
	/**
	 * 地图定位类型改变事件监听
	 */
	View.OnClickListener mLocTypeChangeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The mode cycles FOLLOWING → COMPASS → NORMAL → FOLLOWING. Each case sets the icon
			// for the next step and reapplies the configuration with the same marker.
			switch (mCurrentMode) {
			case NORMAL:
				mTypeChangeBtn.setBackgroundResource(R.drawable.btn_map_follow_normal);
				mCurrentMode = LocationMode.FOLLOWING;
				mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
						mCurrentMode, true, mCurrentMarker));
				break;
			case COMPASS:
				mTypeChangeBtn.setBackgroundResource(R.drawable.btn_map_reset_normal);
				mCurrentMode = LocationMode.NORMAL;
				mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
						mCurrentMode, true, mCurrentMarker));
				break;
			case FOLLOWING:
				mTypeChangeBtn.setBackgroundResource(R.drawable.btn_map_compass_normal);
				mCurrentMode = LocationMode.COMPASS;
				mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
						mCurrentMode, true, mCurrentMarker));
				break;
			}
		}
	};
	
	
	@Override  
    public boolean dispatchTouchEvent(MotionEvent ev) {  
        // Any touch anywhere hides the tip once. The event is still passed on normally, so the
        // touch is not swallowed.
        if(tv_tip.getVisibility() == View.VISIBLE){
        	tv_tip.setVisibility(View.INVISIBLE);
        }
        return super.dispatchTouchEvent(ev);  
    }  
	
	
	
	
	/**
	 * 更新经纬度
	 * @param lat
	 * @param lng
	 */
	private void updateShopLocation(final String lat,final String lng, final String address, final String city){
		// netStart and netFinish bracket the request with the progress dialog. netNull and
		// netFailure only show a toast and keep the screen open for a retry.
		NetHandler handler = new NetHandler() {
			@Override
			public void netNull() {
				showToast(R.string.no_net);
			}
			
			public void netStart() {
				showProgressDialog(R.string.is_submitting);
			}
			
			public void netSuccess(Message msg) {
				try {
					JSONObject jObject = new JSONObject((String) msg.obj);
					// Only "GOOD" counts as success. Any other code shows the server's "content"
					// text and leaves the stored location unchanged.
					if("GOOD".equals(jObject.getString("code"))){		//成功		
						showToast(R.string.submit_success);
						PrefersConfig.getInstance().setLatitude(lat);
						PrefersConfig.getInstance().setLongitude(lng);
						PrefersConfig.getInstance().setAddress(address);
						PrefersConfig.getInstance().setLocationCity(city);
						SyncBundle bundle = new SyncBundle(SyncBundle.TYPE_MODIFY_SHOP_INFO);
						// Tells other fragments that the shop info changed, so they can refresh
						// from the values just saved to PrefersConfig.
						MyFragmentManager.getInstance().sync(bundle);
						finish();
					}else{	//服务器返回提示错误
						showToast(jObject.getString("content"));
					}
				} catch (JSONException e) {
					showToast(R.string.data_parse_error);
					e.printStackTrace();
				}		
			}
			
			public void netFailure() {
				showToast(R.string.unknown_error);
			}
			
			public void netFinish() {
				removeProgressDialog();
			}
		};
		// The request carries the account phone with the coordinates as strings, plus the address
		// and city exactly as shown and stored.
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("phoneNum", PrefersConfig.getInstance().getAccountPhone());
			jObject.put("lng", lng);
			jObject.put("lat", lat);
			jObject.put("address", address);
			jObject.put("city", city);
			
			// If building the JSON throws, no request is sent and the user sees no message.
			AbHttpTask.getInstance().post2(NetAddress.MODIFY_SHOP_LOCATION, jObject.toString(), handler);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
}
