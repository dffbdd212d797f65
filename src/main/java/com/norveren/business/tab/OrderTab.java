/*
 * Manages one order-list page: it inflates the page layout, binds a ListView to an OrderAdapter
 * over mList, and fetches orders of one status from the server in batches of 20. A header pull
 * sets beginId to "0" so the next response replaces the list. A footer pull uses the last order's
 * sortId as a cursor so the response is appended. Tapping a row opens OrderDetailActivity with
 * that order's id.
 */
package com.norveren.business.tab;

import android.content.Intent;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norveren.business.R;
import com.norveren.business.activity.OrderDetailActivity;
import com.norveren.business.adapter.OrderAdapter;
import com.norveren.business.base.BaseActivity;
import com.norveren.business.entry.OrderInfo;
import com.norveren.business.http.AbHttpTask;
import com.norveren.business.http.NetHandler;
import com.norveren.business.manager.PrefersConfig;
import com.norveren.business.widget.pullrefreshview.AbPullToRefreshView;
import com.norveren.business.constant.NetAddress;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderTab {
	/**
	 * Sent as a string in the request's count field, so each fetch asks for at most this many
	 * orders.
	 */
	private static final String LOADSIZE = "20";
	
	// 订单列表控件
	private AbPullToRefreshView pull_view;
	private ListView list_view;
	private ArrayList<OrderInfo> mList;
	private OrderAdapter mAdapter;

	private int mIndex = 0;
	/**
	 * "0" marks a first-page request. Otherwise it holds the sortId of the last loaded order,
	 * which the server continues from.
	 */
	private String beginId;

	private View rootView;
	private BaseActivity mActivity;

	// 0：待发货，1：待收货，2：售后， 3：完成， 4：全部
	public OrderTab(BaseActivity activity, ViewPager vp, int index) {
		mActivity = activity;
		mIndex = index;
		// The pager is passed only for layout parameters and attachToRoot is false. The fragment's
		// pager adapter adds the view itself.
		rootView = LayoutInflater.from(activity).inflate(R.layout.page_order, vp, false);
		pull_view = (AbPullToRefreshView) rootView.findViewById(R.id.pull_view);
		list_view = (ListView) rootView.findViewById(R.id.list_view);

		mList = new ArrayList<OrderInfo>();
		mAdapter = new OrderAdapter(mActivity, mList);
		list_view.setAdapter(mAdapter);

		registerListeners();
	}

	private void registerListeners() {
		// 下拉刷新和上拉加载
		pull_view.setOnHeaderRefreshListener(new AbPullToRefreshView.OnHeaderRefreshListener() {

			@Override
			public void onHeaderRefresh(AbPullToRefreshView view) {
				beginId = "0";
				getOrderList();
			}
		});

		pull_view.setOnFooterLoadListener(new AbPullToRefreshView.OnFooterLoadListener() {

			@Override
			public void onFooterLoad(AbPullToRefreshView view) {
				// With an empty list, beginId keeps whatever the previous request used.
				if (!mList.isEmpty()) {
					beginId = mList.get(mList.size() - 1).getSortId();
				}
				getOrderList();
			}
		});

		list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(mActivity, OrderDetailActivity.class);
				intent.putExtra("orderId", mList.get(position).getOrderId());
				mActivity.startActivity(intent);
			}
		});
	}

	private void getOrderList() {
		NetHandler handler = new NetHandler() {

			@Override
			public void netNull() {
				mActivity.showToast(R.string.no_net);

				// Without network, whichever spinner is active is stopped here, so the pull view
				// does not stay stuck in its loading state.
				if (pull_view.isRefreshing()) {
					pull_view.onHeaderRefreshFinish();
				} else if (pull_view.isLoading()) {
					pull_view.onFooterLoadFinish();
				}
			}

			@Override
			public void netSuccess(Message msg) {
				try {
					JSONObject jObject = new JSONObject((String) msg.obj);
					if ("GOOD".equals(jObject.getString("code"))) {
						Type type = new TypeToken<List<OrderInfo>>() {
						}.getType();
						// The TypeToken supplies the generic list type, which Gson cannot get from
						// a plain class literal because of erasure.
						List<OrderInfo> tmpList = new Gson().fromJson(jObject.getString("content"), type);

						if (tmpList.isEmpty()) {
							// An empty first page means there are no orders at all. An empty later
							// page means everything is already shown.
							if (beginId.equals("0")) {
								mActivity.showToast(R.string.no_data);
							} else {
								mActivity.showToast(R.string.already_all_data);
							}
						}

						// The list is cleared only after a GOOD response, so a failed or
						// unparsable refresh keeps the old rows visible.
						if (beginId.equals("0")) {
							mList.clear();
						}
						mList.addAll(tmpList);
						mAdapter.notifyDataSetChanged();
					} else {
						// For a non-GOOD code, the content field is shown directly as the error
						// text.
						mActivity.showToast(jObject.getString("content"));
					}
				} catch (JSONException e) {
					mActivity.showToast(R.string.data_parse_error);
					e.printStackTrace();
				}
			}

			@Override
			public void netFailure() {
				mActivity.showToast(R.string.unknown_error);
			}

			@Override
			public void netFinish() {
				// Only one spinner can be running, so whichever is active is finished once the
				// request ends.
				if (pull_view.isRefreshing()) {
					pull_view.onHeaderRefreshFinish();
				} else if (pull_view.isLoading()) {
					pull_view.onFooterLoadFinish();
				}
			}
		};
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("phoneNum", PrefersConfig.getInstance().getAccountPhone());
			jObject.put("orderStatus", getStatus());
			jObject.put("beginId", beginId);
			jObject.put("count", LOADSIZE);
			AbHttpTask.getInstance().post2(NetAddress.ORDER_LIST_GET,
					jObject.toString(), handler);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private String getStatus() {
		// 根据页签序号返回订单状态码
		return mIndex == 0 ? "2" : (mIndex == 1 ? "3" : (mIndex == 2 ? "6" : (mIndex == 3 ? "5" : "8")));
	}

	public View getView() {
		return rootView;
	}

	public void judgeRefresh() {
		// The load starts only while the list is empty, so returning to a tab that already has
		// rows does not fetch again.
		if (mList.isEmpty()) {
			pull_view.headerRefreshing();
		}
	}

	public void justRefresh() {
		pull_view.headerRefreshing();
	}
}
