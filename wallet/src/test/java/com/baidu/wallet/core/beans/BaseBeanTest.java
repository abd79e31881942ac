/*
 * Exercises the request bean framework through CheckNewBean, pointing StandIn server handlers at
 * the bean's path and checking what reaches IBeanResponseCallback. run installs a Result as the
 * callback, executes the bean and idles until delivery, so assertions only read finished results.
 * The cases cover a parsed success on the main thread and a server error's code and message. They
 * also cover the negative client codes for HTTP errors, unreadable bodies and an unreachable host,
 * keeping the token from an answer, and a bean removed from BeanManager that delivers nothing.
 */
package com.baidu.wallet.core.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.baidu.home.beans.CheckNewBean;
import com.baidu.home.datamodel.CheckNewResponse;
import com.baidu.wallet.base.datamodel.AccountManager;
import com.baidu.wallet.testing.StandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import stubs.server.WalletServer;

/** The bean framework through CheckNewBean against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BaseBeanTest {

    private static final String PATH = "/wireless/0/check_new/0/";

    @Rule
    public StandIn standIn = new StandIn();

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /** What the callback received, and on which thread. */
    static class Result implements IBeanResponseCallback {
        /**
         * volatile because idleUntil polls this flag, which the callback sets.
         */
        volatile boolean done;
        int beanId;
        Object response;
        int errCode;
        String errMsg;
        /**
         * The thread that ran the callback, compared later with the main looper's thread.
         */
        Thread thread;

        @Override
        public void onBeanExecSuccess(int beanId, Object response, String rawData) {
            this.beanId = beanId;
            this.response = response;
            this.thread = Thread.currentThread();
            done = true;
        }

        @Override
        public void onBeanExecFailure(int beanId, int errCode, String errMsg) {
            this.beanId = beanId;
            this.errCode = errCode;
            this.errMsg = errMsg;
            this.thread = Thread.currentThread();
            done = true;
        }
    }

    /**
     * A failure delivery also sets done, so error tests return normally with errCode filled in;
     * any outcome gets up to 10 seconds.
     */
    private Result run(CheckNewBean bean) {
        Result result = new Result();
        bean.setResponseCallback(result);
        bean.execBean();
        StandIn.idleUntil(() -> result.done, 10000);
        return result;
    }

    /**
     * Registers the handler on PATH and on PATH without its trailing slash, so both forms of the
     * address are answered.
     */
    private void answer(WalletServer.Handler handler) {
        standIn.server.on(PATH, handler);
        standIn.server.on(PATH.substring(0, PATH.length() - 1), handler);
    }

    /**
     * For cases that need an exact HTTP status, content type or body text, encoded as UTF-8.
     */
    private void answerRaw(int status, String contentType, String body) {
        answer(r -> new WalletServer.Raw(status, contentType, body.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void successIsParsedAndDeliveredOnMainThread() {
        answer(r -> WalletServer.map("lastest_time", "20240101"));
        Result result = run(new CheckNewBean(context));
        assertEquals(0, result.errCode);
        assertEquals(0xC003, result.beanId);
        assertEquals("20240101", ((CheckNewResponse) result.response).lastest_time);
        // Delivery must happen on the main looper's thread.
        assertSame(Looper.getMainLooper().getThread(), result.thread);
        assertEquals("GET", standIn.server.lastRequest(PATH).method);
    }

    @Test
    public void serverErrorIsFailureWithCodeAndMessage() {
        // Throwing WalletServer.Failure makes the server answer with that code and message, which
        // must reach onBeanExecFailure unchanged.
        answer(r -> {
            throw new WalletServer.Failure(5003, "please log in");
        });
        Result result = run(new CheckNewBean(context));
        assertEquals(5003, result.errCode);
        assertEquals("please log in", result.errMsg);
    }

    @Test
    public void httpErrorsUnreadableBodyAndUnreachableHostGiveClientCodes() throws Exception {
        // 404 and 503 give different codes. An HTML body and a JSON body without ret both give -4,
        // so a missing ret counts as unreadable.
        answerRaw(404, "text/plain", "missing");
        assertEquals(-2, run(new CheckNewBean(context)).errCode);
        answerRaw(503, "text/plain", "down");
        assertEquals(-3, run(new CheckNewBean(context)).errCode);
        answerRaw(200, "text/html", "<html>not json</html>");
        assertEquals(-4, run(new CheckNewBean(context)).errCode);
        answerRaw(200, "application/json", "{\"msg\":\"no ret\"}");
        assertEquals(-4, run(new CheckNewBean(context)).errCode);

        // The URL is saved before stopping, so the wallet.host property still points at an address
        // where nothing listens, which must give -8. A new server on a free port is then started
        // for the StandIn rule.
        String url = standIn.url();
        standIn.server.stop();
        System.setProperty("wallet.host", url);
        assertEquals(-8, run(new CheckNewBean(context)).errCode);
        standIn.server = WalletServer.start(0);
    }

    @Test
    public void tokenOfTheAnswerIsKept() {
        // A minimal success answer: ret 0, an empty message and content, and a token field.
        answerRaw(200, "application/json", "{\"ret\":0,\"msg\":\"\",\"content\":{},\"token\":\"tok-42\"}");
        run(new CheckNewBean(context));
        assertEquals("tok-42", AccountManager.getInstance(context).getBfbToken());
    }

    @Test
    public void removedBeanDeliversNothing() throws Exception {
        answer(r -> WalletServer.map("lastest_time", "1"));
        CheckNewBean bean = new CheckNewBean(context);
        // Registering under a tag lets removeAllBeans drop the bean by that tag before its answer
        // arrives.
        BeanManager.getInstance().addBean("BaseBeanTest", bean);
        Result result = new Result();
        bean.setResponseCallback(result);
        bean.execBean();
        BeanManager.getInstance().removeAllBeans("BaseBeanTest");
        // The test waits until the server has seen the request, then pauses and drains the main
        // looper, so any late delivery would have run before asserting that none did.
        StandIn.idleUntil(() -> standIn.server.lastRequest(PATH) != null, 10000);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!result.done);
        assertNull(result.response);
    }
}
