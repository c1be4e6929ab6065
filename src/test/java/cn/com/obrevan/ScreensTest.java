/*
 * Drives the app's screens under Robolectric against a local TestServer, checking both what each
 * screen shows and the requests it sends. Before each test a fresh server is made, the AppManager
 * stack is emptied and the queue of started services is drained; after each test the stack is
 * emptied again and the server closed. Each test registers handlers with server.on, opens an
 * activity, waits with idleUntil for a visible change and then reads server.last and server.count
 * to see what was sent. The helpers find data rows around the lists' header and footer views and
 * build the JSON fixtures the handlers answer with.
 */
package cn.com.obrevan;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.obrevan.commons.AppManager;
import cn.com.obrevan.entity.Voice;
import cn.com.obrevan.ui.CommentActivity;
import cn.com.obrevan.ui.HomeActivity;
import cn.com.obrevan.ui.MainActivity;
import cn.com.obrevan.ui.MyCommentActivity;
import cn.com.obrevan.ui.ReportActivity;
import cn.com.obrevan.ui.SpeakerInfoActivity;
import cn.com.obrevan.utils.JsonUtils;
import cn.com.obrevan.utils.PlayedVoiceIdUtil;
import cn.com.obrevan.utils.StringUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static cn.com.obrevan.TestServer.comment;
import static cn.com.obrevan.TestServer.fail;
import static cn.com.obrevan.TestServer.idleUntil;
import static cn.com.obrevan.TestServer.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens' jobs end to end against a test server, then the branches they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The Robolectric application; its shadow holds the queues of started activities and services
     * that nextActivity and the playback checks read from.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced in setUp and closed in tearDown, so handlers and request counts never carry over
     * between tests.
     */
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // Screens left on the AppManager stack by an earlier test would change what back does; the
        // loop after this drains started services so a test's getNextStartedService sees only its
        // own.
        clearStack();
        while (shadowOf(app).getNextStartedService() != null) ;
    }

    @After
    public void tearDown() {
        clearStack();
        server.close();
    }

    private static void clearStack() {
        AppManager stack = AppManager.getAppManager();
        while (!stack.isEmpty()) stack.finishActivity();
        stack.finishActivity();
    }

    // ---- helpers ----

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup runs the activity through create, start and resume, so its first requests are
        // already sent when this returns.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private Intent voiceIntent(int id) {
        // Builds the same Voice object a list row passes under the "voice" extra, parsed from the
        // server's own JSON for that id.
        return new Intent().putExtra("voice", JsonUtils.fromJson(server.voice(id, "简介"), Voice.class));
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.listView);
    }

    private static int rows(ListView list) {
        // Counts data rows only: with one header and one footer, an adapter count of 22 gives 20
        // rows.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static View row(ListView list, int i) {
        // Index i counts data rows, offset past the headers; a null convertView makes the adapter
        // build a fresh view from its current data each call.
        return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
    }

    private static View header(ListView list) {
        // Position 0 is the screen's header view, so this is only meaningful on lists that add
        // one.
        return list.getAdapter().getView(0, null, list);
    }

    private static View footer(ListView list) {
        // The last adapter position is the footer; its content view starts loading the next page
        // and its hint text shows errors.
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void loadMore(ListView list) {
        footer(list).findViewById(R.id.xlistview_footer_content).performClick();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Both the voice screen and the comment thread use this id for their comment box.
     */
    private static void type(Activity a, String text) {
        ((EditText) a.findViewById(R.id.comment_content)).setText(text);
    }

    private Intent nextActivity() {
        // Takes the intent off the shadow's queue, so each started activity is seen once and null
        // means nothing new was started.
        return shadowOf(app).getNextStartedActivity();
    }

    private void waitForRequests(String path, int n) {
        // For steps whose end shows in no view, the server's request count marks that the reload
        // has been made.
        idleUntil(() -> server.count(path) >= n);
    }

    /** the voice screen's comment list has reloaded after a post: the box is closed again */
    private static void waitForReload(MainActivity main) {
        // Used when a reload leaves the number of rows unchanged, so rows() cannot mark its end.
        idleUntil(() -> main.findViewById(R.id.bottom_comment).getVisibility() == View.GONE);
    }

    private static String toast() {
        // The latest toast stays until another replaces it, so tests wait for a message that no
        // earlier step showed.
        return ShadowToast.getTextOfLatestToast();
    }

    private static boolean keyboardShown(Activity a) {
        return shadowOf((InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
    }

    /**
     * Builds a JSON array of top-level comments with pid "0": comments(1, 2) gives c1 and c2 by
     * 听友1 and 听友2 with contents 评论1 and 评论2.
     */
    private static String comments(int first, int count) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = first; i < first + count; i++) {
            sb.append(i == first ? "" : ",").append(comment("c" + i, "0", "听友" + i, "评论" + i, 2));
        }
        return sb.append("]").toString();
    }

    private static String reply(int i, String articleId) {
        // One reply to the user, on the voice with id articleId, carrying the original comment as
        // its parent so the row can show both texts and the source voice's title.
        return "{\"article_id\":\"" + articleId + "\",\"title\":\"声音" + articleId + "\",\"userName\":\"听友" + i + "\","
                + "\"by_userName\":\"我\",\"content\":\"回复" + i + "\",\"dateTmp\":\"2026-12-02\","
                + "\"parent\":" + comment("p" + i, "0", "我", "原评论" + i, 0) + "}";
    }

    private static String replies(int first, int count) {
        StringBuilder sb = new StringBuilder("[");
        // All replies point at voice 3, so opening a reply's voice must load 声音3.
        for (int i = first; i < first + count; i++) sb.append(i == first ? "" : ",").append(reply(i, "3"));
        return sb.append("]").toString();
    }

    /** comment c1 by 小王 with four replies r1..r4 (pid c1) */
    private static String commentWithReplies() {
        // Four replies but the voice screen shows only three of them and a link giving the full
        // count of four.
        String[] rs = new String[4];
        for (int i = 0; i < 4; i++) rs[i] = comment("r" + (i + 1), "c1", "回复者" + (i + 1), "同意" + (i + 1), 0);
        return comment("c1", "0", "小王", "说得好", 2, rs);
    }

    private void serveVoices() {
        // Answers any id with that voice, so moving to a neighbour or opening a voice from a reply
        // always finds one.
        server.on("article/getrowdata", r -> ok("data", server.voice(Integer.parseInt(r.params.get("id")), "讲述人生")));
    }

    // ---- the jobs ----

    @Test
    public void startListsVoicesAndOpensTheFeaturedVoiceFirst() throws Exception {
        // Mounting external storage lets the list look for downloaded files; v3.mp3 here is what
        // marks the third row as downloaded.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File downloaded = new File(Environment.getExternalStorageDirectory(), "obrevan/v3.mp3");
        downloaded.getParentFile().mkdirs();
        assertTrue(downloaded.createNewFile());
        // Voice 2 counts as played, so its title is grey while unplayed voice 1 stays black.
        PlayedVoiceIdUtil.savePlayedId(app, "2");
        server.on("article/getlist", ok("list", server.voices(1, 3)));
        server.on("article/getrowdata", ok("data", server.voice(7, "精选")));
        server.on("comment/getcommentlist", ok("list", comments(1, 2)));

        // The launcher intent makes the home screen open the featured voice on top of itself.
        HomeActivity home = open(HomeActivity.class, new Intent(Intent.ACTION_MAIN));
        ListView list = list(home);
        idleUntil(() -> rows(list) == 3);
        View first = row(list, 0);
        assertEquals("林老师", text(first, R.id.speaker_name));
        assertEquals(StringUtils.ToDBC("声音1"), text(first, R.id.listen_title));
        assertEquals("12", text(first, R.id.played));
        assertEquals("3", text(first, R.id.parised));
        assertEquals("4", text(first, R.id.commented));
        assertEquals(app.getResources().getColor(R.color.black), ((TextView) first.findViewById(R.id.listen_title)).getCurrentTextColor());
        assertEquals(app.getResources().getColor(R.color.grey_line), ((TextView) row(list, 1).findViewById(R.id.listen_title)).getCurrentTextColor());
        assertEquals(View.GONE, first.findViewById(R.id.download_flag).getVisibility());
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.download_flag).getVisibility());

        // the featured voice opens first: detail, playback handed to PlayService, comments
        Intent featured = nextActivity();
        assertEquals(MainActivity.class.getName(), featured.getComponent().getClassName());
        assertTrue(featured.getBooleanExtra("isSystemVoice", false));
        MainActivity main = open(MainActivity.class, featured);
        ListView comments = list(main);
        idleUntil(() -> rows(comments) == 2);
        // The featured voice is asked for without an id; the server picks voice 7, whose id then
        // drives the comment request.
        assertFalse(server.last("article/getrowdata").params.containsKey("id"));
        assertEquals("7", server.last("comment/getcommentlist").params.get("id"));
        assertEquals(StringUtils.ToDBC("声音7"), text(header(comments), R.id.title));
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals("cn.com.obrevan.service.PlayService", play.getComponent().getClassName());
        // Playback is handed to PlayService with the file URL built from the server's host.
        assertEquals(server.host() + "files/v7.mp3", play.getStringExtra("path"));

        // back shows the list (HomeActivity lies under it: nothing new is opened)
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertNull(nextActivity());

        // The home list's position 1 opens voice 2, while the speaker list, which has a profile
        // header, needs position 2 for the same voice.
        list.performItemClick(null, 1, 1);
        Intent opened = nextActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("2", ((Voice) opened.getSerializableExtra("voice")).getId());

        click(home, R.id.rightActionButton);
        assertEquals(MyCommentActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void voiceScreenShowsItsDetailAndCommentsAndMovesToNeighbours() {
        // Voice 1 is played, so its title starts grey and the black after moving on shows voice 2
        // is not.
        PlayedVoiceIdUtil.savePlayedId(app, "1");
        serveVoices();
        server.on("comment/getcommentlist", ok("list", "[" + commentWithReplies() + "]"));

        MainActivity main = open(MainActivity.class, voiceIntent(1));
        ListView list = list(main);
        idleUntil(() -> rows(list) == 1);
        View header = header(list);
        assertEquals(StringUtils.ToDBC("声音1"), text(header, R.id.title));
        assertEquals("00:30", text(header, R.id.time));
        assertEquals("林老师", text(header, R.id.speaker_name));
        assertEquals("12人收听/3赞", text(header, R.id.listen_count));
        assertEquals(StringUtils.ToDBC("讲述人生"), text(header, R.id.desc_tv));
        assertEquals("全部4条评论", text(header, R.id.comment_count));
        TextView title = (TextView) header.findViewById(R.id.title);
        assertEquals(app.getResources().getColor(R.color.grey_line), title.getCurrentTextColor());
        View c1 = row(list, 0);
        assertEquals("小王", text(c1, R.id.comment_name));
        // The child list holds three of c1's four replies; all_comment gives the full count.
        assertEquals(3, ((ListView) c1.findViewById(R.id.comment_child_listview)).getAdapter().getCount());
        assertEquals("查看全部4条评论", text(c1, R.id.all_comment));

        // voice 1 has no previous one ("0"); next loads voice 2
        click(header, R.id.btn_fast_backword);
        assertEquals("亲，没有音频了", toast());
        // The next button loads voice 2 and restarts its comments at page 1.
        click(header, R.id.btn_speed);
        idleUntil(() -> text(header, R.id.title).equals(StringUtils.ToDBC("声音2")));
        assertEquals(app.getResources().getColor(R.color.black), title.getCurrentTextColor()); // not played
        assertEquals("2", server.last("comment/getcommentlist").params.get("id"));
        assertEquals("1", server.last("comment/getcommentlist").params.get("page"));

        click(header, R.id.speaker_info);
        Intent speaker = nextActivity();
        assertEquals(SpeakerInfoActivity.class.getName(), speaker.getComponent().getClassName());
        assertEquals("101", speaker.getStringExtra("uid"));
    }

    @Test
    public void commentsArePostedOnTheVoiceOrUnderACommentAndTheListReloads() {
        serveVoices();
        server.on("comment/setcomment/", ok("data", "{}"));
        // Once a post has been counted, the list gains c9, so the reload after posting shows as a
        // second row.
        server.on("comment/getcommentlist", r -> ok("list", server.count("comment/setcomment/") == 0
                ? "[" + commentWithReplies() + "]"
                : "[" + commentWithReplies() + "," + comment("c9", "0", "我", "很受用", 0) + "]"));
        MainActivity main = open(MainActivity.class, voiceIntent(1));
        ListView list = list(main);
        idleUntil(() -> rows(list) == 1);

        click(main, R.id.comment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_comment).getVisibility());
        assertTrue(keyboardShown(main));
        // A comment of only spaces is refused with a toast and never sent, which the count of one
        // post below confirms.
        type(main, "   ");
        click(main, R.id.send_comment);
        assertEquals("输入你的评论吧", toast());
        type(main, "很受用");
        click(main, R.id.send_comment);
        idleUntil(() -> rows(list) == 2);
        TestServer.Request post = server.last("comment/setcomment/");
        assertEquals("POST", post.method);
        assertEquals("1", post.params.get("id"));
        assertEquals("0", post.params.get("pid"));
        assertEquals("很受用", post.params.get("content"));
        assertEquals(1, server.count("comment/setcomment/"));
        assertEquals("很受用", text(row(list, 1), R.id.desc_tv));
        assertEquals("全部5条评论", text(header(list), R.id.comment_count));
        assertEquals(View.GONE, main.findViewById(R.id.bottom_comment).getVisibility());
        assertFalse(keyboardShown(main));

        // reply from the comment row
        click(row(list, 0), R.id.comment_message);
        assertEquals("@小王", ((EditText) main.findViewById(R.id.comment_content)).getHint().toString());
        type(main, "赞同");
        click(main, R.id.send_comment);
        waitForReload(main);
        assertEquals("全部6条评论", text(header(list), R.id.comment_count));
        assertEquals("c1", server.last("comment/setcomment/").params.get("pid"));
        // The uid is that of the replied-to comment's author, uc1 for c1.
        assertEquals("uc1", server.last("comment/setcomment/").params.get("uid"));

        // reply from one of its replies: still under that comment
        ((ListView) row(list, 0).findViewById(R.id.comment_child_listview)).performItemClick(null, 1, 1);
        type(main, "我也是");
        click(main, R.id.send_comment);
        waitForReload(main);
        assertEquals("c1", server.last("comment/setcomment/").params.get("pid"));
        assertEquals("ur2", server.last("comment/setcomment/").params.get("uid"));
    }

    @Test
    public void voicesAndCommentsArePraisedAndUnpraisedAsTheServerSays() {
        serveVoices();
        server.on("comment/getcommentlist", ok("list", "[" + commentWithReplies() + "]"));
        // The server counts a request before answering it, so the first praise fails with 服务器忙 and
        // the second succeeds.
        server.on("comment/setpraise", r -> server.count("comment/setpraise") == 1 ? fail("服务器忙") : ok("data", "\"1\""));
        server.on("comment/delpraise", ok("data", "\"0\""));
        MainActivity main = open(MainActivity.class, voiceIntent(1));
        ListView list = list(main);
        idleUntil(() -> rows(list) == 1);
        TextView praise = (TextView) main.findViewById(R.id.praise);

        // After the failed praise the label stays 赞, so a failure leaves the state as it was.
        praise.performClick();
        idleUntil(() -> "服务器忙".equals(toast()));
        assertEquals("赞", praise.getText().toString());
        praise.performClick();
        idleUntil(() -> praise.isSelected());
        assertEquals("已赞", praise.getText().toString());
        assertEquals("1", server.last("comment/setpraise").params.get("id"));
        // Type 1 marks a praise of a voice; a praise of a comment is sent with type 2.
        assertEquals("1", server.last("comment/setpraise").params.get("type"));
        praise.performClick();
        idleUntil(() -> !praise.isSelected());
        assertEquals("赞", praise.getText().toString());
        assertEquals("1", server.last("comment/delpraise").params.get("type"));

        View c1 = row(list, 0);
        View icon = c1.findViewById(R.id.comment_praise);
        icon.performClick();
        idleUntil(icon::isSelected);
        assertEquals("3", text(c1, R.id.comment_praise_count));
        // row() builds a new view from the adapter's data, so the raised count must be stored
        // there and not only in the clicked view.
        assertEquals("3", text(row(list, 0), R.id.comment_praise_count)); // a rebind keeps the count
        assertEquals("c1", server.last("comment/setpraise").params.get("id"));
        assertEquals("2", server.last("comment/setpraise").params.get("type"));
        icon.performClick();
        idleUntil(() -> !icon.isSelected());
        assertEquals("2", text(c1, R.id.comment_praise_count));
        assertEquals("c1", server.last("comment/delpraise").params.get("id"));
    }

    @Test
    public void theEssenceButtonFlipsTheOrderAndReloads() {
        serveVoices();
        // Order 1 returns two comments and order 3 one, so the row count shows which order was
        // loaded.
        server.on("comment/getcommentlist", r -> ok("list", "1".equals(r.params.get("order")) ? comments(1, 2) : comments(5, 1)));
        MainActivity main = open(MainActivity.class, voiceIntent(1));
        ListView list = list(main);
        idleUntil(() -> rows(list) == 2);
        TextView essence = (TextView) header(list).findViewById(R.id.btn_essence);
        assertEquals("赞多", essence.getText().toString());

        essence.performClick();
        // The label changes on the click itself, before the reload ends.
        assertEquals("最新", essence.getText().toString());
        idleUntil(() -> rows(list) == 1);
        assertEquals("听友5", text(row(list, 0), R.id.comment_name));
        assertEquals("3", server.last("comment/getcommentlist").params.get("order"));
        assertEquals("1", server.last("comment/getcommentlist").params.get("page"));

        essence.performClick();
        assertEquals("赞多", essence.getText().toString());
        idleUntil(() -> rows(list) == 2);
        assertEquals("1", server.last("comment/getcommentlist").params.get("order"));
    }

    @Test
    public void theThreadShowsACommentWithItsRepliesAndTakesRepliesPraisesAndReports() {
        serveVoices();
        server.on("comment/getcommentlist", ok("list", "[" + commentWithReplies() + "]"));
        MainActivity main = open(MainActivity.class, voiceIntent(1));
        idleUntil(() -> rows(list(main)) == 1);
        click(row(list(main), 0), R.id.view_listView);
        assertEquals("c1", nextActivity().getStringExtra("id"));
        click(row(list(main), 0), R.id.all_comment);
        Intent thread = nextActivity();
        assertEquals(CommentActivity.class.getName(), thread.getComponent().getClassName());

        // Header content turns to 说得好! once a reply has been posted and its praise count follows
        // the number of praise requests; page 1 holds 20 replies, later pages one.
        server.on("comment/getrowcomment", r -> ok("list", "{\"data\":"
                + comment("c1", "0", "小王", server.count("comment/setcomment/") == 0 ? "说得好" : "说得好!", server.count("comment/setpraise"))
                + ",\"list\":" + ("1".equals(r.params.get("page")) ? comments(100, 20) : comments(200, 1)) + "}"));
        server.on("comment/setcomment/", ok("data", "{}"));
        server.on("comment/setpraise", ok("data", "\"1\""));
        CommentActivity detail = open(CommentActivity.class, thread);
        ListView list = list(detail);
        // A full page of 20 is what lets the footer ask for page 2.
        idleUntil(() -> rows(list) == 20);
        assertEquals("c1", server.last("comment/getrowcomment").params.get("id"));
        View header = header(list);
        assertEquals("小王", text(header, R.id.comment_name));
        assertEquals("说得好", text(header, R.id.content));
        assertTrue(text(row(list, 0), R.id.comment).startsWith("听友100:评论100"));

        loadMore(list);
        idleUntil(() -> rows(list) == 21);
        assertEquals("2", server.last("comment/getrowcomment").params.get("page"));

        // 赞多/最新 reloads the first page in the other order
        assertEquals("1", server.last("comment/getrowcomment").params.get("order"));
        // Flipping the order drops the loaded second page: back to 20 rows from page 1.
        click(header, R.id.btn_essence);
        assertEquals("最新", text(header, R.id.btn_essence));
        idleUntil(() -> rows(list) == 20);
        assertEquals("3", server.last("comment/getrowcomment").params.get("order"));
        assertEquals("1", server.last("comment/getrowcomment").params.get("page"));

        // praise the comment (no praises yet), then reply: the reload keeps the praise
        TextView count = (TextView) header.findViewById(R.id.comment_praise_count);
        // A count of zero praises is hidden.
        assertEquals(View.INVISIBLE, count.getVisibility());
        View praise = header.findViewById(R.id.comment_praise);
        praise.performClick();
        idleUntil(praise::isSelected);
        assertEquals("1", count.getText().toString());
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("c1", server.last("comment/setpraise").params.get("id"));
        assertEquals("2", server.last("comment/setpraise").params.get("type"));

        click(header, R.id.comment_message);
        type(detail, "回复小王");
        click(detail, R.id.send_comment);
        // Waits for the header text as well, since the reload keeps 20 rows and only the header
        // shows it came.
        idleUntil(() -> rows(list) == 20 && "说得好!".equals(text(header, R.id.content))); // the reload after the reply
        TestServer.Request post = server.last("comment/setcomment/");
        assertEquals("1", post.params.get("id"));
        assertEquals("c1", post.params.get("pid"));
        assertEquals("uc1", post.params.get("uid"));
        assertEquals("回复小王", post.params.get("content"));
        // The reloaded header keeps the praise: the server now reports one praise and the icon
        // stays selected.
        assertTrue(praise.isSelected());
        assertEquals("1", count.getText().toString());

        click(header, R.id.comment_down);
        // The down arrow opens a popup whose report item starts the report screen for this
        // comment.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.report_view).performClick();
        Intent report = nextActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("c1", report.getStringExtra("id"));
    }

    @Test
    public void theThreadsHeaderIsNoRowAndShowsAPraiseCountThatRoseOnReload() {
        // An array so the handler lambda reads the value the test changes later.
        int[] praises = {0};
        server.on("comment/getrowcomment", r -> ok("list", "{\"data\":"
                + comment("c1", "0", "小王", "说得好", praises[0]) + ",\"list\":[]}"));
        CommentActivity thread = open(CommentActivity.class, voiceIntent(1).putExtra("id", "c1"));
        ListView list = list(thread);
        TextView count = (TextView) header(list).findViewById(R.id.comment_praise_count);
        idleUntil(() -> "0".contentEquals(count.getText()));
        // The adapter reports the header as not enabled, so tapping it is not handled as a reply
        // row.
        assertFalse(list.getAdapter().isEnabled(0)); // a tap on the header is no row's tap
        assertEquals(View.INVISIBLE, count.getVisibility());

        praises[0] = 2;
        // A pull-to-refresh reload picks up the praise count that rose on the server.
        thread.onRefresh();
        idleUntil(() -> "2".contentEquals(count.getText()));
        assertEquals(View.VISIBLE, count.getVisibility());
    }

    @Test
    public void aReportNeedsACategoryAndIsSentWithIt() {
        // The categories come as a JSON object keyed by id; the rows keep the order 广告, 辱骂.
        server.on("other/getreport", ok("data", "{\"1\":\"广告\",\"2\":\"辱骂\"}"));
        server.on("other/setreport/", ok("data", "null"));
        ReportActivity report = open(ReportActivity.class, new Intent().putExtra("id", "c9"));
        ListView list = list(report);
        idleUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("广告", text(row(list, 0), R.id.title));
        assertEquals("辱骂", text(row(list, 1), R.id.title));

        click(report, R.id.confirm);
        assertEquals("请选择举报内容", toast());
        // Without a chosen category only the toast appears and nothing is sent.
        assertEquals(0, server.count("other/setreport/"));

        // Position 1 chooses 辱骂, whose key 2 is sent as report_id.
        list.performItemClick(null, 1, 1);
        click(report, R.id.confirm);
        idleUntil(report::isFinishing);
        assertEquals("举报成功", toast());
        TestServer.Request sent = server.last("other/setreport/");
        assertEquals("2", sent.params.get("report_id"));
        assertEquals("c9", sent.params.get("id"));
        assertEquals("2", sent.params.get("type"));
    }

    @Test
    public void myCommentsListRepliesToMeAndOpenTheirVoice() {
        // Page 1 holds 20 replies, so load more asks for page 2, which holds one.
        server.on("user/getreply", r -> ok("data", "1".equals(r.params.get("page")) ? replies(1, 20) : replies(21, 1)));
        serveVoices();
        server.on("comment/getcommentlist", ok("list", "[]"));
        // The screen needs no extras: it lists the replies to the current user.
        MyCommentActivity mine = open(MyCommentActivity.class, null);
        ListView list = list(mine);
        idleUntil(() -> rows(list) == 20);
        View first = row(list, 0);
        assertEquals("回复1", text(first, R.id.content));
        assertEquals("原评论1", text(first, R.id.parent_content));
        assertEquals("来自: 声音3", text(first, R.id.from_voice));

        loadMore(list);
        idleUntil(() -> rows(list) == 21);
        assertEquals("2", server.last("user/getreply").params.get("page"));

        click(first, R.id.from_voice);
        // The reply's voice opens with its id, so the voice screen asks for voice 3 by id.
        MainActivity main = open(MainActivity.class, nextActivity());
        idleUntil(() -> text(header(list(main)), R.id.title).equals(StringUtils.ToDBC("声音3")));
        assertEquals("3", server.last("article/getrowdata").params.get("id"));
    }

    @Test
    public void theSpeakerPageShowsTheProfileAndTheSpeakersVoices() {
        // An empty pic is part of the fixture; the profile fields fill the header's labels.
        server.on("user/getteacherdata/", ok("data", "{\"id\":\"101\",\"pic\":\"\",\"nick_name\":\"林老师\","
                + "\"play_count\":\"120\",\"praise_count\":\"30\",\"description\":\"心理学者\"}"));
        server.on("article/getlist", r -> ok("list", "1".equals(r.params.get("page")) ? server.voices(1, 20) : server.voices(21, 1)));
        SpeakerInfoActivity speaker = open(SpeakerInfoActivity.class, new Intent().putExtra("uid", "101"));
        ListView list = list(speaker);
        // Waits for the profile as well as the rows, since the two requests end in either order.
        idleUntil(() -> rows(list) == 20 && text(header(list), R.id.speaker_name).length() > 0);
        View header = header(list);
        assertEquals("林老师", text(header, R.id.speaker_name));
        assertEquals("120人收听/", text(header, R.id.listen_count));
        assertEquals("30赞", text(header, R.id.parise_count));
        assertEquals(StringUtils.ToDBC("心理学者"), text(header, R.id.desc_tv));
        assertEquals("全部课程(25)", text(header, R.id.all_course));
        assertEquals("101", server.last("article/getlist").params.get("uid"));
        assertEquals(StringUtils.ToDBC("声音1"), text(row(list, 0), R.id.listen_title));

        loadMore(list);
        idleUntil(() -> rows(list) == 21);
        assertEquals("2", server.last("article/getlist").params.get("page"));

        // Position 2 with the profile header at position 0 opens voice 2.
        list.performItemClick(null, 2, 2);
        Intent opened = nextActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("2", ((Voice) opened.getSerializableExtra("voice")).getId());
    }

    // ---- the branches the jobs rest on ----

    @Test
    public void aFailedFeaturedVoiceClosesItsDialogAndPullingDownAsksAgain() {
        // The featured voice fails, so the loading dialog must be closed by the error path and the
        // message shown.
        server.on("article/getrowdata", fail("没有精选"));
        server.on("comment/getcommentlist", ok("list", "[]"));
        // isSystemVoice without a voice extra makes the screen ask for the featured voice.
        MainActivity main = open(MainActivity.class, new Intent().putExtra("isSystemVoice", true));
        Dialog loading = ShadowDialog.getLatestDialog();
        idleUntil(() -> "没有精选".equals(toast()));
        assertFalse(loading.isShowing());

        server.on("article/getrowdata", ok("data", server.voice(7, "精选")));
        // A refresh asks for the featured voice again and this time shows voice 7.
        main.onRefresh();
        idleUntil(() -> text(header(list(main)), R.id.title).equals(StringUtils.ToDBC("声音7")));
    }

    @Test
    public void aReplyOnAnEarlierPageKeepsTheLoadedPagesForLoadMore() {
        serveVoices();
        server.on("comment/setcomment/", ok("data", "{}"));
        // Page p holds comments c(20p-19) to c(20p): page 1 c1 to c20, page 2 c21 to c40, page 3
        // c41 to c60.
        server.on("comment/getcommentlist", r -> ok("list", comments(Integer.parseInt(r.params.get("page")) * 20 - 19, 20)));
        MainActivity main = open(MainActivity.class, voiceIntent(1));
        ListView list = list(main);
        for (int pages = 1; pages <= 3; pages++) {
            int n = pages * 20;
            idleUntil(() -> rows(list) == n);
            if (pages < 3) loadMore(list);
        }

        // Row 25 is c26, so the reply reloads only page 2.
        click(row(list, 25), R.id.comment_message); // on page 2
        type(main, "对");
        click(main, R.id.send_comment);
        waitForReload(main);
        assertEquals("2", server.last("comment/getcommentlist").params.get("page"));
        // Page 4 after the reload shows pages 1 to 3 were kept: 60 rows plus 20 gives 80.
        loadMore(list);
        idleUntil(() -> rows(list) == 80);
        assertEquals("4", server.last("comment/getcommentlist").params.get("page"));
    }

    @Test
    public void aSpeakerWithNoVoicesLeftKeepsItsProfileShown() {
        // The first profile request succeeds; the refresh's profile request fails while the voice
        // list comes back empty.
        server.on("user/getteacherdata/", r -> server.count("user/getteacherdata/") == 1
                ? ok("data", "{\"id\":\"101\",\"nick_name\":\"林老师\"}") : fail("网络不给力"));
        server.on("article/getlist", r -> ok("list", server.count("article/getlist") == 1 ? server.voices(1, 2) : "[]"));
        SpeakerInfoActivity speaker = open(SpeakerInfoActivity.class, new Intent().putExtra("uid", "101"));
        ListView list = list(speaker);
        idleUntil(() -> rows(list) == 2 && text(header(list), R.id.speaker_name).length() > 0);

        speaker.onRefresh();
        idleUntil(() -> rows(list) == 0 && "网络不给力".equals(toast()));
        // An empty list after a failed profile reload still leaves the list, and so the profile
        // header, shown.
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void aFailedFirstPageEmptiesTheListAndShowsTheError() {
        // Every screen's first page fails; serveVoices still lets the voice and thread screens
        // load their other data.
        server.on("article/getlist", fail("首页出错"));
        server.on("comment/getcommentlist", fail("评论出错"));
        server.on("comment/getrowcomment", fail("回复出错"));
        server.on("user/getreply", fail("我的出错"));
        serveVoices();

        ListView home = list(open(HomeActivity.class, null));
        idleUntil(() -> "首页出错".equals(toast()));
        // A failed first page leaves no rows and puts the server's message in the footer hint.
        assertEquals("首页出错", text(footer(home), R.id.xlistview_footer_hint_textview));
        assertEquals(0, rows(home));

        ListView voice = list(open(MainActivity.class, voiceIntent(1)));
        idleUntil(() -> "评论出错".equals(text(footer(voice), R.id.xlistview_footer_hint_textview)));
        assertEquals(0, rows(voice));

        ListView thread = list(open(CommentActivity.class, voiceIntent(1).putExtra("id", "c1")));
        idleUntil(() -> "回复出错".equals(text(footer(thread), R.id.xlistview_footer_hint_textview)));
        assertEquals(0, rows(thread));

        ListView mine = list(open(MyCommentActivity.class, null));
        idleUntil(() -> "我的出错".equals(text(footer(mine), R.id.xlistview_footer_hint_textview)));
        assertEquals(0, rows(mine));
    }

    @Test
    public void aFailedLaterPageKeepsTheRowsAndSaysWhy() {
        // Page 1 succeeds and any later page fails.
        server.on("article/getlist", r -> "1".equals(r.params.get("page")) ? ok("list", server.voices(1, 20)) : fail("第二页出错"));
        server.on("comment/getcommentlist", r -> "1".equals(r.params.get("page")) ? ok("list", comments(1, 20)) : fail("评论第二页出错"));
        serveVoices();

        ListView home = list(open(HomeActivity.class, null));
        idleUntil(() -> rows(home) == 20);
        loadMore(home);
        idleUntil(() -> "第二页出错".equals(toast()));
        assertEquals(20, rows(home));

        ListView voice = list(open(MainActivity.class, voiceIntent(1)));
        idleUntil(() -> rows(voice) == 20);
        loadMore(voice);
        idleUntil(() -> "评论第二页出错".equals(toast()));
        assertEquals(20, rows(voice));
        // The first page's rows stay after the failed second page, not just their number.
        assertEquals(StringUtils.ToDBC("评论1"), text(row(voice, 0), R.id.desc_tv));
    }

    @Test
    public void theReplyTargetIsResetOnceTheReplyIsPosted() {
        serveVoices();
        server.on("comment/setcomment/", ok("data", "{}"));
        // page 2 of the comments: c21 and, after a reply to it, its reply counted
        server.on("comment/getcommentlist", r -> ok("list", "1".equals(r.params.get("page")) ? comments(1, 20)
                : "[" + comment("c21", "0", "听友21", "评论21", 2,
                server.count("comment/setcomment/") == 0 ? new String[0] : new String[]{comment("r9", "c21", "我", "对", 0)}) + "]"));
        MainActivity main = open(MainActivity.class, voiceIntent(1));
        ListView list = list(main);
        idleUntil(() -> rows(list) == 20);
        loadMore(list);
        idleUntil(() -> rows(list) == 21);

        // a reply to the first comment of page 2 reloads that page and swaps just that row
        click(row(list, 20), R.id.comment_message);
        type(main, "对");
        click(main, R.id.send_comment);
        waitForReload(main);
        assertEquals("c21", server.last("comment/setcomment/").params.get("pid"));
        assertEquals("2", server.last("comment/getcommentlist").params.get("page"));
        assertEquals(21, rows(list));
        // The reloaded page 2 replaced c21's row with one holding its new reply r9.
        assertEquals(1, ((ListView) row(list, 20).findViewById(R.id.comment_child_listview)).getAdapter().getCount());

        // the target is reset: the next comment goes on the voice
        type(main, "总评");
        click(main, R.id.send_comment);
        // Four list requests: page 1, page 2, the reload after the reply, and the reload after
        // this post.
        waitForRequests("comment/getcommentlist", 4);
        assertEquals("0", server.last("comment/setcomment/").params.get("pid"));

        // in the thread, after a reply to a reply the target is the thread's comment again
        server.on("comment/getrowcomment", ok("list", "{\"data\":" + comment("c1", "0", "小王", "说得好", 0)
                + ",\"list\":[" + comment("r1", "c1", "老李", "同意", 0) + "]}"));
        CommentActivity thread = open(CommentActivity.class, voiceIntent(1).putExtra("id", "c1"));
        ListView replies = list(thread);
        idleUntil(() -> rows(replies) == 1);
        // Position 1, past the thread's header, is r1, so the reply goes to r1's author ur1.
        replies.performItemClick(null, 1, 1);
        type(thread, "回老李");
        click(thread, R.id.send_comment);
        // Two thread requests: the first load and the reload after the reply.
        waitForRequests("comment/getrowcomment", 2);
        assertEquals("ur1", server.last("comment/setcomment/").params.get("uid"));
        type(thread, "回小王");
        click(thread, R.id.send_comment);
        waitForRequests("comment/getrowcomment", 3);
        assertEquals("c1", server.last("comment/setcomment/").params.get("pid"));
        assertEquals("uc1", server.last("comment/setcomment/").params.get("uid"));
    }

    // ---- the frame ----

    @Test
    public void screensJoinAndLeaveTheStackAndBackFromALoneVoiceOpensHome() {
        serveVoices();
        server.on("comment/getcommentlist", ok("list", "[]"));
        AppManager stack = AppManager.getAppManager();

        // A voice screen opened with nothing beneath it, and the stack still reports empty.
        ActivityController<MainActivity> lone = Robolectric.buildActivity(MainActivity.class, voiceIntent(1)).setup();
        assertTrue(stack.isEmpty());
        // Back from this lone voice screen opens the home screen and finishes itself.
        lone.get().onBackPressed();
        Intent back = nextActivity();
        assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(lone.get().isFinishing());
        // Runs the rest of the lifecycle so the finished voice screen is destroyed before the next
        // screen is built.
        lone.pause().stop().destroy();

        // the home screen that back opens shows the list: the featured voice opens only from the launcher
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, back).setup();
        assertNull(nextActivity());
        ActivityController<MainActivity> above = Robolectric.buildActivity(MainActivity.class, voiceIntent(1)).setup();
        assertFalse(stack.isEmpty());
        // Destroying the voice screen above home empties the stack again.
        above.pause().stop().destroy();
        assertTrue(stack.isEmpty());
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class, voiceIntent(1)).setup();
        again.get().onBackPressed();
        assertNull(nextActivity());
        assertTrue(again.get().isFinishing());
        assertTrue(stack.isEmpty());
        // Home under the voice screens is never finished by their back presses.
        assertFalse(home.get().isFinishing());
    }
}
