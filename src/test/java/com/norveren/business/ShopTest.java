/*
 * Checks the shop page that HomeActivity lists for the signed-in seller: header fields, the type
 * bars with their product rows, the web pages the rows open, and shelving and unshelving through
 * OnShelfActivity. setUp keeps the backend stub returned by signedIn(), so tests can compare the
 * screen with the stored seller and products. It also waits until the list holds more than its
 * header. row(), item() and at() all shift by one because list position 0 is the header, so index
 * 0 is the first shop row.
 */
package com.norveren.business;

import static com.norveren.business.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.norveren.business.activity.HomeActivity;
import com.norveren.business.activity.JustWebActivity;
import com.norveren.business.activity.OnShelfActivity;
import com.norveren.business.activity.ProductAddActivity;
import com.norveren.business.entry.ProductInfo;
import com.norveren.business.manager.PrefersConfig;
import com.norveren.business.widget.pullrefreshview.AbPullToRefreshView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.BackendServer;

/** J5 shop page, J6 web pages, J9 shelve / unshelve. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    private BackendServer backend;
    private HomeActivity home;
    private ListView list;
    private AbPullToRefreshView pull;

    @Before
    public void setUp() throws Exception {
        backend = signedIn();
        PrefersConfig.getInstance().setAccountNick("茶香小铺");
        home = start(HomeActivity.class);
        list = home.findViewById(R.id.list_view);
        pull = home.findViewById(R.id.pull_view);
        waitFor(() -> list.getAdapter().getCount() > 1);
    }

    @Test
    public void shopShowsSellerAndShelvesThenPullDownReloads() throws Exception {
        assertEquals("茶香小铺", text(home, R.id.tv_nick));
        assertEquals(SELLER, text(home, R.id.tv_phone));
        // Five bars in list order, one per shop row 0 to 4; the last one groups unshelved
        // products.
        String[] bars = {"试喝装", "工作招待茶", "礼品茶", "镇店之宝", "未上架商品"};
        for (int i = 0; i < bars.length; i++) {
            assertEquals(bars[i], shown(row(i), R.id.tv_type_name));
        }
        assertEquals("西湖龙井试喝装", shown(row(0), R.id.tv_product_name));
        // Row 1's type has no shelved product yet, so its content area is hidden.
        assertEquals(View.GONE, row(1).findViewById(R.id.rl_content).getVisibility());
        assertEquals(View.VISIBLE, row(4).findViewById(R.id.iv_product_add).getVisibility());
        View unshelved = row(at("102"));
        // An unshelved product's row sits under the last bar without a bar of its own.
        assertEquals(View.GONE, unshelved.findViewById(R.id.rl_type_bar).getVisibility());
        assertEquals("日常", shown(unshelved, R.id.tv_type_inner));
        // Measured at the list's exact width with unbounded height, then laid out, so the child
        // positions are real before the stock line is compared with the content area.
        unshelved.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        unshelved.layout(0, 0, unshelved.getMeasuredWidth(), unshelved.getMeasuredHeight());
        ViewGroup content = unshelved.findViewById(R.id.rl_content);
        View stock = unshelved.findViewById(R.id.tv_stock);
        Rect line = new Rect(0, 0, stock.getWidth(), stock.getHeight());
        // Converts the stock view's bounds into rl_content coordinates, so its bottom can be
        // compared with the content height minus the bottom padding.
        content.offsetDescendantRectToMyCoords(stock, line);
        assertTrue("the row cuts off its last line", line.bottom <= content.getHeight() - content.getPaddingBottom());

        // An old address is typed in first so the reload visibly replaces it with the backend's
        // value.
        type(home, R.id.tv_address, "旧地址");
        long t = SystemClock.uptimeMillis();
        // A drag at x 100 from y 100 down to 400, 300 pixels in all, with every event stamped at
        // the same time t.
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 200},
                {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
        }
        // The refresh is already running once the drag ends; the wait then lasts until the reload
        // finishes.
        assertTrue(pull.isRefreshing());
        waitFor(() -> !pull.isRefreshing());
        assertEquals(backend.seller(SELLER).get("address").getAsString(), text(home, R.id.tv_address));
    }

    @Test
    public void useGuideAndProductRowsOpenTheirWebPages() throws Exception {
        click(home, R.id.tv_use_guide);
        JustWebActivity web = next();
        assertEquals("使用须知", text(web, R.id.tv_title));
        assertEquals("http://picture.shop-app.example/151112/zbsp-tip/index.html", url(web));
        click(row(0).findViewById(R.id.rl_content));
        web = next();
        assertEquals("西湖龙井试喝装", text(web, R.id.tv_title));
        // Row 0's product page carries its goodsId 101 and the seller's phone as buyerNum.
        assertEquals("http://pages-host.example:8080/tea-shop/index.html?goodsId=101&buyerNum=" + SELLER, url(web));
        click(row(4).findViewById(R.id.rl_content));
        // Tapping row 4's content starts no activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void shelvingListsTheShelfsTypeAndUnshelvingReloads() throws Exception {
        click(row(1).findViewById(R.id.tv_on_shelf));
        OnShelfActivity shelf = next();
        assertEquals("工作招待茶", text(shelf, R.id.tv_type));
        ListView choices = shelf.findViewById(R.id.list_view);
        // i keeps the index of the choice with goodsId 102, found while every choice is checked to
        // be type 2 with status 0.
        int i = -1;
        for (int j = 0; j < choices.getCount(); j++) {
            ProductInfo p = (ProductInfo) choices.getAdapter().getItem(j);
            assertEquals("2/0", p.getGoodsType() + "/" + p.getGoodsStatus());
            i = "102".equals(p.getGoodsId()) ? j : i;
        }
        // The choice is built directly through the adapter to read its name and tap its choose
        // button.
        View choice = choices.getAdapter().getView(i, null, choices);
        assertEquals("安溪铁观音", shown(choice, R.id.tv_product_name));
        click(choice.findViewById(R.id.tv_choose));
        waitFor(shelf::isFinishing);
        assertEquals("上架成功", toast());
        assertEquals("1", backend.product("102").get("goodsStatus").getAsString());
        // Product 102 becomes shop item 1, filling the row whose content was hidden before.
        waitFor(() -> "102".equals(item(1).getGoodsId()));
        assertEquals(View.VISIBLE, home.findViewById(R.id.rl_root_2).getVisibility());

        click(row(1).findViewById(R.id.tv_off_shelf));
        // Unshelving empties row 1 again and sets the product's status back to 0 on the backend.
        waitFor(() -> item(1).isEmpty());
        assertEquals("下架成功", ShadowToast.getTextOfLatestToast());
        assertEquals("0", backend.product("102").get("goodsStatus").getAsString());
    }

    @Test
    public void shelfWithNoProductOfItsTypeOffersToAddOne() throws Exception {
        click(row(3).findViewById(R.id.tv_on_shelf));
        OnShelfActivity shelf = next();
        assertEquals("镇店之宝", text(shelf, R.id.tv_type));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("暂无该类型商品，现在添加？", shadowOf(offer).getMessage());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        Intent add = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ProductAddActivity.class.getName(), add.getComponent().getClassName());
        // Row 3 asks for type "4" here, just as row 1's choices were type 2.
        assertEquals("4", add.getStringExtra("type"));
        assertTrue(add.getBooleanExtra("needOnShelf", false));
        assertTrue(shelf.isFinishing());
    }

    @Test
    public void refusedShopLoadShowsTheServersMessage() throws Exception {
        // A phone number the backend does not know: the load is refused with the server's message,
        // only the header remains and no refresh keeps running.
        PrefersConfig.getInstance().setAccountPhone("13900000009");
        HomeActivity other = start(HomeActivity.class);
        assertEquals("该手机号尚未注册", toast());
        assertEquals(1, ((ListView) other.findViewById(R.id.list_view)).getCount());
        assertFalse(((AbPullToRefreshView) other.findViewById(R.id.pull_view)).isRefreshing());
    }

    private ProductInfo item(int i) {
        // Adds one to skip the header, so item(0) is the first shop row's product.
        return (ProductInfo) list.getAdapter().getItem(i + 1);
    }

    private int at(String goodsId) {
        int i = 0;
        // Scans from index 0 and returns the index of the first match.
        while (!goodsId.equals(item(i).getGoodsId())) {
            i++;
        }
        return i;
    }

    /** The shop's row i as the list draws it (its header aside). */
    private View row(int i) {
        return list.getAdapter().getView(i + 1, null, list);
    }

    private static String shown(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String url(JustWebActivity web) {
        return shadowOf((WebView) web.findViewById(R.id.wv)).getLastLoadedUrl();
    }
}
