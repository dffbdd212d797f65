/*
 * Server endpoint URLs built at class load. Two base prefixes are joined with method query
 * strings, and the upload URL stands alone. Base URLs pass through server(), so a norveren.server
 * system property replaces their scheme, host and port. The property must be set before the class
 * initialises, since the fields are static finals.
 */
package com.norveren.business.constant;

public class NetAddress {

    // The setting norveren.server ("http://host:port"), when given, replaces scheme, host and port of the server addresses.
    private static String server(String url) {
        String server = System.getProperty("norveren.server");
        return server == null ? url : server + url.substring(url.indexOf('/', url.indexOf("//") + 2));
    }

    public static final String IP_PRE_ORIGIN = server("http://www.service-host.example:8099/tea/");

    public static final String IP_PRE = server("http://203.0.113.10:54321/service/teabubble/");
    /**
     * Built from IP_PRE_ORIGIN after server() has run, so the override also applies here.
     */
    public static final String VersionCheck = IP_PRE_ORIGIN + "version/checkBVersion.do?";
    public static final String VERSION_DOWNLOAD = IP_PRE_ORIGIN + "version/downLoadB.do?";

    public static final String UPLOAD_PIC = server("http://203.0.113.20:80/upload/document");

    // 获取验证码
    public final static String REQUEST_AUTH_CODE = IP_PRE + "seller?methods=getVerifyCode";

    // 直接登录
    public final static String DIRECT_LOGIN = IP_PRE + "seller?methods=login";

    // 注册
    public final static String IDENTIFY_LOGIN = IP_PRE + "seller?methods=register";

    //商铺相关接口

    //绑定支付宝
    public final static String BIND_ZFB = IP_PRE + "seller?methods=bindAccount";
    //修改商店位置
    public final static String MODIFY_SHOP_LOCATION = IP_PRE + "seller?methods=shopLocation";
    //修改商户头部背景
    public final static String MODIFY_SHOP_BG = IP_PRE + "seller?methods=setBackground";
    //获取商家信息
    public final static String GET_SHOP_INFO = IP_PRE + "product?methods=myShop";
    //修改账户信息
    public final static String MODIFY_ACCOUNT_INFO = IP_PRE + "seller?methods=setInfo";
    //意见反馈
    public final static String FEEDBACK = IP_PRE_ORIGIN + "common/commitMerchSuggest.do";

    //商品相关接口
    //商品信息获取
    public final static String PRODUCT_DETAIL_GET = IP_PRE + "product?methods=get";
    //添加商品
    public final static String PRODUCT_ADD = IP_PRE + "product?methods=add";
    //编辑商品
    public final static String PRODUCT_EDIT = IP_PRE + "product?methods=edit";
    //上下架
    public final static String ON_OR_OFF_SHELF = IP_PRE + "product?methods=setStatus";
    //商品 URL
    public final static String PRODUCT_DETAIL_URL = "http://pages-host.example:8080/tea-shop/";
    //商品信息具体网址
    public final static String PRODUCT_DETAIL_URL_INDEX = "index.html?";

    //订单接口
    //订单列表获取
    public final static String ORDER_LIST_GET = IP_PRE + "sellorder?methods=list";
    //订单详细信息获取
    public final static String ORDER_DETAIL_GET = IP_PRE + "sellorder?methods=detail";
    //备注回复
    public final static String REMARK_REPLY = IP_PRE + "sellorder?methods=reply";
    //标记为已发货
    public final static String MARK_DELIVERY = IP_PRE + "sellorder?methods=deliver";
    //修改物流信息
    public final static String MODIFY_DELIVERY = IP_PRE + "sellorder?methods=modifyExpress";

}
