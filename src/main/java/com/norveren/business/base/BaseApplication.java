/*
 * Application object created once per process. It initialises the map SDK and JPush, with pushes
 * silenced from 22:00 to 08:00. It keeps a static reference that getInstance returns, plus a
 * shared in-memory product list that screens replace and query.
 */
package com.norveren.business.base;

import android.app.Application;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.SDKInitializer;
import com.norveren.business.entry.ProductInfo;

import java.util.ArrayList;
import java.util.List;

public class BaseApplication extends Application {

    private static BaseApplication instance;
    private ArrayList<ProductInfo> productInfos = new ArrayList<ProductInfo>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any SDK call, so getInstance returns null only before onCreate runs.
        instance = this;

        SDKInitializer.initialize(this);
        JPushInterface.setDebugMode(false);
        JPushInterface.init(this);
        //设置免扰模式开始（22点）到结束时间（8点）
        JPushInterface.setSilenceTime(this, 22, 0, 8, 0);
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    public ArrayList<ProductInfo> getProductInfos() {
        return productInfos;
    }

    /**
     * 判断自己商品中是否有在售商品
     */
    public boolean hasShelf() {
        boolean hasShelf = false;
        // Stops at the first product whose status is "1"; an empty list gives false.
        for (ProductInfo item : productInfos) {
            if (item.getGoodsStatus().equals("1")) {
                hasShelf = true;
                break;
            }
        }
        return hasShelf;
    }

    /**
     * Copies into the existing list rather than replacing it, so any reference obtained from
     * getProductInfos sees the new contents.
     */
    public void setProductInfos(List<ProductInfo> productInfos) {
        this.productInfos.clear();
        this.productInfos.addAll(productInfos);
    }
}
