/*
 * Lets the user enter an account and a real name, checks both, and posts them to the server; once
 * the stored check flag is set, the fields are locked and only a row that dials customer service
 * stays active. setViews fills both fields from PrefersConfig and picks locked or editable mode,
 * which needs findViews to have run first because it uses the fields findViews assigns. The shared
 * click listener sends save taps to bindZFB, which builds a JSON body and passes a NetHandler to
 * AbHttpTask. On a success code the trimmed values are written back to PrefersConfig, a
 * TYPE_ZFB_STATE_CHANGE sync goes out through MyFragmentManager, and the screen closes.
 */
package com.norveren.business.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norveren.business.R;
import com.norveren.business.base.BaseActivity;
import com.norveren.business.entry.SyncBundle;
import com.norveren.business.http.AbHttpTask;
import com.norveren.business.http.NetHandler;
import com.norveren.business.manager.MyFragmentManager;
import com.norveren.business.manager.PrefersConfig;
import com.norveren.business.constant.NetAddress;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定支付宝
 */
public class BindZFBActivity extends BaseActivity {

    private RelativeLayout rl_back;
    private TextView tv_save;
    private EditText et_account;
    private ImageView iv_clear;
    private ImageView iv_clear2;
    private EditText et_name;
    private RelativeLayout rl_unbind;

    @Override
    protected int findContentView() {
        return R.layout.activity_bind_zfb;
    }

    @Override
    protected void findViews() {
        rl_back = (RelativeLayout) findViewById(R.id.rl_back);
        tv_save = (TextView) findViewById(R.id.tv_save);
        et_account = (EditText) findViewById(R.id.et_nick);
        iv_clear = (ImageView) findViewById(R.id.iv_clear);
        et_name = (EditText) findViewById(R.id.et_name);
        iv_clear2 = (ImageView) findViewById(R.id.iv_clear2);
        rl_unbind = (RelativeLayout) findViewById(R.id.rl_unbind);
    }

    @Override
    protected void setViews(Bundle savedInstanceState) {
        // Fills the fields from the same PrefersConfig entries that netSuccess writes after an
        // accepted submission, so a returning user sees what they last sent.
        et_account.setText(PrefersConfig.getInstance().getZFBAccount());
        et_name.setText(PrefersConfig.getInstance().getRealName());
        // When the check flag is true the inputs are disabled and the dial row is shown; otherwise
        // the row is INVISIBLE, so it keeps its space in the layout.
        if(PrefersConfig.getInstance().getZFBCheck()){
            et_account.setEnabled(false);
            et_name.setEnabled(false);
            rl_unbind.setVisibility(View.VISIBLE);
        }else{
            rl_unbind.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void registerListeners() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_back:
                        finish();
                        break;
                    case R.id.tv_save:
                        // Save does nothing while the check flag is set, so a locked account
                        // cannot be sent again. Both checks use trimmed text, so input made only
                        // of spaces counts as empty, and each break skips bindZFB at the first
                        // failing field.
                        if(!PrefersConfig.getInstance().getZFBCheck()){
                            if(et_account.getText().toString().trim().isEmpty()){
                                showToast("账号不能为空");
                                break;
                            }
                            if(et_name.getText().toString().trim().isEmpty()){
                                showToast("姓名不能为空");
                                break;
                            }
                            bindZFB();
                        }
                        break;
                    case R.id.iv_clear:
                        // Clearing the text fires the field's afterTextChanged watcher, which then
                        // hides this clear icon.
                        et_account.setText(null);
                        break;
                    case R.id.iv_clear2:
                        et_name.setText(null);
                        break;
                    case R.id.rl_unbind:
                        // ACTION_DIAL opens the dialer with the service number filled in but
                        // places no call.
                        Uri uri=Uri.parse("tel:"+getString(R.string.customer_service_phone));
                        Intent intent=new Intent(Intent.ACTION_DIAL,uri);
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
            }
        };
        rl_back.setOnClickListener(listener);
        tv_save.setOnClickListener(listener);
        iv_clear.setOnClickListener(listener);
        iv_clear2.setOnClickListener(listener);
        rl_unbind.setOnClickListener(listener);
        // Keeps each clear icon visible only while its field has text; deleting the last character
        // makes the length 0 and hides it.
        et_account.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() == 0){
                    iv_clear.setVisibility(View.INVISIBLE);
                }else{
                    iv_clear.setVisibility(View.VISIBLE);
                }
            }
        });
        et_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() == 0){
                    iv_clear2.setVisibility(View.INVISIBLE);
                }else{
                    iv_clear2.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected void doOtherEvents() {

    }

    private void bindZFB() {
        // netStart and netFinish show and remove the progress dialog around the request, and
        // netNull covers the no-network case.
        NetHandler handler = new NetHandler() {
            @Override
            public void netNull() {
                showToast(R.string.no_net);
            }

            @Override
            public void netStart() {
                showProgressDialog(R.string.is_submitting);
            }

            @Override
            public void netFinish() {
                removeProgressDialog();
            }

            @Override
            public void netSuccess(Message msg) {
                try {
                    // msg.obj is expected to be the response body as a JSON string. The code
                    // "GOOD" means it was accepted, and any other code shows the server's content
                    // text. A body that is not JSON, or lacks these keys, throws JSONException and
                    // shows the parse-error toast instead.
                    JSONObject jObject = new JSONObject((String) msg.obj);
                    if ("GOOD".equals(jObject.getString("code"))) {
                        showToast("提交成功，等待后台审核");
                        PrefersConfig.getInstance().setZFBAccount(et_account.getText().toString().trim());
                        PrefersConfig.getInstance().setRealName(et_name.getText().toString().trim());
                        // The trimmed values are stored first, then the sync tells listeners that
                        // the state changed, and only then does the screen close.
                        MyFragmentManager.getInstance().sync(new SyncBundle(SyncBundle.TYPE_ZFB_STATE_CHANGE));
                        finish();
                    }else{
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
        };
        // The body pairs the stored account phone with the two trimmed inputs. If building it
        // throws, the request is never sent and the user gets no message.
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("phoneNum", PrefersConfig.getInstance().getAccountPhone());
            jObject.put("tradeAccount", et_account.getText().toString().trim());
            jObject.put("tradeAccountName", et_name.getText().toString().trim());
            AbHttpTask.getInstance().post2(NetAddress.BIND_ZFB,
                    jObject.toString(), handler);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
