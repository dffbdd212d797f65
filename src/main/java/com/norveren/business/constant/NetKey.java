/*
 * Key names read from server JSON responses, plus a GOOD constant.
 */
package com.norveren.business.constant;

public class NetKey {

    /**
     * returnCode是否成功
     */
    public final static String CODE = "code";
    /**
     * return包含什么
     */
    public final static String CONTENT = "content";

    public final static String GOOD = "GOOD";

}
