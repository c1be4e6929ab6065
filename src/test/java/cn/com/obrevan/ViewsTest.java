/*
 * Tests the app's custom list footer, pull-to-refresh, back-to-top, cut text, action bar, loading
 * dialogs, keyboard handling and swipe-to-delete inside the screens that use them. Each test
 * starts a TestServer with routes for that screen. Real draw traversals are on for each test and
 * off after it. Helpers open activities, advance the main looper by fixed amounts and hold a
 * route's reply on a latch so the test can act while a request is pending. They also read the list
 * footer, find views by text and build a drag from touch events. main opens voice 7 with the given
 * comments and waits until the detail has arrived.
 */
package cn.com.obrevan;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.obrevan.entity.Voice;
import cn.com.obrevan.ui.AllContentActivity;
import cn.com.obrevan.ui.CommentActivity;
import cn.com.obrevan.ui.HomeActivity;
import cn.com.obrevan.ui.MainActivity;
import cn.com.obrevan.ui.MyCommentActivity;
import cn.com.obrevan.ui.SpeakerInfoActivity;
import cn.com.obrevan.views.LoadingDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's own views (views/, views/swipe/) at work in the screens that use them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    /**
     * new char[120] gives 120 NUL characters, and each becomes the phrase. The text is long enough
     * to be cut both as a description and in a comment row.
     */
    private static final String LONG = new String(new char[120]).replace("\0", "很长的一段文字");
    private final Application app = RuntimeEnvironment.getApplication();

    /** Real drawing: the pull-down spinner tells its screen when its (drawn) animation ends. */
    @Before
    public void draw() {
        ShadowView.setUseRealDrawTraversals(true);
    }

    @After
    public void stopDrawing() {
        // The setting is static, so it is reset here or it would carry into later tests.
        ShadowView.setUseRealDrawTraversals(false);
    }

    @Test
    public void reachingTheEndLoadsTheNextPageOnceAndAShortPageEndsLoading() throws Exception {
        try (TestServer s = new TestServer()) {
            CountDownLatch page2 = new CountDownLatch(1);
            // Page 1 answers at once with 20 voices. Any other page waits on the latch, so the
            // test can reach the end again while page 2 is still pending.
            s.on("article/getlist", r -> "1".equals(r.params.get("page")) ? TestServer.ok("list", s.voices(1, 20))
                    : await(page2, TestServer.ok("list", s.voices(21, 5))));
            ListView list = open(HomeActivity.class, new Intent()).findViewById(R.id.listView);
            // 21 rows: the 20 voices plus one extra row the list holds.
            TestServer.idleUntil(() -> list.getCount() == 21);

            toEnd(list);
            // Reaching the end again while page 2 is pending must not send another request, which
            // the final count of 2 checks.
            toEnd(list); // while page 2 loads
            page2.countDown();
            TestServer.idleUntil(() -> list.getCount() == 26);
            // Page 2 held only 5 voices, so reaching the end now must not request page 3. The
            // sleep gives a stray request time to reach the server thread before counting.
            toEnd(list);
            Thread.sleep(200);
            idle(100);

            assertEquals(2, s.count("article/getlist"));
            assertEquals("2", s.last("article/getlist").params.get("page"));
            assertEquals("加载完毕", footer(list));
        }
    }

    @Test
    public void aFailedPageShowsItsErrorInTheFooterAndPullingDownReloadsPageOne() throws Exception {
        try (TestServer s = new TestServer()) {
            // count includes the current request, so the first call fails and every later call
            // returns three replies.
            s.on("user/getreply", r -> s.count("user/getreply") == 1 ? TestServer.fail("网络不给力") : TestServer.ok("data", replies(3)));
            Activity a = open(MyCommentActivity.class, new Intent());
            ListView list = a.findViewById(R.id.listView);
            TestServer.idleUntil(() -> "网络不给力".equals(footer(list)));
            assertEquals(1, list.getCount());

            View swipe = a.findViewById(R.id.swipe_container);
            // Presses near the top centre and drags 400 pixels down, which the swipe container
            // takes as a pull to refresh.
            drag(swipe, swipe.getWidth() / 2f, 20, 0, 400);
            // 4 rows: the three replies plus the extra row, after a reload of page 1.
            TestServer.idleUntil(() -> list.getCount() == 4);
            assertEquals("1", s.last("user/getreply").params.get("page"));
            assertEquals("加载完毕", footer(list));
        }
    }

    @Test
    public void backToTopShowsWhenScrolledDownAndBringsTheListBack() throws Exception {
        try (TestServer s = new TestServer()) {
            s.on("article/getlist", TestServer.ok("list", s.voices(1, 20)));
            Activity a = open(HomeActivity.class, new Intent());
            ListView list = a.findViewById(R.id.listView);
            View top = a.findViewById(R.id.top);
            TestServer.idleUntil(() -> list.getCount() == 21);

            // Row 10 is far enough down for the back-to-top button to appear after the scroll
            // settles.
            list.setSelection(10);
            idle(1000);
            assertEquals(View.VISIBLE, top.getVisibility());
            top.performClick();
            idle(1000);
            assertEquals(0, list.getFirstVisiblePosition());
            assertEquals(View.GONE, top.getVisibility());
        }
    }

    @Test
    public void aLongDescriptionIsCutAndItsLinkOpensTheWholeText() throws Exception {
        try (TestServer s = new TestServer()) {
            Activity a = main(s, LONG);
            View link = a.findViewById(R.id.desc_op_tv);
            TestServer.idleUntil(() -> link.getVisibility() == View.VISIBLE);
            // The cut description is limited to 5 lines.
            assertEquals(5, ((TextView) a.findViewById(R.id.desc_tv)).getMaxLines());

            link.performClick();
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(AllContentActivity.class.getName(), intent.getComponent().getClassName());
            Activity all = open(AllContentActivity.class, intent);
            assertEquals(LONG, ((TextView) all.findViewById(R.id.all_content)).getText().toString());
            all.findViewById(R.id.cancel).performClick();
            assertTrue(all.isFinishing());
        }
    }

    @Test
    public void aLongCommentShowsItsRowLinkThatOpensItsThread() throws Exception {
        try (TestServer s = new TestServer()) {
            ListView list = main(s, "简介", TestServer.comment("31", "0", "小红", LONG, 0),
                    TestServer.comment("32", "0", "小蓝", "短评论", 0)).findViewById(R.id.listView);
            // Scrolls so that the comment rows are laid out and can be found by text.
            list.setSelection(1);
            idle(100);

            // The short comment's row keeps its link hidden. Only the long one shows it.
            assertEquals(View.GONE, link(list, "小蓝").getVisibility());
            View link = link(list, "小红");
            assertEquals(View.VISIBLE, link.getVisibility());
            link.performClick();
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(CommentActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals("31", intent.getStringExtra("id"));
        }
    }

    @Test
    public void theActionBarShowsTitleIconsAndColoursAndRunsItsClicks() throws Exception {
        try (TestServer s = new TestServer()) {
            // An empty Voice is enough here because only the action bar is checked.
            Activity a = open(CommentActivity.class, new Intent().putExtra("id", "31").putExtra("voice", new Voice()));
            View bar = a.findViewById(R.id.actionBar);
            TextView back = bar.findViewById(R.id.leftActionButton);
            ImageView share = bar.findViewById(R.id.rightActionButton);
            assertEquals("评论详情", back.getText().toString());
            assertNotNull(back.getCompoundDrawables()[0]);
            assertEquals(0xFFFFFFFF, back.getCurrentTextColor());
            assertEquals(0xFF3A4048, ((ColorDrawable) bar.getBackground()).getColor());
            assertEquals(R.drawable.home_more_white, shadowOf(share.getDrawable()).getCreatedFromResId());
            share.performClick();
            assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
            back.performClick();
            assertTrue(a.isFinishing());

            // a back button given no icon shows the back art of its bar; the home title has none
            assertEquals(R.drawable.home_btn_back, backIcon(open(MainActivity.class, new Intent())));
            // This screen's bar uses the white back art, while the voice screen above uses the
            // plain one.
            assertEquals(R.drawable.home_btn_back_white, backIcon(open(SpeakerInfoActivity.class, new Intent().putExtra("uid", "1"))));
            assertNull(((TextView) open(HomeActivity.class, new Intent()).findViewById(R.id.leftActionButton)).getCompoundDrawables()[0]);
        }
    }

    private static int backIcon(Activity a) {
        return shadowOf(((TextView) a.findViewById(R.id.leftActionButton)).getCompoundDrawables()[0]).getCreatedFromResId();
    }

    @Test
    public void loadingDialogsShowWhileCommentsLoadOrOneIsSentAndThenGo() throws Exception {
        try (TestServer s = new TestServer()) {
            CountDownLatch reply = new CountDownLatch(1);
            // The reply to a sent comment waits on the latch, so the sending dialog can be checked
            // while the request is pending.
            s.on("comment/setcomment/", r -> await(reply, TestServer.ok("data", "\"\"")));
            Activity a = main(s, "简介", TestServer.comment("31", "0", "小红", "好", 0));
            // Changing the order reloads the comments, which shows the loading dialog.
            a.findViewById(R.id.btn_essence).performClick(); // comments in the other order
            Dialog loading = ShadowDialog.getLatestDialog();
            assertEquals("加载中...", showing(loading));
            TestServer.idleUntil(() -> !loading.isShowing());

            a.findViewById(R.id.comment).performClick();
            ((TextView) a.findViewById(R.id.comment_content)).setText("说得好");
            a.findViewById(R.id.send_comment).performClick();
            Dialog sending = ShadowDialog.getLatestDialog();
            assertEquals("提交评论中...", showing(sending));
            reply.countDown();
            TestServer.idleUntil(() -> !sending.isShowing());
        }
    }

    @Test
    public void closingTheKeyboardHidesTheCommentBoxAndBringsBackTheBottomBar() throws Exception {
        try (TestServer s = new TestServer()) {
            Activity a = main(s, "简介", TestServer.comment("31", "0", "小红", "好", 0));
            View box = a.findViewById(R.id.bottom_comment), root = a.findViewById(R.id.root_layout);

            a.findViewById(R.id.comment).performClick();
            idle(100);
            int l = root.getLeft(), t = root.getTop(), r = root.getRight(), b = root.getBottom();
            // Shrinking the root by 200 pixels stands for the keyboard opening. The box must stay
            // shown.
            root.layout(l, t, r, b - 200); // the keyboard opens: the box stays
            idle(100);
            assertEquals(View.VISIBLE, box.getVisibility());
            // Restoring the full height stands for the keyboard closing. The box is hidden and the
            // bottom bar shown again.
            root.layout(l, t, r, b); // the keyboard closes
            idle(100);
            assertEquals(View.GONE, box.getVisibility());
            assertEquals(View.VISIBLE, a.findViewById(R.id.bottom).getVisibility());
        }
    }

    @Test
    public void swipingASpeakerVoiceLeftShowsDeleteWhichRemovesIt() throws Exception {
        try (TestServer s = new TestServer()) {
            s.on("user/getteacherdata/", TestServer.ok("data", "{\"id\":\"101\",\"nick_name\":\"林老师\",\"description\":\"简介\"}"));
            s.on("article/getlist", TestServer.ok("list", s.voices(1, 3)));
            ListView list = open(SpeakerInfoActivity.class, new Intent().putExtra("uid", "101")).findViewById(R.id.listView);
            // 5 rows: the three voices plus two extra rows.
            TestServer.idleUntil(() -> list.getCount() == 5);
            idle(100);
            // Child 0 is an extra row, so child 1 is the row of voice 1.
            ViewGroup row = (ViewGroup) list.getChildAt(1);

            // Drags 300 pixels left from 80% of the row width, level with the row's middle.
            drag(list, row.getWidth() * 0.8f, row.getTop() + row.getHeight() / 2f, -300, 0);
            TextView delete = find(row, "删除");
            Rect shown = new Rect();
            // The delete button must be fully on screen, and the row must be scrolled by exactly
            // its width.
            assertTrue(delete.getGlobalVisibleRect(shown) && shown.width() == delete.getWidth());
            assertEquals(delete.getWidth(), row.getScrollX());
            delete.performClick();
            idle(100);
            assertEquals(4, list.getCount());
            // With voice 1 removed, voice 2 moves into list position 1.
            assertEquals("2", ((Voice) list.getItemAtPosition(1)).getId());
            // The toast names position 0 while the row sat at list position 1, so it counts voices
            // only, not the extra row above.
            assertEquals("position:0", ShadowToast.getTextOfLatestToast());
        }
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void idle(long ms) {
        // Advances the paused looper clock without waiting in real time, so delayed work such as
        // animations runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String await(CountDownLatch latch, String body) {
        try {
            // A three-digit reply is sent as a status, so a latch not released within ten seconds
            // becomes a 500.
            return latch.await(10, TimeUnit.SECONDS) ? body : "500";
        } catch (InterruptedException e) {
            return "500";
        }
    }

    /** Voice 7 and its comments, opened as my comments' replies open it (a voice with only its id). */
    private static Activity main(TestServer s, String description, String... comments) {
        s.on("article/getrowdata", TestServer.ok("data", s.voice(7, description)));
        s.on("comment/getcommentlist", TestServer.ok("list", "[" + String.join(",", comments) + "]"));
        // Only the id is set, so the screen must fetch the rest from article/getrowdata.
        Voice voice = new Voice();
        voice.setId("7");
        Activity a = open(MainActivity.class, new Intent().putExtra("voice", voice));
        ListView list = a.findViewById(R.id.listView);
        TextView speaker = a.findViewById(R.id.speaker_name); // set when the detail comes
        // Waits for the comment rows plus two extra rows, and for the speaker name, which is
        // filled once the detail arrives.
        TestServer.idleUntil(() -> list.getCount() == 2 + comments.length && speaker.getText().length() > 0);
        return a;
    }

    private static String showing(Dialog dialog) {
        // The dialog must be a LoadingDialog and showing before its message is read.
        assertTrue(dialog instanceof LoadingDialog && dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.tips_loading_msg)).getText().toString();
    }

    private static void toEnd(ListView list) {
        list.setSelection(list.getCount() - 1);
        idle(100);
    }

    private static String footer(ListView list) {
        return ((TextView) list.findViewById(R.id.xlistview_footer_hint_textview)).getText().toString();
    }

    /** The "all_content" link of the comment row by name. */
    private static View link(ListView list, String name) {
        // Climbs two parents from the author's name to the row and looks for the link inside it.
        return ((View) find(list, name).getParent().getParent()).findViewById(R.id.all_content);
    }

    private static TextView find(View v, String text) {
        ArrayList<View> found = new ArrayList<>();
        v.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Takes the first view holding the text, and throws if there is none.
        return (TextView) found.get(0);
    }

    /** A finger presses at (x, y), moves by (dx, dy) and lets go. */
    private static void drag(View v, float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        // Every event shares down time t. Ten moves follow 16 ms apart in even steps, so dx of
        // -300 moves 30 pixels left each step.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // A second of looper time lets snapping, scrolling and refresh animations finish.
        idle(1000);
    }

    private static String replies(int count) {
        String[] replies = new String[count];
        for (int i = 0; i < count; i++) {
            // Each reply belongs to voice 7, with content numbered from 0.
            replies[i] = "{\"article_id\":\"7\",\"userName\":\"小明\",\"content\":\"回复" + i + "\"}";
        }
        return "[" + String.join(",", replies) + "]";
    }
}
