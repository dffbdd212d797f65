/*
 * Holds one order's details as strings: receiver, goods, prices, status, payment flag and times.
 * It exposes them through getters only; no setters or constructors are declared, so nothing in
 * this class assigns the fields.
 */
package com.norveren.business.entry;

import java.util.List;

public class OrderInfo {

    private String orderId;
    private String orderNum;
    private String receiveName;
    private String receivePhone;
    private String goodsName;
    private String goodsType;
    private String goodsDes;
    private String goodsPrice;
    private String buyCount;
    private List<String> goodsImageUrl;
    private String payPrice;//订单总金额

    /**
     * Status is kept as raw text and is not interpreted here.
     */
    private String orderStatus;
    /**
     * Raw payment flag text, read only through isPayed.
     */
    private String isPayed;
    private String orderCreateTime;
    private String sortId;

    private String receiveTime;

    public String getOrderStatus() {
        return orderStatus;
    }

    /**
     * Only the exact string "1" means paid; null, "0", "true" or any other value gives false.
     */
    public boolean isPayed(){
        return "1".equals(isPayed);
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public String getReceiveName() {
        return receiveName;
    }

    public String getReceivePhone() {
        return receivePhone;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public String getGoodsType() {
        return goodsType;
    }

    public String getGoodsDes() {
        return goodsDes;
    }

    public String getGoodsPrice() {
        return goodsPrice;
    }

    public String getBuyCount() {
        return buyCount;
    }

    /**
     * 取第一张图片
     * @return 第一张图片地址
     */
    public String getGoodsImageUrl() {
        // A null or empty list yields "" rather than null, and only the first URL is ever
        // returned.
        if(goodsImageUrl != null && !goodsImageUrl.isEmpty() ){
            return goodsImageUrl.get(0);
        }else{
            return "";
        }
    }

    public String getPayPrice() {
        return payPrice;
    }

    public String getOrderCreateTime() {
        return orderCreateTime;
    }

    public String getReceiveTime() {
        return receiveTime;
    }

    public String getSortId() {
        return sortId;
    }

}
