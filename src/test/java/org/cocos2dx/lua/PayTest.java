package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import com.brivador.AppUtil;
import com.brivador.PayQueryTask;
import com.brivador.PayRouter;
import com.quicksdk.Payment;
import com.quicksdk.QuickSDK;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class PayTest extends AppTestBase {

    /**
     * Shared order with price 6; the order request joins chargeid, chargetype, from and servid, in
     * that order, into payType, giving c1;1;shop;2.
     */
    private static final String PAY = "{\"userid\":\"10001\",\"price\":\"6\",\"chargeid\":\"c1\",\"chargetype\":\"1\",\"from\":\"shop\",\"servid\":\"2\",\"exdata\":\"x\"}";

    private final List<String> outcomes = new ArrayList<>();

    /**
     * The fixed arguments repeat values of PAY; only the query url and order id vary between
     * tests, and each callback appends its own outcome name.
     */
    private PayQueryTask queryTask(String queryUrl, String orderId) {
        return new PayQueryTask(activity, new PayQueryTask.QueryListener() {
            public void onSuccess() {
                outcomes.add("success");
            }

            public void onServControl() {
                outcomes.add("serv_ctrl");
            }

            public void onFail() {
                outcomes.add("fail");
            }
        }, queryUrl, "", "10001", "c1", "6", "", "6", "", orderId);
    }

    /**
     * With Payment.paid set, the stub reports success, so the 205 order is followed by a second
     * request, the query for the server's first order id 900001. The server's fee is round(6 *
     * 100) = 600, and that fee, not the price, is what Lua gets as result.
     */
    @Test
    public void aPaidOrderIsQueriedAndLuaGetsTheRealFee() throws Exception {
        Payment.paid = true;
        launch();
        lua("pay", PAY);
        Map<String, String> order = received("/g/sg/pt.jsp").get(0);
        assertEquals("205", order.get("cmdType"));
        assertEquals("c1;1;shop;2", order.get("payType"));
        assertEquals("10001", order.get("payPoint"));
        assertTrue(QuickSDK.events.stream().anyMatch(e -> e.startsWith("pay {cpOrderID=900001") && e.contains("amount=6.0")));
        assertEquals("900001", received("/g/sg/pt.jsp").get(1).get("orderid"));
        JSONObject result = toLua("pay").get(0);
        assertEquals("600", result.getString("result"));
        assertEquals("c1", result.getString("chargeid"));
        assertEquals("2", result.getString("servid"));
        assertEquals("x", result.getString("exdata"));
    }

    /**
     * Payment.paid stays false here, so the stub answers onFailed and Lua gets -1 with only the
     * order request sent.
     */
    @Test
    public void anUnpaidOrderEndsInMinusOneWithoutAQuery() throws Exception {
        launch();
        lua("pay", PAY);
        assertEquals("-1", toLua("pay").get(0).getString("result"));
        assertEquals(1, received("/g/sg/pt.jsp").size());

        // A request without from, chargetype or servid still answers Lua, with from echoed as an
        // empty string.
        lua("pay", "{\"userid\":\"10001\",\"price\":\"6\",\"chargeid\":\"c1\"}");
        JSONObject result = toLua("pay").get(1);
        assertEquals("c1", result.getString("chargeid"));
        assertEquals("", result.getString("from"));

        AppUtil.serverUrl = "http://127.0.0.1:1/g/sg/pt.jsp";
        lua("pay", PAY);
        assertEquals("-1", toLua("pay").get(2).getString("result"));
    }

    @Test
    public void queryResultCodesReachTheirListener() throws Exception {
        launch();
        // An unknown code such as odd, and a reply with no mtpara at all, both count as success.
        String[][] cases = {{"mtpara:query_rslt=[fail]", "fail"}, {"mtpara:query_rslt=[serv_ctrl]", "serv_ctrl"},
                {"mtpara:query_rslt=[success]", "success"}, {"mtpara:query_rslt=[odd]", "success"}, {"no para", "success"}};
        for (String[] c : cases) {
            PayQueryTask task = queryTask("", "1");
            // handleResponse is called without startQuery, so a ProgressDialog is put into the
            // private field by reflection first.
            Field dialog = PayQueryTask.class.getDeclaredField("progressDialog");
            dialog.setAccessible(true);
            dialog.set(task, new ProgressDialog(activity));
            task.handleResponse(c[0].getBytes("UTF-8"));
            // The raw reply is the assertion message, so a failure names its input.
            assertEquals(c[0], c[1], outcomes.get(outcomes.size() - 1));
        }
    }

    @Test
    public void notFoundIsRetriedUpToQueryTimes() throws Exception {
        launch();
        // Order 404 was never made on the server, so every query answers not_found; queryTimes 3
        // caps the attempts and queryTimeout 0 removes the wait.
        PayQueryTask task = queryTask("mtpara:queryFlag=\"1\"&queryTimes=\"3\"&queryTimeout=\"0\"&", "404");
        task.startQuery();
        // Four rounds of settle() plus 10 seconds of main-looper time give all the retries room to
        // run.
        for (int i = 0; i < 4; i++) {
            settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        }
        // Exactly three queries reach the server, and once they are spent the listener hears
        // success, once only.
        assertEquals(3, received("/g/sg/pt.jsp").size());
        assertEquals(List.of("success"), outcomes);
    }

    @Test
    public void payRouterRoutesRefPointsToTheirEntry() throws Exception {
        launch();
        Handler handler = new Handler(Looper.getMainLooper());
        // wx_pay and ref_none start no QuickSDK payment. ref_quick does, taking the fourth
        // argument as goods id, the fifth as goods name and the sixth as cpOrderID.
        PayRouter.selectSdk(activity, handler, "wx_pay", "c1", "c1", "1", "6", "");
        PayRouter.selectSdk(activity, handler, "ref_none", "c1", "c1", "1", "6", "");
        assertTrue(QuickSDK.events.stream().noneMatch(e -> e.startsWith("pay ")));
        PayRouter.selectSdk(activity, handler, "ref_quick", "c1", "gem", "77", "6", "");
        assertTrue(QuickSDK.events.stream().anyMatch(e -> e.startsWith("pay {cpOrderID=77, goodsID=c1, goodsName=gem")));

        // A segment already present is not added again: a, b, a ends the path in _a_b_.
        PayRouter.addSegment("a");
        PayRouter.addSegment("b");
        PayRouter.addSegment("a");
        assertEquals("_psg_wxp_a_b_", PayRouter.buildPath());
        assertEquals("200100", PayRouter.queryCode(activity, handler, "p", "r", "", ""));
    }
}
