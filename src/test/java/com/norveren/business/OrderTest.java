/*
 * Order-screen tests against BackendServer, signed in as a seller whose server holds orders 1001
 * to 1017. Each order sub-tab lists, newest first, the ids whose server status matches it, and a
 * row shows the state name and dials the buyer. The detail shows only the sections an order
 * carries. Marking shipped, changing the tracking number and replying each write to the server and
 * then reopen a fresh detail. Helpers reach the sub-tab pages by reflection, build rows through
 * the adapter, drive pulls with MotionEvents and answer the photo picker with a written JPEG.
 */
package com.norveren.business;

import static com.norveren.business.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.norveren.business.activity.GetPhotoActivity;
import com.norveren.business.activity.HomeActivity;
import com.norveren.business.activity.MarkDeliveryActivity;
import com.norveren.business.activity.OrderDetailActivity;
import com.norveren.business.activity.RemarkReplyActivity;
import com.norveren.business.entry.OrderInfo;
import com.norveren.business.manager.FileHelper;
import com.norveren.business.manager.MyFragmentManager;
import com.norveren.business.manager.PrefersConfig;
import com.norveren.business.tab.OrderFragment;
import com.norveren.business.tab.OrderTab;
import com.norveren.business.widget.pullrefreshview.AbPullToRefreshView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubserver.BackendServer;

