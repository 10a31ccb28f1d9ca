/*
 * Tests check what MainActivity tells the server when the language changes and when it pauses and
 * resumes, and check that the menu opens the settings screen. setUp opens a localhost server
 * socket whose daemon thread serves a single connection. Each frame is a 4-byte little-endian
 * length followed by an Smp.Datagram. The thread records ChangeLanguage code pages and Status
 * states in blocking queues and replies to every command except Start. Tests start the activity
 * and poll those queues through next, which pumps the schedulers the same way waitFor does.
 * tearDown closes the socket, which makes the thread's accept or read fail and ends it.
 */
package ru.norrezo.wmsmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import ru.norrezo.wmsmobile.communication.Smp;
import ru.norrezo.wmsmobile.infrastructure.ServiceLocator;
import ru.norrezo.wmsmobile.infrastructure.settings.AppSettings;
import ru.norrezo.wmsmobile.infrastructure.settings.SettingsActivity;
import ru.norrezo.wmsmobile.infrastructure.settings.SettingsManager;

/** The settings screen seen from MainActivity: the menu opens it, the language reaches the server; so do pause and resume. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.LEGACY)
public class MainActivitySettingsTest {
    /**
     * Filled by the server thread and drained by the test thread; LinkedBlockingQueue allows both
     * at once.
     */
    private final BlockingQueue<String> _codePages = new LinkedBlockingQueue<>();
    private final BlockingQueue<Boolean> _states = new LinkedBlockingQueue<>();
    private ServerSocket _server;
    private ActivityController<MainActivity> _controller;

    /** Decodes the app's frames, notes every ChangeLanguage code page and Status state, and answers all but Start. */
    @Before
    public void setUp() throws Exception {
        // Port 0 with backlog 1, bound to the loopback address only.
        _server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // Only one connection is accepted; the loop serves that socket until a read or
                // write fails.
                try (Socket socket = _server.accept()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    OutputStream out = socket.getOutputStream();
                    byte[] header = new byte[4];
                    while (true) {
                        in.readFully(header);
                        // The length is little-endian: header bytes 05 00 00 00 give a 5-byte
                        // body.
                        byte[] body = new byte[ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt()];
                        in.readFully(body);
                        Smp.Command command = Smp.Datagram.parseFrom(body).getCommand();
                        // Start gets no reply at all. Every other command gets a Response, which
                        // stays empty for ChangeLanguage.
                        if (command.hasStartCommand())
                            continue;
                        if (command.hasChangeLanguageCommand())
                            _codePages.add(command.getChangeLanguageCommand().getCodePage());
                        Smp.Response.Builder response = Smp.Response.newBuilder();
                        if (command.hasPingCommand())
                            response.setPingResponse(Smp.PingResponse.getDefaultInstance());
                        if (command.hasStatusCommand()) {
                            _states.add(command.getStatusCommand().getState());
                            response.setStatusResponse(Smp.StatusResponse.getDefaultInstance());
                        }
                        byte[] reply = Smp.Datagram.newBuilder().setResponse(response).build().toByteArray();
                        // Replies use the same framing: a 4-byte little-endian length, then the
                        // datagram bytes.
                        out.write(ByteBuffer.allocate(4 + reply.length).order(ByteOrder.LITTLE_ENDIAN).putInt(reply.length).put(reply).array());
                    }
                } catch (Exception e) {
                    // connection closed
                }
            }
        });
        // A daemon thread cannot keep the JVM alive if it is still blocked when the run ends.
        thread.setDaemon(true);
        thread.start();
    }

    @After
    public void tearDown() throws Exception {
        if (_controller != null)
            _controller.pause().stop().destroy();
        _server.close();
        ServiceLocator.disposeInstance();
        // The static activity instance and the scanner worker are reset so the next test starts
        // without them.
        MainActivity.Instance = null;
        WmsMobileApplication.setScannerWorker(null);
    }

    private static SettingsManager manager() {
        return new SettingsManager(RuntimeEnvironment.getApplication());
    }

    /** Starts MainActivity on a profile with the given language, pointed at the test's server. */
    private MainActivity start(int languageIndex) {
        AppSettings settings = AppSettings.getDefault();
        settings.Profiles.get(settings.Profile).Server.Port = _server.getLocalPort();
        // The language index is saved with the profile, so the start sends its code page.
        settings.Profiles.get(settings.Profile).LanguageIndex = languageIndex;
        manager().setAppSettings(settings);
        _controller = Robolectric.buildActivity(MainActivity.class).setup();
        return _controller.get();
    }

    private String nextCodePage() throws Exception {
        return next(_codePages);
    }

    private static <T> T next(BlockingQueue<T> queue) throws Exception {
        // Same polling as waitFor, but a timeout returns null instead of failing; poll takes the
        // head of the queue.
        for (int i = 0; i < 500 && queue.isEmpty(); i++) {
            Robolectric.flushBackgroundThreadScheduler();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return queue.poll();
    }

    @Test
    public void pauseAndResumeTellTheServer() throws Exception {
        start(0);
        // Consuming the start's code page first ensures the start has reached the server before
        // pausing.
        nextCodePage();
        _controller.pause();
        // Pause must send Status false, and resume must send Status true.
        assertTrue(arrives(_states, false));
        _controller.resume();
        assertTrue(arrives(_states, true));
    }

    /** Whether that state reaches the server; the start may have sent one before. */
    private static boolean arrives(BlockingQueue<Boolean> states, Boolean state) throws Exception {
        // Drains states until one matches. An earlier state from the start is skipped, and a null
        // from next after its timeout ends the search with false.
        for (Boolean next = next(states); next != null; next = next(states)) {
            if (next.equals(state))
                return true;
        }
        return false;
    }

    @Test
    public void languageCodePageReachesServer() throws Exception {
        MainActivity activity = start(1);
        // Index 1 sends code page "1252". applyLanguageSettings(0) then sends "1251" on the same
        // connection without restarting the activity.
        assertEquals("1252", nextCodePage());
        activity.applyLanguageSettings(0);
        assertEquals("1251", nextCodePage());
    }

    @Test
    public void mainMenuOpensSettingsAndBackTakesSavedProfile() throws Exception {
        MainActivity activity = start(0);
        nextCodePage();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // The click must start an activity whose intent names SettingsActivity.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());

        // The saved settings are edited directly, as the settings screen would save them.
        AppSettings settings = manager().getAppSettings();
        settings.Profiles.get(settings.Profile).Server.HostName = "localhost";
        settings.Profiles.get(settings.Profile).Log.Commands = false;
        manager().setAppSettings(settings);
        // This runs the lifecycle of returning from another activity; the resume must pick up the
        // saved host and log switch.
        _controller.pause().stop().restart().start().resume();
        assertEquals("localhost", WmsMobileApplication.getProfileSettings().Server.HostName);
        assertFalse(WmsMobileApplication.getProfileSettings().Log.Commands);
    }
}
