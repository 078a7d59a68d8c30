package com.ralronia.aegis.core.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralronia.aegis.core.network.ServerOverrideInterceptor;
import com.ralronia.aegis.stubs.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PlaybackSessionTest {

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(0).start();
        System.setProperty(ServerOverrideInterceptor.PROPERTY, server.url());
    }

    @After
    public void stopServer() {
        System.clearProperty(ServerOverrideInterceptor.PROPERTY);
        server.close();
    }

    /**
     * Creates a session through the shared manager. The playback info and OTP are derived from
     * mediaId, so the registration body can be checked against them.
     */
    private static Session create(String mediaId) {
        return PlaybackSessionManager.getInstance().createSession(RuntimeEnvironment.getApplication(),
                mediaId, "info-" + mediaId, "otp-" + mediaId, "dark", false, true, null);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms for up to 200 tries, about 10 s, then asserts the condition, so a
        // timeout fails the test instead of hanging.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void sessionIsCreatedThenUpdatedUnderItsId() throws Exception {
        Session session = create("v1");
        session.sendEvent(new JSONObject().put("type", "play")); // waits for the session's id

        await(() -> server.sessions.sessions.size() == 1);
        String id = server.sessions.sessions.keySet().iterator().next();
        List<String> kept = server.sessions.sessions.get(id);
        // The kept list holds the registration body first and then one entry per update, so the
        // queued play event brings it to two.
        await(() -> kept.size() == 2);
        session.sendMarker("seek", "{\"to\":10}");
        session.close();
        // Closing the session is expected to send the seek marker as a third entry, which makes
        // two PATCH requests in all.
        await(() -> kept.size() == 3);
        assertEquals(session.sessionInfo.toString(), kept.get(0));
        JSONObject embed = new JSONObject(kept.get(0)).getJSONObject("embedInfo");
        assertEquals("info-v1", embed.getString("playbackInfo"));
        assertEquals("otp-v1", embed.getString("otp"));
        assertEquals(id, session.sessionId);
        assertEquals(2, server.received("PATCH", "/api/sessions/" + id).size());
        assertEquals("play", new JSONObject(kept.get(1)).getJSONArray("events").getJSONObject(0).getString("type"));
        assertEquals("seek", new JSONObject(kept.get(2)).getJSONArray("markers").getJSONObject(0).getString("event"));
    }

    @Test
    public void refusedSessionSendsNoUpdates() throws Exception {
        // With the registration path refused, the session is expected to keep the id it had
        // locally.
        server.refusing.add("/api/sessions");
        Session session = create("v2");
        String localId = session.sessionId;
        session.sendEvent(new JSONObject().put("type", "play"));
        session.close();

        await(() -> server.received("PUT", "/api/sessions").size() == 1);
        // Waits another half second so that any late update would have arrived before checking
        // that only the one PUT was received.
        Thread.sleep(500);
        assertEquals(1, server.received().size());
        assertEquals(localId, session.sessionId);
    }
}
