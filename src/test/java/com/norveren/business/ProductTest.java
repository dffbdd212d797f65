/*
 * Exercises ProductAddActivity, ProductEditActivity and ChooseTeaActivity, reached either from the
 * shop list on HomeActivity with the seed seller signed in, or opened directly with intent extras.
 * Fields are filled with fill and type, photos come from PhotoTest's pick, and tea() sets the tea
 * type. check() taps submit and expects a toast. Results are read back from the list through find
 * and shown, and from the backend through server().product, whose shared data earlier tests may
 * already have changed.
 */
package com.norveren.business;

import static com.norveren.business.Phone.*;
import static com.norveren.business.PhotoTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norveren.business.activity.ChooseTeaActivity;
import com.norveren.business.activity.HomeActivity;
import com.norveren.business.activity.ProductAddActivity;
import com.norveren.business.activity.ProductEditActivity;
import com.norveren.business.entry.ProductInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Predicate;

/** J7 add a product, J8 edit one, and the checks both make. */
@RunWith(RobolectricTestRunner.class)
public class ProductTest {

    /**
     * Parallel to MISSING: MISSING[i] is the toast expected when FIELDS[i] is the first empty
     * field, in the order both screens check them.
     */
    private static final int[] FIELDS = {R.id.et_name, R.id.et_specifications, R.id.et_price, R.id.et_market_price,
            R.id.et_stock};
    private static final String[] MISSING = {"请输入商品名称", "请输入商品规格", "请输入平台销售单价", "请输入市场参考单价",
            "请输入库存数量"};

    @Before
    public void setUp() throws Exception {
        // The seed seller, whose products the shop list shows.
        signedIn();
        media();
        // A single photo, so position 1 of any picker grid is this file.
        photo("DCIM/Camera/tea.jpg", "image/jpeg", 1);
    }

    private static ListView shop() throws Exception {
        HomeActivity home = start(HomeActivity.class);
        ListView lv = home.findViewById(R.id.list_view);
        // A count above 1 means products have loaded, because row 0 is never a product (find
        // starts at 1).
        waitFor(() -> lv.getAdapter().getCount() > 1);
        return lv;
    }

