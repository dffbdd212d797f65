/*
 * Carries one change notification: an int type from the TYPE_ constants plus extras in a map.
 * Extras are added by chaining add and read with typed getters that return a default instead of
 * throwing.
 */
package com.norveren.business.entry;

import java.util.HashMap;

public class SyncBundle {

    public static final int TYPE_MODIFY_ACCOUNT_INFO = 1;
    public static final int TYPE_MODIFY_SHOP_INFO = 2;
    public static final int TYPE_MODIFY_PRODUCT_INFO = 3;
    public static final int TYPE_ORDER_STATUS_CHANGE = 4;
    public static final int TYPE_ZFB_STATE_CHANGE = 5;

    public static final String KEY_PRODUCT_ACTION = "key_product_action";
    public static final String PRODUCT_ON_SHELF = "product_on_shelf";
    public static final String KEY_ORDER_OLD_STATUS = "key_order_old_status";
    public static final String KEY_ORDER_NEW_STATUS = "key_order_new_status";

    private HashMap<String,Object> map;
    private int type;

    public SyncBundle(int type){
        this.type = type;
        map = new HashMap<String, Object>(3);
    }

    public int getType() {
        return type;
    }

    public SyncBundle add(String key,Object value){
        map.put(key,value);
        // Returns this so calls chain, e.g. add(KEY_ORDER_OLD_STATUS, a).add(KEY_ORDER_NEW_STATUS,
        // b); adding a key again replaces its value.
        return this;
    }

    public int getInt(String key){
        // A missing key fails when unboxing null, and a non-Integer value fails the cast; both are
        // caught and give -1, the same as a stored -1.
        int value = -1;
        try {
            value = (int)map.get(key);
        }catch (Exception e){}
        return value;
    }

    public boolean getBoolean(String key){
        boolean value = false;
        try {
            value = (boolean)map.get(key);
        }catch (Exception e){}
        return value;
    }

    public String getString(String key){
        // A missing key gives null without an exception; a non-String value fails the cast and
        // also gives null.
        String value = null;
        try {
            value = (String)map.get(key);
        }catch (Exception e){}
        return value;
    }

}
