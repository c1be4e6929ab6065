/*
 * Checks the share panel on the voice screen and on the comment-thread screen against a local
 * TestServer by reading the intent each one starts. A fake app that accepts plain-text SEND is
 * registered, and both screens get a voice parsed from the server's JSON. The helper share drives
 * each screen the same way: it clicks the share button, takes the newest popup, taps a channel and
 * drains the main looper.
 */
package cn.com.obrevan;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;

import cn.com.obrevan.entity.Voice;
import cn.com.obrevan.ui.CommentActivity;
import cn.com.obrevan.ui.MainActivity;
import cn.com.obrevan.utils.JsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the share panel through its button and taps channel in it; returns the panel. */
    private PopupWindow share(Activity activity, View button, int channel) {
        button.performClick();
        // The newest popup is taken, so the button click must have shown the panel before this
        // line.
        PopupWindow panel = shadowOf(app).getLatestPopupWindow();
        panel.getContentView().findViewById(channel).performClick();
        // Runs work the tap posted, such as closing the panel, before the caller reads the intent
        // or the panel state.
        shadowOf(Looper.getMainLooper()).idle();
        return panel;
    }

    @Test
    public void aChannelSendsTitleAndLinkToItsAppOrOffersAChooserAndClosesThePanel() throws Exception {
        try (TestServer server = new TestServer()) {
            server.on("article/getrowdata", TestServer.ok("data", server.voice(7, "简介")));
            server.on("comment/getcommentlist", TestServer.ok("list", "[]"));
            server.on("comment/getrowcomment", TestServer.ok("list",
                    "{\"data\":" + TestServer.comment("34", "0", "小王", "好", 1) + ",\"list\":[]}"));
            // A matching installed target for plain-text SEND, so the app can address the intent
            // to this package directly.
            ComponentName wechat = new ComponentName("com.tencent.mm", "com.tencent.mm.ShareActivity");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(wechat);
            IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
            send.addCategory(Intent.CATEGORY_DEFAULT);
            send.addDataType("text/plain");
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(wechat, send);
            Voice voice = JsonUtils.fromJson(server.voice(7, "简介"), Voice.class);

            MainActivity screen = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("voice", voice)).setup().get();
            PopupWindow panel = share(screen, screen.findViewById(R.id.share), R.id.share_weixin_circle);
            Intent sent = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals("com.tencent.mm", sent.getPackage());
            // The title (a fixed prefix plus id 7), a space, then host plus share?id=7.
            assertEquals("声音7 " + server.host() + "share?id=7", sent.getStringExtra(Intent.EXTRA_TEXT));
            assertFalse(panel.isShowing());

            CommentActivity thread = Robolectric.buildActivity(CommentActivity.class,
                    new Intent().putExtra("id", "34").putExtra("voice", voice)).setup().get();
            panel = share(thread, thread.findViewById(R.id.rightActionButton), R.id.share_sina);
            // No target is registered for this channel, so the app wraps the SEND intent in a
            // chooser.
            Intent chooser = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent offered = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertNull(offered.getPackage());
            // On the thread screen the comment id follows an underscore: voice 7 and comment 34
            // give id=7_34.
            assertEquals("声音7 " + server.host() + "share?id=7_34", offered.getStringExtra(Intent.EXTRA_TEXT));
            assertFalse(panel.isShowing());
        }
    }
}