/** J10..J14: the order lists, the order detail, marking shipped, changing the tracking number, replying. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {

    /**
     * The sub-tab titles in page order, 0 to 4.
     */
    private static final int[] TITLES = {R.id.tv_wait_delivery, R.id.tv_wait_receive, R.id.tv_after_sale,
            R.id.tv_finish, R.id.tv_all};
    /**
     * The server orderStatus each page filters on, aligned by index with TITLES. "8" for the all
     * page matches every status.
     */
    private static final String[] STATES = {"2", "3", "6", "5", "8"};

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = signedIn();
    }

    @Test
    public void eachTabListsItsOrdersAndARowDialsAndOpensTheDetail() throws Exception {
        HomeActivity home = orders();
        // Expected ids come from the server: 1017 down to 1001, kept when the status equals the
        // page's, or all of them on page 4. For example, page 2 (status "6") expects 1011 before
        // 1010.
        for (int i = 0; i < 5; i++) {
            click(home, TITLES[i]);
            ListView list = list(i);
            waitFor(() -> list.getCount() > 0);
            List<String> want = new ArrayList<>();
            for (int id = 1017; id > 1000; id--) {
                String state = server.order("" + id).get("orderStatus").getAsString();
                if (STATES[i].equals("8") || STATES[i].equals(state)) want.add("" + id);
            }
            assertEquals(want, ids(list));
        }
        // The row is built fresh by the adapter, so the texts are exactly what it writes for order
        // 1011.
        View row = row(list(2), "1011");
        assertEquals("2024-05-11 10:00:00|售后中|张三|13900000001|店宝|云南古树普洱|￥999.00|x1|￥999.00", String.join("|",
                texts(row, R.id.tv_time, R.id.tv_state, R.id.tv_buyer_name, R.id.tv_phone, R.id.tv_type,
                        R.id.tv_product_name, R.id.tv_price, R.id.tv_count, R.id.tv_real_price)));
        // The dial tap starts an ACTION_DIAL intent carrying the buyer's tel: number.
        click(row.findViewById(R.id.tv_dial));
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13900000001", dial.getDataString());
        click(row.findViewById(R.id.tv_see_detail));
        OrderDetailActivity detail = next();
        // The order code stays empty until the detail has loaded its order.
        waitFor(() -> !text(detail, R.id.tv_order_code).isEmpty());
        assertEquals("订单编号：20240500011", text(detail, R.id.tv_order_code));
    }

    @Test
    public void rowsNameEveryOrderState() throws Exception {
        HomeActivity home = orders();
        click(home, R.id.tv_all);
        ListView list = list(4);
        waitFor(() -> list.getCount() > 0);
        // One seeded order per state label. The id is the assertion message, so a mismatch names
        // the order.
        String[][] states = {{"1001", "已关闭"}, {"1002", "待付款"}, {"1003", "已回款"}, {"1004", "已完成，1天后回款"},
                {"1008", "售后完成"}, {"1010", "售后中"}, {"1013", "待收货"}, {"1015", "待发货"}};
        for (String[] s : states) {
            assertEquals(s[0], s[1], texts(row(list, s[0]), R.id.tv_state)[0]);
        }
    }

    @Test
    public void pullDownReloadsAndPullUpAfterTheLastOrderFindsNoMore() throws Exception {
        HomeActivity home = orders();
        click(home, R.id.tv_after_sale);
        ListView list = list(2);
        AbPullToRefreshView pull = (AbPullToRefreshView) page(2).findViewById(R.id.pull_view);
        // The after-sale page holds exactly two orders, 1011 and 1010.
        waitFor(() -> list.getCount() == 2);
        // A 300-pixel drag down from near the top starts a refresh, which must end with the same
        // two ids.
        pull(pull, 300);
        assertTrue(pull.isRefreshing());
        waitFor(() -> !pull.isRefreshing());
        assertEquals(List.of("1011", "1010"), ids(list));
        // The list is scrolled to its last row before the upward drag, and toasts are cleared so
        // that toast() returns the load's message.
        list.setSelection(1);
        idle(300);
        ShadowToast.reset();
        pull(pull, -300);
        // Loading is true right after the gesture and false once the all-loaded toast shows, with
        // the list unchanged.
        assertTrue(pull.isLoading());
        assertEquals("已加载全部", toast());
        assertFalse(pull.isLoading());
        assertEquals(List.of("1011", "1010"), ids(list));
    }

    @Test
    public void aSellerWithoutOrdersIsToldThereAreNone() throws Exception {
        // Signs in again as a seller whose lists come back empty.
        signedInAs("13800000044");
        orders();
        assertEquals("暂无数据", toast());
    }

    @Test
    public void theDetailOfAnOrderToShipShowsItsFields() throws Exception {
        HomeActivity home = orders();
        ListView list = list(0);
        waitFor(() -> list.getCount() > 0);
        click(row(list, "1015").findViewById(R.id.tv_see_detail));
        OrderDetailActivity d = detail();
        // Order 1015 (status "2") offers marking as shipped, with the ship and receive times
        // hidden.
        assertEquals("订单编号：20240500015|下单时间：2024-05-15 10:00:00|付款时间：2024-05-15 10:05:00|收货人：张三|"
                + "联系电话：13900000001|收货地址：浙江省杭州市西湖区文三路1号|店宝|云南古树普洱|￥999.00|x1|买家留言：请尽快发货|"
                + "合计：￥999.00|标记发货", String.join("|", texts(d.getWindow().getDecorView(), R.id.tv_order_code,
                R.id.tv_create_time, R.id.tv_pay_time, R.id.tv_receiver_name, R.id.tv_receiver_tel,
                R.id.tv_receiver_address, R.id.tv_type, R.id.tv_product_name, R.id.tv_price, R.id.tv_count,
                R.id.tv_leave_msg, R.id.tv_total_price, R.id.tv_bottom_opreation)));
        assertEquals(View.GONE, d.findViewById(R.id.tv_delivery_time).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.tv_receive_time).getVisibility());
        // These views are absent from the tree, not just hidden, because assertNull passes only
        // when findViewById finds nothing.
        assertNull(d.findViewById(R.id.tv_express_company));
        assertNull(d.findViewById(R.id.tv_remark));
        assertNull(d.findViewById(R.id.tv_request_name));
    }

    @Test
    public void theDetailShowsLogisticsReviewAndAfterSaleOnlyWhenGiven() throws Exception {
        // 1003 shows the receive time, shipping data, its review with a reply, and the
        // change-number action. 1004, which has no reply, shows the reply link instead.
        OrderDetailActivity d = detail("1003");
        assertEquals(View.VISIBLE, d.findViewById(R.id.tv_receive_time).getVisibility());
        assertEquals("发货时间：2024-05-03 15:00:00", text(d, R.id.tv_delivery_time));
        assertEquals("顺丰速运 7700000003", text(d, R.id.tv_express_company) + " " + text(d, R.id.tv_express_code));
        assertEquals("茶很香，包装精美 谢谢支持", text(d, R.id.tv_remark) + " " + text(d, R.id.tv_reply));
        assertEquals(View.GONE, d.findViewById(R.id.tv_to_reply).getVisibility());
        assertNull(d.findViewById(R.id.tv_request_name));
        assertEquals("修改快递单号", text(d, R.id.tv_bottom_opreation));

        d = detail("1004");
        assertEquals(View.VISIBLE, d.findViewById(R.id.tv_to_reply).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.ll_reply).getVisibility());

        // 1010 is in after-sale: its request block is filled, no review is shown, and the bottom
        // button dials the platform's service line.
        d = detail("1010");
        assertEquals("联系人：赵六|联系电话：13900000004|茶叶受潮|处理中", String.join("|", texts(d.getWindow().getDecorView(),
                R.id.tv_request_name, R.id.tv_request_tel, R.id.tv_question_describe, R.id.tv_reply_request)));
        assertNull(d.findViewById(R.id.tv_remark));
        assertEquals("联系平台客服", text(d, R.id.tv_bottom_opreation));
        click(d, R.id.tv_bottom_opreation);
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-000-0000", dial.getDataString());
    }

    @Test
    public void markingShippedMovesTheOrderToWaitReceiveAndReopensItsDetail() throws Exception {
        HomeActivity home = orders();
        ListView toShip = list(0);
        waitFor(() -> toShip.getCount() > 0);
        click(row(toShip, "1016").findViewById(R.id.tv_see_detail));
        OrderDetailActivity old = detail();
        click(old, R.id.tv_bottom_opreation);
        MarkDeliveryActivity mark = next();
        // The first company in the dialog is picked; the server later reports it as the company.
        click(mark, R.id.iv_company_expand);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        type(mark, R.id.et_express_code, "SF1016");
        // All three photo cells are filled; the next test shows that a missing one blocks
        // submitting.
        for (int i = 0; i < 3; i++) photo(mark, i);
        ShadowToast.reset();
        click(mark, R.id.tv_submit);
        assertEquals("提交成功", toast());
        // Status "3" is the wait-receive state of STATES[1], and three image URLs are stored.
        assertEquals("3", server.order("1016").get("orderStatus").getAsString());
        assertEquals("顺丰速运 SF1016 3", server.order("1016").get("expressCompany").getAsString() + " "
                + server.order("1016").get("expressNo").getAsString() + " "
                + server.order("1016").getAsJsonArray("expressImgUrls").size());
        // Both the old detail and the mark screen finish, and a new detail is started for the same
        // order.
        assertTrue(old.isFinishing() && mark.isFinishing());
        OrderDetailActivity d = detail();
        assertEquals("顺丰速运 SF1016", text(d, R.id.tv_express_company) + " " + text(d, R.id.tv_express_code));
        ListView toReceive = list(1), all = list(4);
        // The lists refresh on their own: 1016 leaves page 0 and joins page 1, and the all page
        // still counts 17.
        waitFor(() -> !ids(toShip).contains("1016") && ids(toReceive).contains("1016") && all.getCount() == 17);
    }

    @Test
    public void markingShippedAsksForCompanyNumberAndAllThreePhotos() throws Exception {
        MarkDeliveryActivity mark = start(MarkDeliveryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MarkDeliveryActivity.class).putExtra("orderId", "1017"));
        // The checks run in order: company, number, photos. Each failure only toasts, and the
        // server status stays "2".
        click(mark, R.id.tv_submit);
        assertEquals("请输入快递公司", toast());
        type(mark, R.id.et_express_company, "京东快递");
        click(mark, R.id.tv_submit);
        assertEquals("请输入快递单号", toast());
        type(mark, R.id.et_express_code, "JD1017");
        // Only cells 0 and 2 are filled, so empty cell 1 triggers the photo toast.
        photo(mark, 0);
        photo(mark, 2);
        click(mark, R.id.tv_submit);
        assertEquals("请添加图片", toast());
        assertEquals("2", server.order("1017").get("orderStatus").getAsString());
    }

    @Test
    public void aNewTrackingNumberIsSavedAndShown() throws Exception {
        OrderDetailActivity old = detail("1012");
        click(old, R.id.tv_bottom_opreation);
        MarkDeliveryActivity mark = next();
        // Opened from a shipped order, the same screen is titled for changing the number and shows
        // view_shadow.
        assertEquals("修改快递单号", text(mark, R.id.tv_title));
        assertEquals(View.VISIBLE, mark.findViewById(R.id.view_shadow).getVisibility());
        type(mark, R.id.et_express_company, "韵达快递");
        type(mark, R.id.et_express_code, "YD1012");
        View submit = mark.findViewById(R.id.tv_submit);
        // Window coordinates of the submit button; its bottom edge must fit within the decor
        // view's height.
        int[] at = new int[2];
        submit.getLocationInWindow(at);
        assertTrue("提交 lies below the screen", at[1] + submit.getHeight() <= mark.getWindow().getDecorView().getHeight());
        click(submit);
        assertEquals("提交成功", toast());
        assertEquals("韵达快递 YD1012", server.order("1012").get("expressCompany").getAsString() + " "
                + server.order("1012").get("expressNo").getAsString());
        assertTrue(old.isFinishing());
        OrderDetailActivity d = detail();
        assertEquals("韵达快递 YD1012", text(d, R.id.tv_express_company) + " " + text(d, R.id.tv_express_code));
    }

    @Test
    public void aReplyToTheReviewIsSavedAndShown() throws Exception {
        OrderDetailActivity old = detail("1007");
        click(old, R.id.tv_to_reply);
        RemarkReplyActivity reply = next();
        assertEquals("发货很快", text(reply, R.id.tv_remark));
        type(reply, R.id.et_reply, "  ");
        click(reply, R.id.tv_submit);
        assertEquals("请输入有效回复内容", toast());
        type(reply, R.id.et_reply, "谢谢惠顾");
        // Reset so that toast() returns the success message, not the earlier rejection.
        ShadowToast.reset();
        click(reply, R.id.tv_submit);
        assertEquals("提交成功", toast());
        assertEquals("谢谢惠顾", server.order("1007").get("commentsReply").getAsString());
        assertTrue(old.isFinishing());
        OrderDetailActivity d = detail();
        assertEquals("谢谢惠顾", text(d, R.id.tv_reply));
        assertEquals(View.GONE, d.findViewById(R.id.tv_to_reply).getVisibility());
    }

    /** Home with the order tab tapped. */
    private static HomeActivity orders() throws Exception {
        HomeActivity home = start(HomeActivity.class);
        click(home, R.id.ll_order);
        return home;
    }

    /**
     * Starts a detail for the id given as the orderId extra and waits for it to load.
     */
    private static OrderDetailActivity detail(String orderId) throws Exception {
        return loaded(start(OrderDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class).putExtra("orderId", orderId)));
    }

    /** Opens the detail the app has just started, once its order is loaded. */
    private static OrderDetailActivity detail() throws Exception {
        return loaded(next());
    }

    /**
     * A non-empty order code shows that the order has arrived; every detail helper goes through
     * here.
     */
    private static OrderDetailActivity loaded(OrderDetailActivity d) throws InterruptedException {
        waitFor(() -> !text(d, R.id.tv_order_code).isEmpty());
        return d;
    }

    /** The page of the order tab i (0 待发货 .. 4 全部). */
    private static View page(int i) throws Exception {
        // OrderFragment keeps its OrderTab pages in a non-public array, tabs. It is read by
        // reflection from the instance MyFragmentManager holds.
        Field tabs = OrderFragment.class.getDeclaredField("tabs");
        tabs.setAccessible(true);
        return ((OrderTab[]) tabs.get(MyFragmentManager.getInstance().get(OrderFragment.class)))[i].getView();
    }

    private static ListView list(int i) throws Exception {
        return (ListView) page(i).findViewById(R.id.list_view);
    }

    private static List<String> ids(ListView list) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) ids.add(((OrderInfo) list.getItemAtPosition(i)).getOrderId());
        return ids;
    }

    /** The row of the order, as the list builds it. */
    private static View row(ListView list, String orderId) {
        // The position is the id's index in ids(list), and getView with no convertView builds a
        // new row.
        return list.getAdapter().getView(ids(list).indexOf(orderId), null, list);
    }

    private static String[] texts(View root, int... ids) {
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            texts[i] = ((android.widget.TextView) root.findViewById(ids[i])).getText().toString();
        }
        return texts;
    }

    /** A finger drawn down (dy > 0) from the top or up (dy < 0) from the bottom of the page. */
    private static void pull(View v, int dy) {
        long t = SystemClock.uptimeMillis();
        // A downward pull starts 50 px below the top and an upward one 50 px above the bottom. For
        // example, dy -300 on a 1000-px view goes down at 950 and ends at 650.
        int y = dy > 0 ? 50 : v.getHeight() - 50;
        // Down, two moves (half of dy, then all of it) and up at the full offset, all at x 100
        // with one timestamp.
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, dy / 2},
                {MotionEvent.ACTION_MOVE, dy}, {MotionEvent.ACTION_UP, dy}}) {
            MotionEvent ev = MotionEvent.obtain(t, t, e[0], 100, y + e[1], 0);
            v.dispatchTouchEvent(ev);
            ev.recycle();
        }
    }

    /** Taps photo cell i and answers the photo screen as it does: a JPEG at the path it leaves in the settings. */
    private static void photo(MarkDeliveryActivity mark, int i) throws Exception {
        click(mark, new int[] {R.id.iv_0, R.id.iv_1, R.id.iv_2}[i]);
        // The cell tap must start GetPhotoActivity. Its intent is taken here and answered without
        // running that screen.
        Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GetPhotoActivity.class.getName(), pick.getComponent().getClassName());
        String path = FileHelper.getInstance().getCurrentPhotoPath();
        try (OutputStream out = new FileOutputStream(path)) {
            // A blank 60x60 bitmap written as a quality-90 JPEG serves as the photo.
            Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The path is stored before receiveResult, so the result handler finds it set.
        PrefersConfig.getInstance().setPhotoPath(path);
        shadowOf(mark).receiveResult(pick, Activity.RESULT_OK, null);
    }
}
