/*
 * Plays the server side of SmpClient by hand: the test accepts the client's connection on a local
 * ServerSocket, then writes raw frames to it or reads its requests. A frame is a 4-byte
 * little-endian length followed by that many bytes of a serialized Smp.Datagram. Datagrams the
 * client decodes reach _received through the registered listener. The test waits on that queue
 * with timeouts, so a datagram that never arrives fails the test instead of blocking it.
 */
package ru.norrezo.wmsmobile.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.norrezo.wmsmobile.infrastructure.logger.Logger;
import ru.norrezo.wmsmobile.infrastructure.settings.LogSettings;

/** SmpClientBase framing and SmpClient's reply check, against a raw socket the test writes to. */
@RunWith(RobolectricTestRunner.class)
public class SmpClientBaseTest {
    private ServerSocket _listener;
    private Socket _server;
    private SmpClient _client;
    private final BlockingQueue<Smp.Datagram> _received = new LinkedBlockingQueue<>();

    @Before
    public void connect() throws Exception {
        Logger.setSettings(LogSettings.getDefault());
        // Port 0 lets the system pick a free port. The client connects into the listener's
        // backlog, so accept() below returns at once.
        _listener = new ServerSocket(0);
        _client = new SmpClient(RuntimeEnvironment.getApplication(), "127.0.0.1", _listener.getLocalPort(), 2000);
        assertTrue(_client.initializeConnection());
        _server = _listener.accept();
        _client.addDatagramReceivedListener(new SmpClientBase.IDatagramReceivedListener() {
            @Override
            public void processDatagram(Smp.Datagram dtg) {
                _received.add(dtg);
            }
        });
    }

    @After
    public void close() throws Exception {
        _client.disconnect();
        _server.close();
        _listener.close();
    }

    private static Smp.Datagram error(String text) {
        return Smp.Datagram.newBuilder().setErrorMessage(Smp.ErrorMessage.newBuilder().setText(text)).build();
    }

    /**
     * The size is passed apart from the body so a test can announce a length that does not match
     * it, such as -1. A 10-byte body gives 14 bytes starting 0A 00 00 00.
     */
    private static byte[] frame(int size, byte[] body) {
        return ByteBuffer.allocate(4 + body.length).order(ByteOrder.LITTLE_ENDIAN).putInt(size).put(body).array();
    }

    private static byte[] frame(Smp.Datagram datagram) {
        byte[] body = datagram.toByteArray();
        return frame(body.length, body);
    }

    private void send(byte[] bytes, int from, int to) throws Exception {
        OutputStream out = _server.getOutputStream();
        out.write(bytes, from, to - from);
        out.flush();
        // The pause lets the client read each chunk before the next arrives, so one frame can
        // reach it over several reads.
        Thread.sleep(100);
    }

    private String nextText() throws Exception {
        Smp.Datagram datagram = _received.poll(5, TimeUnit.SECONDS);
        return datagram == null ? null : datagram.getErrorMessage().getText();
    }

    @Test
    public void framesAreAssembledAcrossReadsAndEmptyBodiesSkipped() throws Exception {
        byte[] split = frame(error("разрезанный"));
        // The cuts at 2 (inside the length) and at 7 (three bytes into the body) force both the
        // header and the body to be put together across reads.
        send(split, 0, 2);
        send(split, 2, 7);
        send(split, 7, split.length);
        assertEquals("разрезанный", nextText());

        ByteBuffer two = ByteBuffer.allocate(100);
        // Three frames go out in one write, the middle one with size 0. Only the two non-empty
        // frames may come out, which the final 200 ms poll confirms.
        two.put(frame(error("первый"))).put(frame(0, new byte[0])).put(frame(error("второй")));
        send(two.array(), 0, two.position());
        assertEquals("первый", nextText());
        assertEquals("второй", nextText());
        assertNull(_received.poll(200, TimeUnit.MILLISECONDS));
    }

    private void awaitDisconnected() throws Exception {
        // Polls at most 50 times 20 ms, about one second, for the client to notice the disconnect.
        for (int i = 0; i < 50 && _client.getConnectedState(); i++)
            Thread.sleep(20);
        assertFalse(_client.getConnectedState());
    }

    /** Reads one request off the server's side of the socket. */
    private void readRequest() throws Exception {
        DataInputStream in = new DataInputStream(_server.getInputStream());
        byte[] header = new byte[4];
        in.readFully(header);
        // Reads the length, then discards exactly that many bytes, so the whole request is
        // consumed.
        in.readFully(new byte[ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt()]);
    }

    @Test
    public void negativeSizeEndsTheConnection() throws Exception {
        send(frame(-1, new byte[0]), 0, 4);
        awaitDisconnected();
        // The timeout turns a client that kept its socket open into a read error instead of a
        // hang; -1 means the client closed its end.
        _server.setSoTimeout(2000);
        assertEquals(-1, _server.getInputStream().read());
    }

    @Test
    public void replyOfAnotherTypeRaisesTheServersError() throws Exception {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    readRequest();
                    _server.getOutputStream().write(frame(error("Операция не найдена")));
                } catch (Exception e) {
                }
            }
        }).start();
        try {
            _client.loadOperation(true, true);
            fail();
        } catch (CommunicationException e) {
            // The server answered the load request with an ErrorMessage, so the exception's
            // message starts with that text.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Операция не найдена"));
        }
    }

    /**
     * The server closing its side ends the connection; an exchange that fails meanwhile leaves the
     * one still waiting for its reply marked as running.
     */
    @Test
    public void serverClosingItsSideEndsTheConnectionAndNotTheRunningExchange() throws Exception {
        Thread load = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    _client.loadOperation(true, true);
                } catch (CommunicationException e) {
                }
            }
        });
        load.start();
        // Reading the request first makes sure it was sent, so the load is waiting for its reply
        // when the socket closes.
        readRequest();
        _server.close();
        awaitDisconnected();
        try {
            _client.sendState(true);
            fail();
        } catch (CommunicationException e) {
        }
        assertTrue(_client.isCommunicationActive());
        load.join();
        // The flag clears only after loadOperation itself has returned.
        assertFalse(_client.isCommunicationActive());
    }
}
