/*
 * Shows one order's details and the action the merchant can take on it. The order id comes from
 * the "orderId" extra; doOtherEvents posts it with the account phone to ORDER_DETAIL_GET, and on
 * "GOOD" the content object is handed to setViewsWithDetail. That method fills the fixed fields
 * and inflates the logistics, remark and after-sale ViewStubs only when their data is present. It
 * also records orderStatus, which sets the bottom button's label and which bottomOperation reads
 * to open MarkDeliveryActivity or the phone dialer. The remark reply link is wired through the
 * shared mListener after its stub is inflated.
 */
package com.norveren.business.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norveren.business.R;
import com.norveren.business.base.BaseActivity;
import com.norveren.business.http.AbHttpTask;
import com.norveren.business.http.NetHandler;
import com.norveren.business.image.ImageLoader;
import com.norveren.business.manager.PrefersConfig;
import com.norveren.business.constant.NetAddress;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailActivity extends BaseActivity {

	private RelativeLayout rl_back;
	private TextView tv_order_code;
	private TextView tv_create_time;
	private TextView tv_pay_time;
	private TextView tv_delivery_time;
	private TextView tv_receive_time;
	private TextView tv_receiver_name;
	private TextView tv_receiver_tel;
	private TextView tv_receiver_address;
	private ImageView iv_product_pic;
	private TextView tv_type;
	private TextView tv_product_name;
	private TextView tv_price;
	private TextView tv_count;
	private TextView tv_coin;
	private TextView tv_leave_msg;
	private TextView tv_total_price;
	private TextView tv_bottom_operation;
	
	// 物流信息
	private ViewStub view_stub_logistics;
	private TextView tv_express_company;
	private TextView tv_express_code;
	
	// 用户评价
	private ViewStub view_stub_remark;
	private TextView tv_remark;
	private GridView gv_remark_pic;
	private TextView tv_to_reply;
	private LinearLayout ll_reply;
	private TextView tv_reply;
	
	// 售后
	private ViewStub view_stub_after_sale;
	private TextView tv_request_name;
	private TextView tv_request_tel;
	private TextView tv_question_describe;
	private LinearLayout ll_request_result;
	private TextView tv_reply_request;
	private TextView tv_feedback_content;
	
	/**
	 * Read from the intent; sent in the detail request and passed on to RemarkReplyActivity and
	 * MarkDeliveryActivity.
	 */
	private String orderId;
	/**
	 * Null until the detail loads; it decides both the bottom button's label and what
	 * bottomOperation does.
	 */
	private String orderStatus;
	
	/**
	 * Kept as a field because tv_to_reply exists only after the remark stub is inflated, long
	 * after registerListeners has run.
	 */
	private View.OnClickListener mListener;
	
	@Override
	protected int findContentView() {
		return R.layout.activity_order_detail;
	}

	@Override
	protected void findViews() {
		rl_back = findAndCastView(R.id.rl_back);
		tv_order_code = findAndCastView(R.id.tv_order_code);
		tv_create_time = findAndCastView(R.id.tv_create_time);
		tv_pay_time = findAndCastView(R.id.tv_pay_time);
		tv_delivery_time = findAndCastView(R.id.tv_delivery_time);
		tv_receive_time = findAndCastView(R.id.tv_receive_time);
		tv_receiver_name = findAndCastView(R.id.tv_receiver_name);
		tv_receiver_tel = findAndCastView(R.id.tv_receiver_tel);
		tv_receiver_address = findAndCastView(R.id.tv_receiver_address);
		iv_product_pic = findAndCastView(R.id.iv_product_pic);
		tv_type = findAndCastView(R.id.tv_type);
		tv_product_name = findAndCastView(R.id.tv_product_name);
		tv_price = findAndCastView(R.id.tv_price);
		tv_count = findAndCastView(R.id.tv_count);
		tv_coin = findAndCastView(R.id.tv_coin);
		tv_leave_msg = findAndCastView(R.id.tv_leave_msg);
		tv_total_price = findAndCastView(R.id.tv_total_price);
		tv_bottom_operation = findAndCastView(R.id.tv_bottom_opreation);
		
		view_stub_logistics = findAndCastView(R.id.view_stub_logistics);
		view_stub_remark = findAndCastView(R.id.view_stub_remark);
		view_stub_after_sale = findAndCastView(R.id.view_stub_after_sale);
	}

	@Override
	protected void setViews(Bundle savedInstanceState) {
		// Only the id is read here; loading waits for doOtherEvents.
		orderId = getIntent().getStringExtra("orderId");
		
	}

	@Override
	protected void registerListeners() {
		mListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.rl_back:
					finish();
					break;
					
				case R.id.tv_bottom_opreation:
					bottomOperation();
					break;
					
				case R.id.tv_to_reply:
					Intent intent = new Intent(OrderDetailActivity.this, RemarkReplyActivity.class);
					intent.putExtra("orderId", orderId);
					intent.putExtra("remark", tv_remark.getText().toString());
					startActivity(intent);
					break;

				default:
					break;
				}
			}
		};
		
		rl_back.setOnClickListener(mListener);
		// tv_to_reply is not wired here because its view does not exist yet.
		tv_bottom_operation.setOnClickListener(mListener);
	}

	@Override
	protected void doOtherEvents() {
		getOrderDetailInfo();
	}


	private void getOrderDetailInfo() {
		NetHandler mHandler = new NetHandler() {

			@Override
			public void netNull() {
				showToast(R.string.no_net);
			}

			@Override
			public void netStart() {
				showProgressDialog(R.string.is_loading);
			}

			@Override
			public void netSuccess(Message msg) {
				try {
					JSONObject jObject = new JSONObject((String) msg.obj);
					String code = jObject.getString("code");

					// With "GOOD" the content is an object of order fields; otherwise it is a
					// message string that is shown instead.
					if ("GOOD".equals(code)) {
						setViewsWithDetail(jObject.getJSONObject("content"));
						
					} else {
						showToast(jObject.getString("content"));
					}

				} catch (JSONException e) {
					showToast(R.string.data_parse_error);
					e.printStackTrace();
				}
			}

			@Override
			public void netFailure() {
				showToast(R.string.unknown_error);
			}

			@Override
			public void netFinish() {
				removeProgressDialog();
			}
		};

		JSONObject jObject = new JSONObject();
		// The request body is the account phone plus the order id.
		try {
			jObject.put("phoneNum", PrefersConfig.getInstance().getAccountPhone());
			jObject.put("orderId", orderId);

			String url = NetAddress.ORDER_DETAIL_GET;
			AbHttpTask.getInstance().post2(url, jObject.toString(), mHandler);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	
	}
	
	private void setViewsWithDetail(JSONObject jObject) {
		// getString throws when a key is missing, which skips every later field and shows the
		// parse error, while fields already filled keep their values; the three times use
		// optString, which returns "" when absent, so a missing time just stays hidden.
		try {
			tv_order_code.setText(getString(R.string.order_code, jObject.getString("orderNum")));
			tv_create_time.setText(getString(R.string.order_create_time, jObject.getString("orderCreateTime")));
			
			// 支付、发货、收货时间仅在有值时显示
			if(!TextUtils.isEmpty(jObject.optString("payTime"))){
				tv_pay_time.setVisibility(View.VISIBLE);
				tv_pay_time.setText(getString(R.string.order_pay_time, jObject.optString("payTime")));
			}
			
			if(!TextUtils.isEmpty(jObject.optString("sendTime"))){
				tv_delivery_time.setVisibility(View.VISIBLE);
				tv_delivery_time.setText(getString(R.string.order_delivery_time, jObject.optString("sendTime")));
			}
			
			if(!TextUtils.isEmpty(jObject.optString("receiveTime"))){
				tv_receive_time.setVisibility(View.VISIBLE);
				tv_receive_time.setText(getString(R.string.order_receive_time, jObject.optString("receiveTime")));
			}
			
			// append adds to whatever text these views already have in the layout instead of
			// replacing it.
			tv_receiver_name.append(jObject.getString("receiveName"));
			tv_receiver_tel.append(jObject.getString("receivePhone"));
			tv_receiver_address.append(jObject.getString("receiveAddress"));
			
			// Only the first image URL is shown; an empty array throws and ends the fill through
			// the catch.
			ImageLoader.getInstance().loadImage(jObject.getJSONArray("goodsImageUrl").getString(0), 
					"orginal", iv_product_pic, R.drawable.default_album, getKeeper());
			tv_product_name.setText(jObject.getString("goodsName"));
			String type = jObject.getString("goodsType");
			// Types "1" to "4" set the label and background; any other value keeps the layout's
			// defaults.
			if(type.equals("1")){
				tv_type.setText("试喝");
				tv_type.setBackgroundResource(R.drawable.shape_try_drink);
			}else if(type.equals("2")){
				tv_type.setText("日常");
				tv_type.setBackgroundResource(R.drawable.shape_life_tea);
			}else if(type.equals("3")){
				tv_type.setText("礼品");
				tv_type.setBackgroundResource(R.drawable.shape_gift_tea);
			}else if(type.equals("4")){
				tv_type.setText("店宝");
				tv_type.setBackgroundResource(R.drawable.shape_treasure_tea);
			}
			
			tv_price.setText(getString(R.string.price, jObject.getString("goodsPrice")));
			tv_count.setText(getString(R.string.buy_count, jObject.getString("buyCount")));
			tv_leave_msg.setText(getString(R.string.leave_msg, jObject.getString("orderMessage")));
			tv_total_price.setText(getString(R.string.total_price_structure, jObject.getString("payPrice")));
			
			// 显示物流信息
			if(!TextUtils.isEmpty(jObject.getString("expressCompany"))){
				view_stub_logistics.inflate();
				tv_express_company = findAndCastView(R.id.tv_express_company);
				tv_express_company.setText(jObject.getString("expressCompany"));
				tv_express_code = findAndCastView(R.id.tv_express_code);
				tv_express_code.setText(jObject.getString("expressNo"));
			}
			
			// 显示用户评价
			if(!TextUtils.isEmpty(jObject.getString("comments"))){
				view_stub_remark.inflate();
				tv_remark = findAndCastView(R.id.tv_remark);
				tv_remark.setText(jObject.getString("comments"));
				
				tv_to_reply = findAndCastView(R.id.tv_to_reply);
				ll_reply = findAndCastView(R.id.ll_reply);
				
				// The reply link is wired only while no reply exists; once a reply exists, the
				// link is hidden and the reply text is shown instead.
				if(TextUtils.isEmpty(jObject.getString("commentsReply"))){
					tv_to_reply.setOnClickListener(mListener);
					ll_reply.setVisibility(View.GONE);
				}else{
					tv_to_reply.setVisibility(View.GONE);
					
					tv_reply = findAndCastView(R.id.tv_reply);
					tv_reply.setText(jObject.getString("commentsReply"));
				}
			}
			
			// 售后
			if(!TextUtils.isEmpty(jObject.getString("contactName"))){
				view_stub_after_sale.inflate();
				
				tv_request_name = findAndCastView(R.id.tv_request_name);
				tv_request_name.setText(getString(R.string.contact_name, 
						jObject.getString("contactName")));
				tv_request_tel = findAndCastView(R.id.tv_request_tel);
				tv_request_tel.setText(getString(R.string.tel, 
						jObject.getString("contactPhoneNum")));
				tv_question_describe = findAndCastView(R.id.tv_question_describe);
				tv_question_describe.setText(jObject.getString("problem"));
				
				tv_reply_request = findAndCastView(R.id.tv_reply_request);
				// The status text depends only on whether feedback is empty; the feedback text is
				// set either way.
				if(TextUtils.isEmpty(jObject.getString("feedback"))){
					tv_reply_request.setText("处理中");
				}else{
					tv_reply_request.setText("处理完成");
				}
				tv_feedback_content = findAndCastView(R.id.tv_feedback_content);
				tv_feedback_content.setText(jObject.getString("feedback"));
				
			}
			
			orderStatus = jObject.getString("orderStatus");
			// 根据订单状态设置底部操作按钮
			if(orderStatus.equals("2")){
				tv_bottom_operation.setText("标记发货");
			}else if(orderStatus.equals("3") || orderStatus.equals("4") 
					|| orderStatus.equals("5") || orderStatus.equals("7") 
					|| orderStatus.equals("8") || orderStatus.equals("9")){
				tv_bottom_operation.setText("修改快递单号");
			}else if(orderStatus.equals("6")){
				tv_bottom_operation.setText("联系平台客服");
			}else{
				tv_bottom_operation.setVisibility(View.GONE);
			}
			
		} catch (JSONException e) {
			showToast(R.string.data_parse_error);
			e.printStackTrace();
		}
		
	}
	
	private void bottomOperation() {
		// Guards taps that come before the detail has loaded, when orderStatus is still null.
		if(!TextUtils.isEmpty(orderStatus)){
			if(orderStatus.equals("2")){
				Intent intent = new Intent(OrderDetailActivity.this, MarkDeliveryActivity.class);
				intent.putExtra("orderId", orderId);
				// The modify flag is false only for status "2" and true for the second group.
				intent.putExtra("modify", false);
				startActivity(intent);
			}else if(orderStatus.equals("3") || orderStatus.equals("4") 
					|| orderStatus.equals("5") || orderStatus.equals("7") 
					|| orderStatus.equals("8") || orderStatus.equals("9")){
				Intent intent = new Intent(OrderDetailActivity.this, MarkDeliveryActivity.class);
				intent.putExtra("orderId", orderId);
				intent.putExtra("modify", true);
				startActivity(intent);
			}else if(orderStatus.equals("6")){
				// ACTION_DIAL opens the dialer with the number filled in and does not place the
				// call; statuses outside the listed ones do nothing, and their button is hidden
				// anyway.
				Uri uri = Uri.parse("tel:400-000-0000");
				Intent intent = new Intent(Intent.ACTION_DIAL, uri);
				startActivity(intent);
			}
		}
	}

}
