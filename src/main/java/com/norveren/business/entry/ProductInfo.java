/*
 * Holds one product's listing data as strings: prices, stock and order counts, score, status,
 * image URLs and two category levels. The no-argument constructor leaves every field null and both
 * flags false. The type-only constructor builds a placeholder that carries just goodsType with its
 * empty and title flags set, and setters can change those two flags afterwards. Getters return
 * fields as stored, except the image getter and the two count getters, which substitute defaults.
 */
package com.norveren.business.entry;

import android.text.TextUtils;

import java.util.List;

public class ProductInfo {
    private String goodsId;
    private String goodsType;
    private String goodsName;
    private String goodsPrice;
    private String marketPrice;
    private String inventoryCount;
    private String orderedCount;
    private String evaluateScore;
    private String goodsStatus;
    private List<String> goodsImageUrl;

    private String firstCategoryCode;
    private String firstCategory;
    private String secondCategoryCode;
    private String secondCategory;

    public ProductInfo(){
    }

    private boolean isEmpty = false;
    private boolean hasTitle = false;

    public ProductInfo(String type){
        this.goodsType = type;
        isEmpty = true;
        hasTitle = true;
    }

    public String getGoodsId() {
        return goodsId;
    }

    /**
     * 取第一张图片
     * @return 第一张图片地址
     */
    public String getGoodsImageUrl() {
        // Only the first URL is exposed; a null or empty list yields "" instead of null.
        if(goodsImageUrl != null && !goodsImageUrl.isEmpty() ){
            return goodsImageUrl.get(0);
        }else{
            return "";
        }
    }

    public String getGoodsName() {
        return goodsName;
    }

    public String getGoodsPrice() {
        return goodsPrice;
    }

    public String getInventoryCount() {
        return inventoryCount;
    }

    public String getOrderedCount() {
        // TextUtils.isEmpty treats null and "" alike, so a missing count reads as "0"; text such
        // as " " is returned unchanged.
        return TextUtils.isEmpty(orderedCount) ? "0" : orderedCount;
    }

    public String getEvaluateScore() {
        // Same fallback as getOrderedCount: a null or empty score becomes "0".
        return TextUtils.isEmpty(evaluateScore) ? "0" : evaluateScore;
    }

    public String getGoodsType() {
        return goodsType;
    }

    public String getGoodsStatus() {
        return goodsStatus;
    }

    public String getMarketPrice() {
        return marketPrice;
    }

    public String getFirstCategoryCode() {
        return firstCategoryCode;
    }

    public String getFirstCategory() {
        return firstCategory;
    }

    public String getSecondCategoryCode() {
        return secondCategoryCode;
    }

    public String getSecondCategory() {
        return secondCategory;
    }

    public boolean isEmpty() {
        return isEmpty;
    }

    public void setEmpty(boolean isEmpty) {
        this.isEmpty = isEmpty;
    }

    public boolean isHasTitle() {
        return hasTitle;
    }

    public void setHasTitle(boolean hasTitle) {
        this.hasTitle = hasTitle;
    }
}
