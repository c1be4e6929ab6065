/*
 * Tests playback through PlayService. Voice screens are built with Robolectric, and the recorded
 * service starts are handed to one PlayService by runServices. The service's MediaPlayer, read
 * from its private player field, is checked through Robolectric's ShadowMediaPlayer. TestServer
 * answers article/getrowdata with the requested voice, or voice 1 when no id is given. Each voice
 * URL is registered with 100-second media info so the shadow player can play it. setUp and
 * tearDown reset PlayService's statics and destroy the service, since its receivers outlive it.
 * Assertions read the voice header's views for the icon, time and seek bar.
 */
package cn.com.obrevan;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.com.obrevan.entity.Voice;
import cn.com.obrevan.service.PlayService;
import cn.com.obrevan.ui.MainActivity;
import cn.com.obrevan.utils.JsonUtils;
import cn.com.obrevan.utils.PlayedVoiceIdUtil;
import cn.com.obrevan.utils.Player2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private TestServer server;
    private PlayService service;

    @Before
    public void setUp() throws Exception {
        // Resets PlayService's statics before the first test as well; the null checks skip the
        // remaining steps.
        tearDown();
        server = new TestServer();
        server.on("article/getrowdata", r -> TestServer.ok("data",
                server.voice(r.params.containsKey("id") ? Integer.parseInt(r.params.get("id")) : 1, "简介")));
        server.on("comment/getcommentlist", TestServer.ok("list", "[]"));
        for (int id = 1; id <= 2; id++) {
            // MediaInfo(100000, 0) gives a duration of 100000 ms with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(id)), new MediaInfo(100000, 0));
        }
    }

    @After
    public void tearDown() {
        if (service != null) service.onDestroy(); // its receivers stay with the app-wide LocalBroadcastManager
        PlayService.path = ""; // PlayService keeps the voice in statics
        PlayService.mIsPlaying = false;
        if (server != null) server.close();
    }

    private String url(int id) {
        // The checks below compare this URL with the player's data source, so it must match the
        // audio URL in TestServer's voice JSON.
        return server.host() + "files/v" + id + ".mp3";
    }

    /** Runs the PlayService starts the app recorded, in one service as Android would. */
    private void runServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // One instance receives every start, created by the first one.
            if (service == null) service = Robolectric.buildService(PlayService.class, intent).create().get();
            service.onStartCommand(intent, 0, 1);
        }
    }

    private MediaPlayer player() {
        // Reaches into PlayService's private player field and its Player2's mediaPlayer, so
        // renaming either breaks these tests.
        return ReflectionHelpers.<Player2>getField(service, "player").mediaPlayer;
    }

    /** The featured voice's screen as the app opens it first, with PlayService fed its start. */
    private MainActivity featured() {
        // With isSystemVoice, the screen loads the featured voice itself instead of taking a Voice
        // extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("isSystemVoice", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // A non-empty title marks the featured voice as loaded; only then are the recorded
        // PlayService starts run.
        TestServer.idleUntil(() -> text(activity, R.id.title).length() > 0);
        runServices();
        return activity;
    }

    /** A voice's screen as the home list opens it. */
    private MainActivity open(int id) {
        Voice voice = JsonUtils.fromJson(server.voice(id, "简介"), Voice.class);
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("voice", voice)).setup().get();
    }

    /** A view of the voice header (a list header, not always attached). */
    private static <T extends View> T view(MainActivity activity, int id) {
        return ReflectionHelpers.<View>getField(activity, "headerView").findViewById(id);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    private static int icon(MainActivity activity) {
        // Tells the play and pause icons apart by the resource each drawable was created from.
        return shadowOf(((ImageView) view(activity, R.id.btn_play_pause)).getDrawable()).getCreatedFromResId();
    }

    private static void click(MainActivity activity, int id) {
        view(activity, id).performClick();
        // Idling runs whatever the click posted, so the service and the screens have reacted
        // before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playButtonHandsTheVoiceToPlayServiceWhichPlaysIt() {
        featured();
        MainActivity activity = open(2);
        // Voice 2 is not the voice in the player, so its screen shows play.
        assertEquals(R.drawable.play, icon(activity));

        click(activity, R.id.btn_play_pause);

        assertTrue(player().isPlaying());
        assertEquals(DataSource.toDataSource(url(2)), shadowOf(player()).getDataSource());
        assertEquals(R.drawable.pause, icon(activity));
        // Playing also records the voice in the played-id store.
        assertTrue(PlayedVoiceIdUtil.isPlayed(activity, "2"));
    }

    @Test
    public void aRestartedPlayServiceLoadsTheVoiceItIsGivenAgain() {
        Intent start = new Intent().putExtra("path", url(1));
        // A first instance receives the start and is then destroyed.
        PlayService first = Robolectric.buildService(PlayService.class, start).create().get();
        first.onStartCommand(start, 0, 1);
        first.onDestroy(); // e.g. the system stopped it
        service = Robolectric.buildService(PlayService.class, start).create().get();
        // The second instance, given the same start, must load url(1) itself.
        service.onStartCommand(start, 0, 1);

        assertEquals(DataSource.toDataSource(url(1)), shadowOf(player()).getDataSource());
    }

    @Test
    public void withNoVoiceInThePlayerThePlayButtonHandsTheVoiceOver() {
        MainActivity activity = open(2); // e.g. the featured voice failed to load
        runServices(); // the app's own start of PlayService, with no voice
        click(activity, R.id.btn_play_pause);

        assertTrue(player().isPlaying());
        assertEquals(DataSource.toDataSource(url(2)), shadowOf(player()).getDataSource());
    }

    @Test
    public void featuredVoiceReachesPlayServiceThroughStartServiceAndThePlayButtonPlaysIt() {
        MainActivity activity = featured();
        assertEquals(url(1), PlayService.path);
        // The featured voice is loaded but does not play until the button is pressed.
        assertFalse(player().isPlaying());

        click(activity, R.id.btn_play_pause);

        assertTrue(player().isPlaying());
        assertEquals(DataSource.toDataSource(url(1)), shadowOf(player()).getDataSource());
        assertEquals(R.drawable.pause, icon(activity));
    }

    @Test
    public void theButtonPausesAndResumesThroughPlayServiceAndEveryScreenOfTheVoiceFollows() {
        MainActivity first = featured();
        click(first, R.id.btn_play_pause);
        MainActivity again = open(1); // the same voice, opened from the list
        // Opening the voice the service is playing shows pause straight away.
        assertEquals(R.drawable.pause, icon(again));

        click(again, R.id.btn_play_pause);
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.play, icon(again));
        // The first screen of the same voice follows the pause as well.
        assertEquals(R.drawable.play, icon(first));

        click(again, R.id.btn_play_pause);
        assertTrue(player().isPlaying());
        assertEquals(R.drawable.pause, icon(again));
        assertEquals(R.drawable.pause, icon(first));
    }

    @Test
    public void progressFollowsPlaybackSeekingMovesThePlayerAndTheEndResetsTheButton() {
        MainActivity activity = featured();
        click(activity, R.id.btn_play_pause);
        SeekBar seekBar = view(activity, R.id.timeline);

        // the clock also moves with the screen's animations: compare with the player, not a fixed time
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6050));
        String[] time = text(activity, R.id.currentTime).split(":");
        int seconds = Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]);
        // At least six seconds have passed, and the shown time never runs ahead of the player; for
        // example, "00:06" parses as 0*60+6 = 6.
        assertTrue(seconds >= 6 && seconds <= player().getCurrentPosition() / 1000);
        assertEquals(seconds, seekBar.getProgress()); // a 100 s voice: one step a second

        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(50);
        // The seek applies when tracking stops. Step 50 of a 100 s voice is 50000 ms, and the
        // upper bound leaves room for the few seconds played since.
        drag.onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player().getCurrentPosition() >= 50000 && player().getCurrentPosition() < 53000);

        // Sixty more seconds from about 50 s runs past the 100 s end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.play, icon(activity));
        assertEquals("00:30", text(activity, R.id.currentTime)); // the voice's play_string
        // At completion the bar rests at its maximum of 100.
        assertEquals(100, seekBar.getProgress());
    }
}
