/*
 * Tests downloads end to end. TestServer answers the API paths and AudioServer serves each voice's
 * audio with Range support. Activities are built with Robolectric, and the service starts the app
 * records are handed to a single DownloadService. Tests close the audio server's gate to freeze
 * every range at its midpoint, check the 50% progress the UI shows, then open the gate. They then
 * check the file on external storage, the three ranges requested, the report to article/setdown
 * and the download marks in the lists. setUp and tearDown give each test a fresh pair of servers.
 */
package cn.com.obrevan;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.obrevan.entity.Voice;
import cn.com.obrevan.service.DownloadService;
import cn.com.obrevan.ui.HomeActivity;
import cn.com.obrevan.ui.MainActivity;
import cn.com.obrevan.ui.SpeakerInfoActivity;
import cn.com.obrevan.utils.JsonUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /** Audio files with HEAD and Range; a range sends its first half, then waits for gate. */
    private static class AudioServer implements AutoCloseable {
        /**
         * Thirty thousand bytes from a fixed seed give the same content on every run, so the saved
         * file can be compared byte for byte.
         */
        final byte[] bytes = new byte[30000];
        final List<String> ranges = new CopyOnWriteArrayList<>();
        /**
         * A count of zero lets every range through at once; a test swaps in a latch of one to hold
         * ranges at their midpoint. It is volatile because server threads read it.
         */
        volatile CountDownLatch gate = new CountDownLatch(0);
        /**
         * When set, every request, ranged or not, gets a 404 with no body.
         */
        volatile boolean broken;
        private final HttpServer http;

        AudioServer() throws IOException {
            new Random(7).nextBytes(bytes);
            // Port 0 lets the system choose a free port, and host() reads it back.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // A cached pool lets all parallel range requests wait on the gate at the same time;
            // with a single thread they would be served one after another.
            http.setExecutor(Executors.newCachedThreadPool());
            http.createContext("/", this::serve);
            http.start();
        }

        String host() {
            return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        }

        private void serve(HttpExchange ex) throws IOException {
            String range = ex.getRequestHeaders().getFirst("Range");
            // Requests without a Range header get only the total length, so the client can plan
            // its ranges; the length -1 sends no body.
            if (broken || range == null) {
                ex.getResponseHeaders().add("Content-Length", String.valueOf(bytes.length));
                ex.sendResponseHeaders(broken ? 404 : 200, -1);
                ex.close();
                return;
            }
            ranges.add(range);
            // Reads "bytes=from-to" with an inclusive end, so "bytes=10000-19999" gives from 10000
            // and length 10000.
            String[] ab = range.substring("bytes=".length()).split("-");
            int from = Integer.parseInt(ab[0]), length = Integer.parseInt(ab[1]) - from + 1;
            ex.sendResponseHeaders(206, length);
            try (OutputStream out = ex.getResponseBody()) {
                // Half of the range is sent and flushed before waiting, so the client sees 50%;
                // for example, 5000 of 10000 bytes.
                out.write(bytes, from, length / 2);
                out.flush();
                // Waits at most ten seconds, then sends the rest even if the gate was never
                // opened.
                gate.await(10, TimeUnit.SECONDS);
                out.write(bytes, from + length / 2, length - length / 2);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }

        @Override
        public void close() {
            // Opening the gate first releases any handler still waiting before the server stops.
            gate.countDown();
            http.stop(0);
        }
    }

    private TestServer server;
    private AudioServer audio;
    private DownloadService service;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        audio = new AudioServer();
        server = new TestServer();
        // Answers with the voice whose id was asked for, with its audio on AudioServer.
        server.on("article/getrowdata", r -> TestServer.ok("data", voice(Integer.parseInt(r.params.get("id")))));
        server.on("comment/getcommentlist", TestServer.ok("list", "[]"));
        server.on("article/getlist", TestServer.ok("list", "[" + voice(4) + "," + voice(5) + "]"));
        server.on("user/getteacherdata/", TestServer.ok("data", "{\"id\":\"101\",\"nick_name\":\"林老师\"}"));
        server.on("article/setdown", TestServer.ok("data", "\"\""));
        startDownloads(); // PlayService, started by the application, is not needed here
    }

    @After
    public void tearDown() {
        audio.close();
        server.close();
    }

    /** A voice whose audio the AudioServer serves. */
    private String voice(int id) {
        // TestServer's voice JSON points its files at TestServer; swapping the host sends the
        // audio requests to AudioServer.
        return server.voice(id, "简介").replace(server.host() + "files/", audio.host() + "files/");
    }

    /** Hands the DownloadService starts the app recorded to one running service, as Android would. */
    private void startDownloads() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Starts of other services are dropped.
            if (!DownloadService.class.getName().equals(intent.getComponent().getClassName())) continue;
            // The service is created once and reused, so every start reaches the same instance.
            if (service == null) service = Robolectric.buildService(DownloadService.class, intent).create().get();
            service.onStartCommand(intent, 0, 1);
        }
    }

    private MainActivity open(int id) {
        Voice voice = JsonUtils.fromJson(voice(id), Voice.class);
        // Opens the voice screen with the Voice passed as the "voice" extra.
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("voice", voice)).setup().get();
    }

    private static TextView button(MainActivity activity) {
        return activity.findViewById(R.id.download);
    }

    private void tap(MainActivity activity) {
        // The click only records a service start; startDownloads must run afterwards for the
        // download to begin.
        button(activity).performClick();
        startDownloads();
    }

    @Test
    public void downloadFromTheVoiceScreenSavesTheFileInThreeRangesAndMarksTheVoice() throws Exception {
        // Holds every range at its midpoint until the test opens the gate.
        audio.gate = new CountDownLatch(1);
        MainActivity activity = open(5);
        assertEquals("下载", button(activity).getText().toString());

        tap(activity);
        // With each of the three ranges stuck at half, the button shows 50%.
        TestServer.idleUntil(() -> "50%".contentEquals(button(activity).getText()));
        audio.gate.countDown();
        // Also waits for the setdown report, so the request check below finds it.
        TestServer.idleUntil(() -> "已下载".contentEquals(button(activity).getText()) && server.count("article/setdown") == 1);

        File file = new File(Environment.getExternalStorageDirectory(), "obrevan/v5.mp3");
        assertArrayEquals(audio.bytes, Files.readAllBytes(file.toPath()));
        List<String> ranges = new ArrayList<>(audio.ranges);
        Collections.sort(ranges);
        // 30000 bytes are split into three 10000-byte ranges. They are sorted because they arrive
        // in parallel.
        assertEquals(Arrays.asList("bytes=0-9999", "bytes=10000-19999", "bytes=20000-29999"), ranges);
        assertEquals("5", server.last("article/setdown").params.get("id"));
        // A freshly built screen for the same voice also shows the downloaded state, so the state
        // outlives the first activity.
        assertEquals("已下载", button(open(5)).getText().toString());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListAdapter rows = ((ListView) home.findViewById(R.id.listView)).getAdapter();
        // Waits for the getlist reply to fill the adapter. Items that are not a Voice are skipped
        // below.
        TestServer.idleUntil(() -> rows.getCount() > 2);
        List<Integer> flags = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof Voice) {
                flags.add(rows.getView(i, null, null).findViewById(R.id.download_flag).getVisibility());
            }
        }
        assertEquals(Arrays.asList(View.GONE, View.VISIBLE), flags); // voices 4 and 5
    }

    @Test
    public void tappingARowSizeOnTheSpeakerPageDownloadsThatVoiceAndTheRowShowsIt() {
        // Freezes the download halfway, so the row's progress can be seen.
        audio.gate = new CountDownLatch(1);
        SpeakerInfoActivity activity = Robolectric.buildActivity(SpeakerInfoActivity.class,
                new Intent().putExtra("uid", "101")).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        TestServer.idleUntil(() -> list.getChildCount() > 2); // the header and the rows of voices 4 and 5
        // Per the wait above, child 2 is the row of voice 5.
        TextView size = list.getChildAt(2).findViewById(R.id.size);

        size.performClick();
        // The click's work must run on the main looper before a service start is recorded, so the
        // test waits for it before handing it on.
        TestServer.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        startDownloads();
        TestServer.idleUntil(() -> "50%".contentEquals(size.getText()));
        audio.gate.countDown();
        TestServer.idleUntil(() -> "已下载".contentEquals(size.getText()));

        assertEquals("5", server.last("article/getrowdata").params.get("id"));
        // Index 2 is the right-hand compound drawable, which the downloaded row shows.
        assertNotNull(size.getCompoundDrawables()[2]);
        // The row of voice 4 is left alone, and its size text stays empty.
        assertEquals("", ((TextView) list.getChildAt(1).findViewById(R.id.size)).getText().toString());

        list.getAdapter().getView(1, list.getChildAt(2), list); // the row is reused for voice 4
        // Rebinding the downloaded row's view to voice 4 must put back speaker_download instead of
        // keeping voice 5's drawable.
        assertEquals(R.drawable.speaker_download, shadowOf(size.getCompoundDrawables()[2]).getCreatedFromResId());
    }

    @Test
    public void busyNoStorageAndFailedDownloadsAreToldAndAFailedOneCanBeTriedAgain() {
        Robolectric.buildService(DownloadService.class).create().get().onStartCommand(null, 0, 1); // restarted by the system
        MainActivity activity = open(6);
        // With storage removed, the tap ends in the sdcarderror toast, checked without waiting.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        tap(activity);
        assertEquals(activity.getString(R.string.sdcarderror), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // broken answers every request with a 404, so this attempt must end in the failure toast.
        audio.broken = true;
        tap(activity);
        TestServer.idleUntil(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));

        audio.broken = false;
        audio.gate = new CountDownLatch(1);
        tap(activity);
        // Three ranges requested and held at the gate show the retry is under way.
        TestServer.idleUntil(() -> audio.ranges.size() == 3);
        // A tap while the download runs must give the busy toast instead of starting a second
        // download.
        tap(activity);
        assertEquals("正在下载...", ShadowToast.getTextOfLatestToast());
        audio.gate.countDown();
        // Once the gate opens, the retried download completes, so an earlier failure does not
        // block another try.
        TestServer.idleUntil(() -> "已下载".contentEquals(button(activity).getText()));
    }
}
