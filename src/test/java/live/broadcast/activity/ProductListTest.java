/*
 * Tests the goods list dialog that show_product_list opens on the live screen. setUp serves two
 * goods and waits for both rows. The tests cover the list request, deleting through
 * delOnlineGoods, picking a row as the screen's result, and the Operation dialog's close control.
 */
package live.broadcast.activity;

import static live.broadcast.LiveApp.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanrenex.app.R;

import live.broadcast.LiveApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProductListTest {
    private static final String DEL = "/onlineShowRecordAPI/auth/delOnlineGoods";
    private LiveApp app;
    private ExampleRtmpActivity screen;
    private RecyclerView rows;

    @Before
    public void setUp() throws Exception {
        app = new LiveApp();
        app.answers.put("/onlineShowRecordAPI/anon/relationGoodsAnchorList", "{\"body\":{\"data\":["
                + "{\"relationGoodsAnchorId\":\"11\",\"goodsName\":\"龙井\"},"
                + "{\"relationGoodsAnchorId\":\"12\",\"goodsName\":\"蜂蜜\"}]}}");
        screen = app.openScreen();
        screen.findViewById(R.id.show_product_list).performClick();
        // The list lives in the latest dialog, not in the activity, under the same recyclerView id
        // as the chat list.
        rows = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        waitFor(() -> rows.getChildCount() == 2);
    }

    @After
    public void tearDown() throws Exception {
        app.close();
    }

    private String name(int row) {
        return ((TextView) rows.getChildAt(row).findViewById(R.id.goods_name)).getText().toString();
    }

    @Test
    public void listsTheGoodsOfTheRoom() {
        // pageNo and pageSize are sent empty, and historyId comes from the options.
        assertTrue(app.asked("/onlineShowRecordAPI/anon/relationGoodsAnchorList?pageNo=&pageSize=&historyId=room7"));
        assertEquals("龙井", name(0));
        assertEquals("蜂蜜", name(1));
    }

    @Test
    public void deleteDropsTheRowOnlyOnSuccess() {
        // The first delete is refused, so its row, 龙井, must stay.
        app.answers.put(DEL, "{\"success\":false}");
        rows.getChildAt(0).findViewById(R.id.delete_goods).performClick();
        // Waiting for the first request keeps the two replies apart.
        waitFor(() -> app.asked(DEL + "?token=t0ken&relationGoodsAnchorIdArray=11"));
        app.answers.put(DEL, "{\"success\":true}");
        rows.getChildAt(1).findViewById(R.id.delete_goods).performClick();
        waitFor(() -> rows.getChildCount() == 1);
        assertEquals("龙井", name(0));
        // Exactly one request per click: the refused delete is not retried.
        assertEquals(2, app.requests.stream().filter(path -> path.startsWith(DEL)).count());
    }

    @Test
    public void twoDeletesInARowDropTheirOwnRows() {
        app.answers.put(DEL, "{\"success\":true}");
        // the second reply comes after the first delete has moved the rows up
        app.delays.put(DEL + "?token=t0ken&relationGoodsAnchorIdArray=12", 500L);
        rows.getChildAt(0).findViewById(R.id.delete_goods).performClick();
        rows.getChildAt(1).findViewById(R.id.delete_goods).performClick();
        waitFor(() -> rows.getChildCount() == 0);
    }

    @Test
    public void pickingARowHandsTheProductBack() throws Exception {
        rows.getChildAt(1).performClick();
        assertTrue(screen.isFinishing());
        // Picking a row finishes the screen with result code 2 and puts the good's JSON in the
        // info extra.
        assertEquals(2, shadowOf(screen).getResultCode());
        assertEquals("12", new JSONObject(shadowOf(screen).getResultIntent().getStringExtra("info")).getString("relationGoodsAnchorId"));
    }

    @Test
    public void operationCloseReportsAndDismisses() {
        boolean[] reported = {false};
        // Built directly on the screen with DialogTheme; the lambda records the report that the
        // close control makes.
        Dialog operation = new Operation(screen, R.style.DialogTheme, () -> reported[0] = true);
        operation.show();
        operation.findViewById(R.id.close_operation).performClick();
        assertTrue(reported[0]);
        assertFalse(operation.isShowing());
    }
}
