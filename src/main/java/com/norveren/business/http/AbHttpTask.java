/*
 * Runs network work on a shared executor and reports progress to a NetHandler as message codes.
 * getInstance builds one instance on first use, which takes its executor from AbThreadFactory and
 * sets up one pooled HttpClient used by post, post2 and downloadImage; uploadPhoto opens its own
 * HttpURLConnection instead. For post, post2 and uploadPhoto, no network means HTTP_NULL is sent
 * at once. Otherwise a worker sends HTTP_START, then HTTP_SUCCESS with the response text or
 * HTTP_FAILURE, and HTTP_FINISH from a finally block. downloadImage sends no messages but writes
 * files through FileHelper and reports to ImageLoader.
 */
package com.norveren.business.http;

import com.norveren.business.image.ImageLoader;
import com.norveren.business.manager.FileHelper;
import com.norveren.business.manager.PrefersConfig;
import com.norveren.business.util.LogUtil;
import com.norveren.business.constant.NetAddress;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class AbHttpTask {

    /**
     * Values for Message.what; NetHandler.handleMessage maps each one to a callback, and HTTP_NULL
     * means the offline check failed, so no request was made.
     */
    public static final int HTTP_NULL = 1000;
    public static final int HTTP_START = 1001;
    public static final int HTTP_SUCCESS = 1002;
    public static final int HTTP_FAILURE = 1003;
    public static final int HTTP_FINISH = 1004;

    /**
     * Created on the first getInstance call and returned to every later caller; getInstance takes
     * no lock.
     */
    private static AbHttpTask instance;
    private static Executor mExecutorService = null;
    /**
     * Shared by all worker threads at once; the ThreadSafeClientConnManager set up in initClient
     * hands each request its own pooled connection.
     */
    private DefaultHttpClient mHttpClient = null;

    private AbHttpTask(){
        mExecutorService = AbThreadFactory.getExecutorService();
        initClient();
    }

    public static AbHttpTask getInstance(){
        if(instance == null){
            instance = new AbHttpTask();
        }
        return instance;
    }

    /**
     * post请求
     * @param url
     * @param params
     * @param handler
     */
    public void post(final String url, final String params, final NetHandler handler) {

        // The check runs on the calling thread, so HTTP_NULL is queued before post returns and no
        // worker task is started.
        if(!NetLooker.isNetworkAvailable()){
            handler.obtainMessage(HTTP_NULL).sendToTarget();
        }else{

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    HttpPost request = null;
                    try {
                        // Sent from the worker thread, so it may reach the handler after the
                        // caller has moved on.
                        handler.obtainMessage(HTTP_START).sendToTarget();
                        request = new HttpPost(url);
                        if (params != null) {
                            LogUtil.d("http_params", params);
                            // The whole params string is form-encoded before sending, e.g.
                            // "a=1&b=2" goes out as "a%3D1%26b%3D2" and spaces become "+"; the
                            // result is plain ASCII, so the entity's default charset does not
                            // alter it.
                            StringEntity entity = new StringEntity(URLEncoder.encode(params, "UTF-8"));
                            request.setEntity(entity);
                        }
                        request.setHeader("Accept-Charset", "UTF-8");
                        HttpResponse response = mHttpClient.execute(request);
                        int statusCode = response.getStatusLine().getStatusCode();
                        // The body is read for every status so it can be logged, but only a 200
                        // passes it on. Any other code becomes HTTP_FAILURE without the body,
                        // including a 3xx, since initClient turns redirects off.
                        String responseResult = EntityUtils.toString(response.getEntity(), "UTF-8");
                        LogUtil.d("http", statusCode + responseResult);
                        if (statusCode == HttpStatus.SC_OK) {
                            handler.obtainMessage(HTTP_SUCCESS, responseResult).sendToTarget();
                        }else{
                            handler.obtainMessage(HTTP_FAILURE).sendToTarget();
                        }
                    } catch (Exception e) {
                        // Any exception, such as a connect or read timeout from the 10 s limits in
                        // initClient, ends as HTTP_FAILURE with no payload.
                        e.printStackTrace();
                        handler.obtainMessage(HTTP_FAILURE).sendToTarget();
                        if(e instanceof HttpHostConnectException){
                            //服务器连接失败
                        }
                    }finally {
                        // Sent after both success and failure; abort also runs when an exception
                        // left the response unread.
                        handler.obtainMessage(HTTP_FINISH).sendToTarget();
                        if(request != null){
                            request.abort();
                        }
                    }
                }
            };
            mExecutorService.execute(runnable);
        }
    }

    /**
     * post请求2
     * @param url
     * @param params
     * @param handler
     */
    public void post2(final String url, final String params, final NetHandler handler) {

        if(!NetLooker.isNetworkAvailable()){
            handler.obtainMessage(HTTP_NULL).sendToTarget();
        }else{

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    HttpPost request = null;
                    try {
                        handler.obtainMessage(HTTP_START).sendToTarget();
                        request = new HttpPost(url);
                        if (params != null) {
                            LogUtil.d("http_params", params);
                            // Unlike post, params are sent unchanged as UTF-8 bytes, e.g.
                            // "a=1&b=2" arrives as "a=1&b=2"; the rest of the flow matches post.
                            StringEntity entity = new StringEntity(params, "UTF-8");
                            request.setEntity(entity);
                        }
                        request.setHeader("Accept-Charset", "UTF-8");
                        HttpResponse response = mHttpClient.execute(request);
                        int statusCode = response.getStatusLine().getStatusCode();
                        String responseResult = EntityUtils.toString(response.getEntity(), "UTF-8");
                        LogUtil.d("http", statusCode + responseResult);
                        if (statusCode == HttpStatus.SC_OK) {
                            handler.obtainMessage(HTTP_SUCCESS, responseResult).sendToTarget();
                        }else{
                            handler.obtainMessage(HTTP_FAILURE).sendToTarget();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.obtainMessage(HTTP_FAILURE).sendToTarget();
                    }finally {
                        handler.obtainMessage(HTTP_FINISH).sendToTarget();
                        if(request != null){
                            request.abort();
                        }
                    }
                }
            };
            mExecutorService.execute(runnable);
        }

    }

    /**
     * body names what is being saved and is passed with title to FileHelper.saveBitmap. For the
     * value "dynamic_page", a non-200 status, zero length or null stream clears the dynamic page
     * URL and link in PrefersConfig, and a successful save skips ImageLoader.netLoadSuccess.
     */
    public void downloadImage(final String url, final String body, final String title){

        if(!NetLooker.isNetworkAvailable()){

            // No request is made offline, but the URL is still handed to removeFinishedUrl, as the
            // finally block does on every online path.
            ImageLoader.getInstance().removeFinishedUrl(url);

        }else{

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    HttpGet request = null;
                    try {
                        request = new HttpGet(url);
                        HttpResponse response = mHttpClient.execute(request);
                        int statusCode = response.getStatusLine().getStatusCode();
                        if (statusCode == HttpStatus.SC_OK) {
                            HttpEntity entity = response.getEntity();
                            // A zero length is empty; an unknown one (no Content-Length) is read.
                            if(entity.getContentLength() == 0 ){
                                if("dynamic_page".equals(body)){  //动态页面
                                    PrefersConfig.getInstance().setDynamicPageUrl("");
                                    PrefersConfig.getInstance().setDynamicPageLink("");
                                }
                                return;
                            }
                            // A null stream is handled like an empty body: the dynamic page
                            // settings are cleared and nothing is saved.
                            InputStream inputStream = entity.getContent();
                            if(null == inputStream){
                                if("dynamic_page".equals(body)){
                                    PrefersConfig.getInstance().setDynamicPageUrl("");
                                    PrefersConfig.getInstance().setDynamicPageLink("");
                                }
                                return;
                            }

                            // saveBitmap consumes the stream on this worker, and netLoadSuccess
                            // runs only after it returns. An exception while saving therefore
                            // skips netLoadSuccess and reaches the catch, which leaves the dynamic
                            // page settings unchanged.
                            FileHelper.getInstance().saveBitmap(inputStream,body,title);
                            if(!"dynamic_page".equals(body)) {
                                ImageLoader.getInstance().netLoadSuccess(url, body, title);
                            }

                        }else{
                            // For any status other than 200, only a "dynamic_page" download
                            // changes state; other images just fall through to the finally block.
                            if("dynamic_page".equals(body)){
                                PrefersConfig.getInstance().setDynamicPageUrl("");
                                PrefersConfig.getInstance().setDynamicPageLink("");
                            }
                        }
                    } catch (Exception e) {
                        // Failures are only printed, since this method has no handler to notify.
                        e.printStackTrace();
                    }finally {
                        // Runs on every path, including the early returns for empty or missing
                        // content.
                        ImageLoader.getInstance().removeFinishedUrl(url);
                        if(request != null){
                            request.abort();
                        }
                    }
                }
            };
            mExecutorService.execute(runnable);
        }
    }

    public void addTask(Runnable runnable){
        // Runs the task on the executor used by the HTTP methods.
        mExecutorService.execute(runnable);
    }

    /**
     * 关闭http连接
     */
    public void shutdown(){
        // Shutting down the connection manager closes every pooled connection the shared client
        // holds.
        if(mHttpClient != null && mHttpClient.getConnectionManager() != null){
            mHttpClient.getConnectionManager().shutdown();
        }
    }


    /**
     * 初始化HttpClient
     */
    private void initClient(){
        BasicHttpParams httpParams = new BasicHttpParams();
        //设置最大连接数
        ConnManagerParams.setMaxTotalConnections(httpParams, 100);
        // At most 50 of the 100 total connections may go to one host and port.
        ConnPerRouteBean connPerRoute = new ConnPerRouteBean(50);
        ConnManagerParams.setMaxConnectionsPerRoute(httpParams, connPerRoute);
        //设置定义请求超时时间，连接管理器用来获取连接
        ConnManagerParams.setTimeout(httpParams, 2000);
        //设置连接超时时间
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        //设置socket数据通信时间
        HttpConnectionParams.setSoTimeout(httpParams, 10000);
        //禁用过期连接检查
        HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
        // Disables Nagle's algorithm so small requests are sent without waiting to be batched.
        HttpConnectionParams.setTcpNoDelay(httpParams, true);
        HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        // 设置是否进行重定向 (可设置）
        HttpClientParams.setRedirecting(httpParams, false);
        // Uses the library's browser-compatible cookie handling.
        HttpClientParams.setCookiePolicy(httpParams, "compatibility");
        // 不使用默认代理
        httpParams.setParameter("http.route.default-proxy", null);
        //创建并注册http与https的套接字工厂
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // http uses plain sockets on port 80 and https uses the library's default SSL factory on
        // port 443; URLs with any other scheme cannot be executed.
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        //初始化多线程httpClient
        ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
        mHttpClient = new DefaultHttpClient(connectionManager,httpParams);
    }

    //java模拟表单上传图片
    public void uploadPhoto(final byte[] data, final NetHandler handler) {

        // HTTP_NULL is sent here with sendEmptyMessage, which gives the handler the same what code
        // as the obtainMessage calls in the other methods.
        if(!NetLooker.isNetworkAvailable()){

            handler.sendEmptyMessage(HTTP_NULL);

        }else {

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection conn = null;
                    try {

                        handler.obtainMessage(HTTP_START).sendToTarget();
                        // The random boundary must appear unchanged in the Content-Type header and
                        // in every delimiter line; being random, it is very unlikely to occur
                        // inside the image bytes.
                        String BOUNDARY = UUID.randomUUID().toString(); // 边界标识 随机生成
                        String PREFIX = "--", LINE_END = "\r\n";
                        String CONTENT_TYPE = "multipart/form-data"; // 内容类型

                        URL url = new URL(NetAddress.UPLOAD_PIC);
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestProperty("Charset", "UTF-8");// 设置编码
                        conn.setRequestProperty("connection", "keep-alive");
                        conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);
                        conn.setDoOutput(true);
                        conn.setDoInput(true);
                        conn.setRequestMethod("POST");
                        conn.setConnectTimeout(10 * 1000);// 设置超时10s
                        conn.setReadTimeout(30 * 1000);
                        conn.connect();

                        OutputStream outStream = conn.getOutputStream();
                        // The body is one form part named "img" with filename "head.jpg": "--"
                        // plus boundary and CRLF, two header lines, a blank line, the raw data,
                        // CRLF, then "--" plus boundary plus "--" and CRLF to close.
                        StringBuffer sb = new StringBuffer();
                        sb.append(PREFIX);
                        sb.append(BOUNDARY);
                        sb.append(LINE_END);
                        sb.append("Content-Disposition: form-data; name=\"img\"; filename=\"head.jpg\"" + LINE_END);
                        sb.append("Content-Type: application/octet-stream; charset=UTF-8" + LINE_END );
                        sb.append(LINE_END);
                        outStream.write(sb.toString().getBytes());
                        outStream.write(data);
                        outStream.write(LINE_END.getBytes());
                        byte[]end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();// 数据结束标志
                        outStream.write(end_data);
                        outStream.flush();
                        outStream.close();

                        // A 4xx or 5xx status makes getInputStream throw IOException, so those
                        // cases reach the catch rather than the code check below. readLine drops
                        // line endings, so each line gets "\n" back and the result ends with one.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        String lines;
                        StringBuffer strBuf = new StringBuffer();
                        while ((lines = reader.readLine()) != null) {
                            strBuf.append(lines).append("\n");

                        }
                        reader.close();

                        // Only 200 passes the text on; any other 2xx or 3xx code becomes
                        // HTTP_FAILURE.
                        int code =conn.getResponseCode();
                        conn.disconnect();
                        if(code==HttpStatus.SC_OK){
                            LogUtil.d("upload_pic", strBuf.toString());

                            handler.obtainMessage(HTTP_SUCCESS,strBuf.toString()).sendToTarget();

                        }else{

                            handler.obtainMessage(HTTP_FAILURE).sendToTarget();
                        }


                    } catch (IOException e) {
                        // Only IOException is caught here; any other exception skips HTTP_FAILURE,
                        // but the finally block still sends HTTP_FINISH.
                        handler.obtainMessage(HTTP_FAILURE).sendToTarget();
                        e.printStackTrace();

                    }finally {

                        handler.obtainMessage(HTTP_FINISH).sendToTarget();
                        // disconnect runs here too, so the connection is closed when an exception
                        // skipped the earlier call.
                        if(conn != null){
                            conn.disconnect();
                        }

                    }
                }
            };
            mExecutorService.execute(runnable);

        }

    }

}