    /** The shop list's position of the first product that matches, or -1. */
    private static int find(ListView lv, Predicate<ProductInfo> p) {
        // Starts at 1, skipping the list's first row, and answers -1 when nothing matches.
        for (int i = 1; i < lv.getAdapter().getCount(); i++) {
            if (p.test((ProductInfo) lv.getAdapter().getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    private static int shown(ListView lv, Predicate<ProductInfo> p) throws Exception {
        // find answers -1 when nothing matches and never 0, so "> 0" waits for a real match; the
        // second find reads the position once it holds.
        waitFor(() -> find(lv, p) > 0);
        return find(lv, p);
    }

    private static View row(ListView lv, int position, int id) {
        // Inflates a fresh row view for the position, with a null convertView, rather than finding
        // the row on screen.
        return lv.getAdapter().getView(position, null, lv).findViewById(id);
    }

    private static void choose(int item) throws Exception {
        // Chooses an item of the latest AlertDialog by index, then gives its handler 100 ms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle(100);
    }

    private static void confirm() throws Exception {
        // Presses the positive button directly, without Phone.click's pause or guard reset.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    private static void input(String text) throws Exception {
        // Fills the et field of the latest dialog, the app's text prompt, then taps its tv_ok.
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.et)).setText(text);
        click(d.findViewById(R.id.tv_ok));
    }

    private static void said(String text) throws Exception {
        // Waits for the exact text; if that times out, assertEquals reports the toast that
        // actually showed instead of a bare timeout.
        try {
            waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        } catch (AssertionError e) {
            assertEquals(text, ShadowToast.getTextOfLatestToast());
        }
    }

    private static void check(Activity a, String toast) throws Exception {
        // The expected toast must come from this tap, because toast() returns at once if any
        // earlier toast exists.
        click(a, R.id.tv_submit);
        assertEquals(toast, toast());
    }

    /** Chooses a tea type on ChooseTeaActivity (铁观音 asks for its kind: 消青). */
    private static void tea(Activity add, int first, int second) throws Exception {
        // Opens the ChooseTeaActivity the type row started, then taps the first-level list and the
        // second-level list.
        click(add, R.id.tv_type);
        Activity tea = next();
        tap(tea.findViewById(R.id.lv_first), first);
        tap(tea.findViewById(R.id.lv_second), second);
        // If the second tap did not close the screen, a list dialog is still asking, and its item
        // 1 is chosen.
        if (!tea.isFinishing()) {
            choose(1);
        }
        // Hands the chosen type back to the calling screen as its result.
        back(add, tea);
    }

    private static void limit(Activity a, int option) throws Exception {
        // In these tests, option 0 sets 无限制, 1 sets 1, and 2 opens a number prompt answered with
        // input().
        click(a, R.id.tv_limit_unit);
        choose(option);
    }

    private static void fill(Activity a, String name, String price) {
        // Values in FIELDS order: name, spec, price, market price, stock.
        String[] values = {name, "50g", price, "99", "30"};
        for (int i = 0; i < FIELDS.length; i++) {
            type(a, FIELDS[i], values[i]);
        }
        type(a, R.id.et_describe, "新茶");
    }

    private static ProductAddActivity open(String category) {
        // The type extra is the category code as a string; the tests use 1 to 4.
        return start(ProductAddActivity.class, new Intent(RuntimeEnvironment.getApplication(), ProductAddActivity.class)
                .putExtra("type", category));
    }

    @Test
    public void addsAProductFromTheShop() throws Exception {
        ListView lv = shop();
        // Taps the add button of the first empty placeholder row with goodsType 0, then item 0 of
        // the category dialog, which opens the 试喝装 category.
        click(row(lv, find(lv, p -> p.isEmpty() && p.getGoodsType().equals("0")), R.id.iv_product_add));
        choose(0);
        ProductAddActivity add = next();
        assertEquals("试喝装", text(add, R.id.tv_category));
        // Two picks give two photos, which are uploaded to different URLs.
        pick(add);
        pick(add);
        // First-level position 1 is 乌龙茶 (code 2) and second-level 0 is 铁观音 (code 1); the extra
        // dialog adds 消青.
        tea(add, 1, 0);
        assertEquals("乌龙茶 铁观音(消青)", text(add, R.id.tv_type));
        fill(add, "J7新品试喝", "9.90");
        type(add, R.id.et_processing_technic, "烘焙");
        limit(add, 2);
        input("5");
        assertEquals("5", text(add, R.id.tv_limit));
        click(add, R.id.tv_submit);
        // Submit shows a confirmation dialog first; nothing is sent until it is confirmed.
        confirm();
        said("发布成功");
        assertTrue(add.isFinishing());
        // The list reloads after the add screen closes, so shown waits until the new name appears.
        int at = shown(lv, p -> "J7新品试喝".equals(p.getGoodsName()));
        JsonObject p = server().product(((ProductInfo) lv.getAdapter().getItem(at)).getGoodsId());
        // Joined into one string so a mismatch shows every field at once: type 1, status 0, both
        // category levels, price, buyLimit 5 and technique.
        assertEquals("1 0 2 乌龙茶 1 铁观音(消青) 9.90 5 烘焙", String.join(" ", p.get("goodsType").getAsString(),
                p.get("goodsStatus").getAsString(), p.get("firstCategoryCode").getAsString(),
                p.get("firstCategory").getAsString(), p.get("secondCategoryCode").getAsString(),
                p.get("secondCategory").getAsString(), p.get("goodsPrice").getAsString(),
                p.get("buyLimit").getAsString(), p.get("goodsTechnic").getAsString()));
        JsonArray urls = p.getAsJsonArray("thumbnailUrls");
        assertEquals(2, urls.size());
        assertNotEquals(urls.get(0), urls.get(1));
        assertEquals("试喝", ((TextView) row(lv, at, R.id.tv_type_inner)).getText().toString());
    }

    @Test
    public void productAddedFromAnEmptyShelfIsShelvedToo() throws Exception {
        ListView lv = shop();
        // Row 3 of the seed shop is an empty slot.
        assertTrue(((ProductInfo) lv.getAdapter().getItem(3)).isEmpty());
        // Its shelve button starts a screen that is opened but not used; the confirm dialog then
        // leads on to the add screen.
        click(row(lv, 3, R.id.tv_on_shelf));
        next();
        confirm();
        ProductAddActivity add = next();
        assertEquals("礼品茶", text(add, R.id.tv_category));
        pick(add);
        tea(add, 2, 0);
        fill(add, "J7上架礼品", "599");
        limit(add, 0);
        assertEquals("无限制", text(add, R.id.tv_limit));
        click(add, R.id.tv_submit);
        confirm();
        said("上架成功");
        // Waits for the new product with its title flag set, then expects it in row 3, the slot
        // that was empty.
        shown(lv, p -> "J7上架礼品".equals(p.getGoodsName()) && p.isHasTitle());
        ProductInfo shelved = (ProductInfo) lv.getAdapter().getItem(3);
        assertEquals("J7上架礼品", shelved.getGoodsName());
        JsonObject p = server().product(shelved.getGoodsId());
        // Added from a shelf, the product gets status 1, where the plain add leaves 0; limit
        // option 0 sends buyLimit 0.
        assertEquals("3 1 红茶 金骏眉 0", String.join(" ", p.get("goodsType").getAsString(),
                p.get("goodsStatus").getAsString(), p.get("firstCategory").getAsString(),
                p.get("secondCategory").getAsString(), p.get("buyLimit").getAsString()));
    }

    @Test
    public void eachMissingFieldIsNamedInTurnThenDecimalsAndDescription() throws Exception {
        // Opened directly with category 2. Each check() expects the first rule still unmet, so
        // these steps follow the order in which the screen validates.
        ProductAddActivity add = open("2");
        check(add, "请至少添加一张商品图片");
        pick(add);
        check(add, "请选择商品类别");
        tea(add, 0, 0);
        assertEquals("绿茶 西湖龙井", text(add, R.id.tv_type));
        // 12.345 has three decimals; the bad price stays until every earlier rule passes, so the
        // decimals check is reached in its turn.
        String[] values = {"龙井", "100g", "12.345", "20", "10"};
        for (int i = 0; i < FIELDS.length; i++) {
            check(add, MISSING[i]);
            type(add, FIELDS[i], values[i]);
        }
        check(add, "请确定限购数量");
        limit(add, 1);
        assertEquals("1", text(add, R.id.tv_limit));
        // Typing 0 at the limit prompt also means no limit.
        limit(add, 2);
        input("0");
        assertEquals("无限制", text(add, R.id.tv_limit));
        check(add, "平台销售单价两位小数以内");
        // A lone dot counts as no price at all, not as a badly formed decimal.
        type(add, R.id.et_price, ".");
        check(add, "请输入平台销售单价");
        type(add, R.id.et_price, "12.34");
        check(add, "请输入商品描述");
    }

    @Test
    public void eachCategoryCapsItsPrice() throws Exception {
        // Rows are {category, highest allowed price, price just above it, toast}: the trial cap is
        // 19.90, so 19.91 is refused. Caps print with two decimals whatever was typed, so 299
        // shows as ￥299.00.
        String[][] caps = {{"1", "19.90", "19.91", "试喝装不能高于￥19.90"}, {"2", "299", "299.01", "工作招待茶不能高于￥299.00"},
                {"3", "599.00", "599.5", "礼品装不能高于￥599.00"}, {"4", "1199", "1200", "镇店之宝不能高于￥1199.00"}};
        for (String[] c : caps) {
            ProductAddActivity add = open(c[0]);
            pick(add);
            tea(add, 3, 0);
            fill(add, "白牡丹", c[2]);
            limit(add, 0);
            check(add, c[3]);
            type(add, R.id.et_price, c[1]);
            // At the cap the checks pass and the submit warning dialog appears; dismissing it
            // sends nothing.
            click(add, R.id.tv_submit);
            AlertDialog warn = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(warn.isShowing());
            assertEquals(add.getString(R.string.submit_product_warn), shadowOf(warn).getMessage());
            warn.dismiss();
        }
    }

    @Test
    public void teaTypeCanBeTypedForOtherTeaToolsPackagesAndSecondKinds() throws Exception {
        // Rows are first and second list positions, where -1 means no second tap; every case ends
        // at the typed-name prompt.
        int[][] taps = {{7, -1}, {6, -1}, {5, -1}, {2, 5}};
        String[] typed = {"野茶", "礼盒", "盖碗", "英德红茶"};
        // At first-level position 7 the typed text becomes the first name, with codes 0 and an
        // empty second name. Otherwise the tapped first code and name stay, and the typed text
        // becomes the second name with code 0.
        String[] want = {"0 野茶 0 ", "7 包装 0 礼盒", "6 茶具 0 盖碗", "3 红茶 0 英德红茶"};
        for (int i = 0; i < taps.length; i++) {
            ChooseTeaActivity tea = start(ChooseTeaActivity.class);
            tap(tea.findViewById(R.id.lv_first), taps[i][0]);
            if (taps[i][1] >= 0) {
                tap(tea.findViewById(R.id.lv_second), taps[i][1]);
            }
            input(typed[i]);
            Intent r = shadowOf(tea).getResultIntent();
            assertEquals(want[i], r.getStringExtra("firstCode") + " " + r.getStringExtra("firstName") + " "
                    + r.getStringExtra("secondCode") + " " + r.getStringExtra("secondName"));
        }
        // An empty name closes the prompt but neither returns a result nor finishes the screen.
        ChooseTeaActivity tea = start(ChooseTeaActivity.class);
        tap(tea.findViewById(R.id.lv_first), 7);
        input("");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(tea.isFinishing());
    }

    @Test
    public void unsortedProductIsSortedEditedAndSaved() throws Exception {
        ListView lv = shop();
        // Seed product 103 is not yet in a category, so its button reads 归类.
        int at = find(lv, p -> "103".equals(p.getGoodsId()));
        assertEquals("归类", ((TextView) row(lv, at, R.id.tv_edit)).getText().toString());
        click(row(lv, at, R.id.tv_edit));
        choose(0);
        ProductEditActivity edit = next();
        // The edit screen fills its fields from the backend in the background.
        waitFor(() -> "老白茶饼".equals(text(edit, R.id.et_name)));
        assertEquals("试喝装 白茶 寿眉 399.00 无限制", String.join(" ", text(edit, R.id.tv_category),
                text(edit, R.id.tv_type), text(edit, R.id.et_price), text(edit, R.id.tv_limit)));
        GridView cells = edit.findViewById(R.id.gv_pics);
        // One seed photo plus the add cell.
        assertEquals(2, cells.getCount());
        // The stored 399.00 is above the trial cap, so the first submit is refused.
        check(edit, "试喝装不能高于￥19.90");
        type(edit, R.id.et_price, "19.00");
        pick(edit);
        pick(edit);
        assertEquals(4, cells.getCount());
        // Long-pressing position 1, the first picked photo, asks whether to delete it. Confirming
        // leaves the seed photo, the second pick and the add cell.
        cells.getOnItemLongClickListener().onItemLongClick(cells, null, 1, 1);
        confirm();
        assertEquals(3, cells.getCount());
        click(edit, R.id.tv_submit);
        said("编辑成功");
        JsonObject p = server().product("103");
        assertEquals("1 19.00", p.get("goodsType").getAsString() + " " + p.get("goodsPrice").getAsString());
        JsonArray urls = p.getAsJsonArray("thumbnailUrls");
        assertEquals(2, urls.size());
        // The kept seed photo keeps its URL, while the new one is stored under an uploaded name
        // made of hex digits and dashes.
        assertTrue(urls.get(0).getAsString().endsWith("/files/seed-baicha.jpg"));
        assertTrue(urls.get(1).getAsString().matches("http://.*/files/[-0-9a-f]+\\.jpg"));
        at = shown(lv, q -> "103".equals(q.getGoodsId()) && "1".equals(q.getGoodsType()));
        // Once sorted, the button reads 编辑 and the row shows the trial tag.
        assertEquals("编辑", ((TextView) row(lv, at, R.id.tv_edit)).getText().toString());
        assertEquals("试喝", ((TextView) row(lv, at, R.id.tv_type_inner)).getText().toString());
    }

    @Test
    public void editChecksItsFieldsToo() throws Exception {
        ProductEditActivity edit = start(ProductEditActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ProductEditActivity.class).putExtra("goodsId", "103").putExtra("type", "4"));
        waitFor(() -> "老白茶饼".equals(text(edit, R.id.et_name)));
        GridView cells = edit.findViewById(R.id.gv_pics);
        // Deleting the only photo leaves just the add cell.
        cells.getOnItemLongClickListener().onItemLongClick(cells, null, 0, 0);
        confirm();
        check(edit, "请至少添加一张商品图片");
        pick(edit);
        for (int i = 0; i < FIELDS.length; i++) {
            // Each field in turn is cleared, checked and then restored, so only one field is empty
            // at a time.
            String kept = text(edit, FIELDS[i]);
            type(edit, FIELDS[i], "");
            check(edit, MISSING[i]);
            type(edit, FIELDS[i], kept);
        }
        type(edit, R.id.et_price, "1.005");
        check(edit, "平台销售单价两位小数以内");
        type(edit, R.id.et_price, ".");
        check(edit, "请输入平台销售单价");
        type(edit, R.id.et_price, "1.00");
        type(edit, R.id.et_describe, "");
        check(edit, "请输入商品描述");
        limit(edit, 2);
        input("3");
        assertEquals("3", text(edit, R.id.tv_limit));
    }

    @Test
    public void productThatDidNotLoadIsNotSent() throws Exception {
        ProductEditActivity edit = start(ProductEditActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ProductEditActivity.class).putExtra("goodsId", "999"));
        assertEquals("商品不存在", toast());
        fill(edit, "龙井", "10");
        limit(edit, 0);
        // Nothing loaded means no photos, so submit stops at the first check and nothing is sent.
        check(edit, "请至少添加一张商品图片");
    }
}
