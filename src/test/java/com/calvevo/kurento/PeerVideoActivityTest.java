/*
 * Robolectric tests that run PeerVideoActivity against a local RoomServer. Each activity is
 * started through EUExLive.startLiveVcr, as the plug-in would start it, and other room users are
 * bare WebSocket clients sending JSON-RPC joinRoom and publishVideo. Assertions read the remote
 * tiles after laying the live view out at 1000 x 1000, the request lines the server records, log
 * lines, and the scripts loaded into a fake page. until pumps the main looper in 10 ms steps with
 * real sleeps in between, so socket threads and main-thread work interleave, and fails after 20 s.
 */
package com.calvevo.kurento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvevo.R;
import com.google.gson.JsonParser;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.SurfaceViewRenderer;
import org.zywx.wbpalmstar.engine.EBrowserView;

import server.RoomServer;

@RunWith(RobolectricTestRunner.class)
public class PeerVideoActivityTest {
    private RoomServer server;
    private ActivityController<PeerVideoActivity> call;
    /**
     * Every URL the activity loads into the fake EBrowserView, in order.
     */
    private final List<String> scripts = new ArrayList<>();
    /**
     * Every peer socket opened by a test, closed in stop.
     */
    private final List<WebSocketClient> peers = new ArrayList<>();
    /** The longest single run of the main looper in until, in ms. */
    private static long longest;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server pick a free port, which url() reads back.
        server = RoomServer.start(0);
    }

    @After
    public void stop() throws Exception {
        // Tears down in order: the activity is destroyed before the peers close and the server
        // stops.
        if (call != null) {
            call.pause().stop().destroy();
        }
        for (WebSocketClient peer : peers) {
            peer.closeBlocking();
        }
        server.stop();
    }

    @Test
    public void startLiveVcrShowsPublishersAndHangsUp() throws Exception {
        peer("bob", true);
        PeerVideoActivity alice = start("r1", "alice", "3");
        // Bob published before alice joined, so his tile must appear without any new event; with
        // type "3" it sits at 33% across and shows the stream labelled bob.
        until(() -> tiles(alice).containsKey("bob"));
        assertEquals("{bob=33,0 bob}", tiles(alice).toString());
        peers.get(0).send(rpc("leaveRoom", ""));
        // After bob's leaveRoom his tile goes away, so Hangup is tested with no remote users left.
        until(() -> tiles(alice).isEmpty());
        alice.Hangup(null);
        until(() -> server.requests.contains("alice leaveRoom {}"));
        // Hanging up pushes exactly one script into the page, telling it the session closed.
        assertEquals(Arrays.asList("javascript:if(uexLive.onCloseLiveVcr){uexLive.onCloseLiveVcr('close');}"), scripts);
        assertTrue(alice.isFinishing());
    }

    @Test
    public void takenNameShowsDialog() throws Exception {
        // A non-publishing peer already holds the name alice, so the server's refusal of alice
        // must show up as a dialog.
        peer("alice", false);
        start("r1", "alice", "3");
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Room error: Username already taken", shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
    }

    @Test
    public void missingRoomShowsToast() throws Exception {
        // A null room leaves roomId out of the JSON; the activity shows its toast and finishes at
        // once.
        PeerVideoActivity activity = start(null, "alice", "3");
        assertEquals("房间号为空", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    /** Offers go as publishVideo while publishing, else as receiveVideoFrom; candidates and answers follow. */
    @Test
    public void answersAndCandidatesFollowCallState() throws Exception {
        PeerVideoActivity alice = start("r1", "alice", "2");
        // Waits for alice's own publishing connection to send a candidate before bob arrives, so
        // her publish offer is already out.
        until(() -> sent("onIceCandidate", "endpointName").contains("alice"));
        peer("bob", true);
        until(() -> tiles(alice).containsKey("bob"));
        assertTrue(sent("publishVideo", "sdpOffer").get(0).contains("a=sendrecv"));
        assertTrue(sent("receiveVideoFrom", "sdpOffer").get(0).contains("a=recvonly"));
        assertEquals(Arrays.asList("bob_webcam"), sent("receiveVideoFrom", "sender"));
        // Two candidate endpoints, alice's own and bob's, in that order, show that each candidate
        // was tagged with its connection.
        until(() -> sent("onIceCandidate", "endpointName").size() == 2);
        assertEquals(Arrays.asList("alice", "bob"), sent("onIceCandidate", "endpointName"));
        // the answer to our publish went to "local" (no tile), bob's to bob's connection, and so did the candidates
        assertEquals("{bob=50,0 bob}", tiles(alice).toString());
        // Both the publishing connection, logged as "local", and bob's receiving connection must
        // reach CONNECTED.
        until(() -> connected("local") && connected("bob"));
    }

    @Test
    public void tilesOfType3FollowUsers() throws Exception {
        peer("bob", true);
        PeerVideoActivity alice = start("r1", "alice", "3");
        until(() -> tiles(alice).size() == 1);
        peer("carol", true);
        until(() -> tiles(alice).size() == 2);
        // With type "3", tiles go across in thirds: the first at 33% and the second at 66%.
        assertEquals("{bob=33,0 bob, carol=66,0 carol}", tiles(alice).toString());
        peers.get(0).send(rpc("leaveRoom", ""));
        // The looper is not pumped during this sleep, so bob's tile must still be in maps: removal
        // waits for the main thread.
        Thread.sleep(500);
        assertTrue("tiles change only on the main thread", alice.maps.containsKey("bob"));
        until(() -> tiles(alice).size() == 1);
        // Carol moves into the first slot once bob has left.
        assertEquals("{carol=33,0 carol}", tiles(alice).toString());
        peers.get(1).send(rpc("leaveRoom", ""));
        until(() -> tiles(alice).isEmpty());
        peer("dave", true);
        until(() -> tiles(alice).size() == 1);
        // Once the room is empty, the next user gets the first slot again.
        assertEquals("{dave=33,0 dave}", tiles(alice).toString());
    }

    @Test
    public void tilesOfType4FollowUsers() throws Exception {
        peer("bob", true);
        peer("carol", true);
        PeerVideoActivity alice = start("r1", "alice", "4");
        until(() -> tiles(alice).size() == 2);
        // Type "4" uses quarters; slots are sorted, so this checks which places are taken, not who
        // holds each one.
        assertEquals("[0,50, 50,0]", slots(alice, "bob", "carol"));
        peer("dave", true);
        until(() -> tiles(alice).size() == 3);
        assertEquals("[50,50]", slots(alice, "dave"));
        peers.get(0).send(rpc("leaveRoom", ""));
        until(() -> tiles(alice).size() == 2);
        // After bob leaves, the two remaining users hold the first two places, so the next user
        // takes 50,50 again.
        assertEquals("[0,50, 50,0]", slots(alice, "carol", "dave"));
        peer("eve", true);
        until(() -> tiles(alice).size() == 3);
        assertEquals("[50,50]", slots(alice, "eve"));
    }

    /** Offers to users who published first keep the screen responsive, and each gets its own answer. */
    @Test
    public void publishersBeforeUsGetTheirOwnAnswers() throws Exception {
        peer("bob", true);
        peer("carol", true);
        PeerVideoActivity alice = start("r1", "alice", "3");
        // Reset after start so that only the handling of the earlier publishers is timed.
        longest = 0;
        until(() -> tiles(alice).size() == 2);
        // Distinct stream labels show that each tile shows its own publisher's stream.
        assertEquals("[bob, carol]", Arrays.toString(tiles(alice).values().stream().map(t -> t.split(" ")[1]).sorted().toArray()));
        assertTrue("main thread blocked " + longest + " ms", longest < 1500);
    }

    @Test
    public void switchCameraBeforeConnected() throws Exception {
        // With the server down the call never connects, and SwitchCamera must still not throw.
        server.stop();
        start("r1", "alice", "3").SwitchCamera(null);
    }

    private PeerVideoActivity start(String room, String user, String type) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Records scripts instead of running them.
        EBrowserView page = new EBrowserView(host) {
            @Override
            public void loadUrl(String url) {
                scripts.add(url);
            }
        };
        new EUExLive(host, page).startLiveVcr(new String[]{"{" + (room == null ? "" : "\"roomId\":\"" + room + "\",")
                + "\"username\":\"" + user + "\",\"type\":\"" + type + "\",\"url\":\"" + url() + "\"}"});
        // The plug-in starts PeerVideoActivity for a result from the host; setup then runs it
        // through create, start and resume.
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        call = Robolectric.buildActivity(PeerVideoActivity.class, intent).setup();
        return call.get();
    }

    private String url() {
        return "ws://127.0.0.1:" + server.getPort() + "/room";
    }

    /** Another user in room r1, a bare socket, publishing when asked. */
    private void peer(String name, boolean publish) throws Exception {
        // The handlers ignore everything: the peer only sends and never reads replies.
        WebSocketClient peer = new WebSocketClient(URI.create(url())) {
            public void onOpen(ServerHandshake handshake) {
            }

            public void onMessage(String message) {
            }

            public void onClose(int code, String reason, boolean remote) {
            }

            public void onError(Exception e) {
            }
        };
        peers.add(peer);
        // Blocks until the handshake is done, so the join goes out on an open socket.
        peer.connectBlocking();
        peer.send(rpc("joinRoom", "\"user\":\"" + name + "\",\"room\":\"r1\""));
        if (publish) {
            peer.send(rpc("publishVideo", "\"sdpOffer\":\"v=0\\r\\nm=video 9 RTP/AVP 100\\r\\na=mid:video\\r\\na=sendrecv\\r\\n\""));
        }
        // The line the server records for the last request sent: a publish by this user, or else
        // the join.
        String last = publish ? name + " publishVideo " : "- joinRoom {\"user\":\"" + name + "\"";
        // The request log is copied before it is searched, so the server can keep adding to it
        // during the search.
        until(() -> new ArrayList<>(server.requests).stream().anyMatch(r -> r.startsWith(last)));
    }

    private static String rpc(String method, String params) {
        // rpc("leaveRoom", "") gives {"jsonrpc":"2.0","id":1,"method":"leaveRoom","params":{}};
        // every call uses id 1.
        return "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"" + method + "\",\"params\":{" + params + "}}";
    }

    /** Each remote tile in live: name -> "x,y" of its video in percent, and the stream shown. */
    private static Map<String, String> tiles(PeerVideoActivity activity) {
        ViewGroup live = activity.findViewById(R.id.live);
        // At 1000 px each way, a child's left or top divided by 10 is its percent position: 330 px
        // gives 33.
        int size = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        live.measure(size, size);
        live.layout(0, 0, 1000, 1000);
        Map<String, String> tiles = new TreeMap<>();
        for (int i = 0; i < live.getChildCount(); i++) {
            // Remote tiles are the PercentFrameLayout children without an id; child 0 of a tile is
            // its renderer and child 1 its name label.
            if (live.getChildAt(i) instanceof PercentFrameLayout && live.getChildAt(i).getId() == View.NO_ID) {
                ViewGroup tile = (ViewGroup) live.getChildAt(i);
                SurfaceViewRenderer video = (SurfaceViewRenderer) tile.getChildAt(0);
                tiles.put(((TextView) tile.getChildAt(1)).getText().toString(),
                        video.getLeft() / 10 + "," + video.getTop() / 10 + " " + video.getStream().label);
            }
        }
        // A TreeMap orders tiles by user name, so the toString comparisons do not depend on
        // insertion order.
        return tiles;
    }

    /** The sorted places of these users' tiles. */
    private static String slots(PeerVideoActivity activity, String... users) {
        List<String> slots = new ArrayList<>();
        for (String user : users) {
            slots.add(tiles(activity).get(user).split(" ")[0]);
        }
        // A null comparator sorts the strings in natural order.
        slots.sort(null);
        return slots.toString();
    }

    /** The value of name in each request alice sent with method, in order. */
    private List<String> sent(String method, String name) {
        List<String> values = new ArrayList<>();
        for (String request : new ArrayList<>(server.requests)) {
            if (request.startsWith("alice " + method + " ")) {
                // Parses the request line from its first brace, e.g. "alice receiveVideoFrom
                // {\"sender\":\"bob_webcam\",...}" gives bob_webcam for name "sender".
                values.add(JsonParser.parseString(request.substring(request.indexOf('{'))).getAsJsonObject()
                        .get(name).getAsString());
            }
        }
        return values;
    }

    private static boolean connected(String connection) {
        // Needs the exact log text, spacing included, that the activity writes for a CONNECTED
        // state.
        return ShadowLog.getLogsForTag("PeerVideoActivity").stream()
                .anyMatch(log -> log.msg.equals("IceConnectionState:CONNECTED,   connection:" + connection));
    }

    /** Runs the main looper, in step with the clock, until done. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The real sleep gives the socket and server threads time to run between looper steps.
            Thread.sleep(10);
            long step = System.currentTimeMillis();
            // Advances the main looper's clock by 10 ms and runs the tasks that fall due; the time
            // this takes is checked against longest.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            longest = Math.max(longest, System.currentTimeMillis() - step);
        }
    }
}
