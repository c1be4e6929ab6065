/*
 * Tests the API helpers against a local TestServer under Robolectric. Each test registers canned
 * replies per path and fires requests through ApiHomeUtils or HttpConnectionUtil with reply as the
 * callback. TestServer.idleUntil then waits until the shared replies list reaches the expected
 * count. The requests the server recorded are checked for method and parameters, and the parsed
 * ParseModel objects for status, total, list and error. A third test checks the played-voice store
 * in shared preferences.
 */
package cn.com.obrevan;

import android.content.Context;
import android.os.Looper;

import cn.com.obrevan.api.ApiHomeUtils;
import cn.com.obrevan.api.constant.MethodType;
import cn.com.obrevan.entity.ParseModel;
import cn.com.obrevan.entity.Voice;
import cn.com.obrevan.utils.HttpConnectionUtil;
import cn.com.obrevan.utils.PlayedVoiceIdUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApiHomeUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<ParseModel> replies = new ArrayList<>();

    /**
     * Callback for every request. The looper assertion requires the helpers to hand replies back
     * on the main thread, and the list's size is what idleUntil polls.
     */
    private void reply(ParseModel model) {
        assertSame(Looper.getMainLooper(), Looper.myLooper());
        replies.add(model);
    }

    @Test
    public void requestsCarryPathAndParametersAndRepliesAreParsed() throws Exception {
        try (TestServer server = new TestServer()) {
            // Echoes the uid parameter into the list's id, so the parsed model shows which uid
            // reached the server.
            server.on("article/getlist", r -> "{\"status\":\"true\",\"total\":\"21\",\"list\":[{\"id\":\"" + r.params.get("uid") + "\"}]}");
            server.on("comment/setcomment/", "{\"status\":\"true\"}");

            // The checks below expect these to arrive as page=2 and order=1, with uid=5 coming
            // back as the list id.
            ApiHomeUtils.getList(context, "2", "1", "5", this::reply);
            // These arrive as id=7, pid=0 and uid=3; content with a space and non-ASCII text must
            // reach the server unchanged in the POST.
            ApiHomeUtils.setComment(context, "7", "0", "你好 世界", "3", this::reply);
            // Both requests are in flight at once, so the test waits for two replies.
            TestServer.idleUntil(() -> replies.size() == 2);

            TestServer.Request list = server.last("article/getlist");
            assertEquals("GET", list.method);
            assertEquals("2", list.params.get("page"));
            assertEquals("1", list.params.get("order"));
            assertTrue(list.params.containsKey("imei"));
            TestServer.Request post = server.last("comment/setcomment/");
            assertEquals("POST", post.method);
            assertEquals("你好 世界", post.params.get("content"));
            assertEquals("0", post.params.get("pid"));
            assertEquals("3", post.params.get("uid"));
            assertEquals("7", post.params.get("id"));

            // The two replies may arrive in either order; only the list reply carries a total,
            // which picks it out.
            ParseModel model = replies.get(0).getTotal() != null ? replies.get(0) : replies.get(1);
            assertEquals("true", model.getStatus());
            assertEquals("21", model.getTotal());
            assertEquals("5", model.getList().getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString());

            // a GET url that has a query already gets the parameters after an "&"
            HttpConnectionUtil.asyncConnect(server.host() + "article/getlist?uid=6", Collections.<String, Object>singletonMap("page", "3"),
                    HttpConnectionUtil.HttpMethod.GET, this::reply, MethodType.LOGIN, context);
            TestServer.idleUntil(() -> replies.size() == 3);
            // Both uid=6 from the URL and page=3 from the map must arrive, so neither is lost when
            // the two are joined.
            assertEquals("6", server.last("article/getlist").params.get("uid"));
            assertEquals("3", server.last("article/getlist").params.get("page"));
        }
    }

    @Test
    public void unreadableRepliesBecomeErrorModels() throws Exception {
        try (TestServer server = new TestServer()) {
            server.on("article/getrowdata", "<html>oops</html>");
            server.on("user/getreply", "500");
            server.on("comment/setpraise", "{\"status\":\"false\",\"error\":\"已赞过\"}");
            server.on("comment/delpraise", "404");

            // Each call is awaited before the next, so replies 0 to 3 follow the call order.
            ApiHomeUtils.getRowData(context, "1", this::reply);
            TestServer.idleUntil(() -> replies.size() == 1);
            ApiHomeUtils.getreply(context, "1", this::reply);
            TestServer.idleUntil(() -> replies.size() == 2);
            ApiHomeUtils.setPraise(context, "1", "1", this::reply);
            TestServer.idleUntil(() -> replies.size() == 3);
            ApiHomeUtils.delPraise(context, "1", "1", this::reply);
            TestServer.idleUntil(() -> replies.size() == 4);

            // The test expects the HTML body and the bare body "404" to give status "777", while
            // the bare body "500" gives status "500".
            assertEquals("777", replies.get(0).getStatus());
            assertEquals("777", replies.get(3).getStatus());
            assertEquals("500", replies.get(1).getStatus());
            // A well-formed JSON reply with status false keeps its own status and error text.
            assertEquals("false", replies.get(2).getStatus());
            assertEquals("已赞过", replies.get(2).getError());
        }
    }

    @Test
    public void playedIdsAreKeptAndMarkVoices() {
        // Saving 7 twice must store it only once, as the stored string below shows.
        PlayedVoiceIdUtil.savePlayedId(context, "7");
        PlayedVoiceIdUtil.savePlayedId(context, "7");
        PlayedVoiceIdUtil.savePlayedId(context, "12");
        Voice seven = new Voice();
        seven.setId("7");
        Voice one = new Voice();
        one.setId("1");

        PlayedVoiceIdUtil.setPlayed(context, Arrays.asList(seven, one));

        assertTrue(seven.isPlayed());
        assertFalse(one.isPlayed());
        assertTrue(PlayedVoiceIdUtil.isPlayed(context, "12"));
        assertFalse(PlayedVoiceIdUtil.isPlayed(context, "1"));
        // Ids are kept under "played" in the "obrevan" preferences as a comma-terminated list in
        // save order.
        assertEquals("7,12,", context.getSharedPreferences("obrevan", Context.MODE_PRIVATE).getString("played", null));
    }
}
