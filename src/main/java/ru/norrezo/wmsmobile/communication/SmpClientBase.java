/*
 * Keeps one TCP connection to an SMP server and exchanges protobuf Smp.Datagram messages, each
 * framed by a four-byte little-endian length prefix. initializeConnection must run first: it
 * connects with a timeout, makes the channel non-blocking and starts a daemon thread that selects
 * on the channel, rebuilds frames from reads of at most 1024 bytes and passes each parsed datagram
 * to the datagram listeners. sendDatagram writes a frame and blocks for a reply by registering a
 * listener and waiting on _getResponseMonitor, which the listen thread notifies;
 * sendDatagramWithoutResponse only writes. disconnect closes the channel, which also ends the
 * listen thread.
 */
package ru.norrezo.wmsmobile.communication;

import android.content.Context;

import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import ru.norrezo.wmsmobile.R;
import ru.norrezo.wmsmobile.infrastructure.logger.Logger;

public class SmpClientBase {
    /**
     * Wall-clock time in milliseconds of the latest sendDatagram activity, shared by all
     * instances; it is set on entry, after the frame is written and after the reply wait ends.
     */
    public static long lastDtagramCall;

    /**
     * Called on the listen thread for every parsed incoming datagram; sendDatagram uses one to
     * capture its reply.
     */
    interface IDatagramReceivedListener {
        void processDatagram(Smp.Datagram dtg);
    }
    /**
     * Called when a read or write fails, or when an incoming frame body does not parse as a
     * datagram.
     */
    interface IConnectionErrorListener
    {
        void handleError();
    }
    /**
     * initializeConnection registers one that sets the stop flag and then disconnects.
     */
    interface IConnectionClosingListener
    {
        void handleClose();
    }

    private Context _context;
    private String _hostname;
    private int _port;
    /**
     * Milliseconds, used both as the connect timeout and as the reply wait in sendDatagram; 0
     * makes both wait with no limit.
     */
    private int _waitTimeout;

    /**
     * Capacity of _readBuffer; longer frames are assembled across several reads in the listen
     * thread's body array.
     */
    private final int BUFFER_LENGTH = 1024;
    /**
     * Select timeout in milliseconds, so the listen loop rechecks its stop flags at least once a
     * second even with no incoming data.
     */
    private final int READ_TIMEOUT = 1000;

    /**
     * Each list stays null until its first add; removing from a null list only logs an error.
     */
    private Vector<IConnectionErrorListener> _errorListeners;
    private Vector<IConnectionClosingListener> _closingListeners;
    private Vector<IDatagramReceivedListener> _datagramReceivedListeners;

    private SocketChannel   _channel;
    private ByteBuffer      _readBuffer;
    private Selector        _channelReadSelector;
    private Thread          _listenThread;
    private volatile boolean _isConnected;
    private boolean _isInitialized;
    /**
     * Stops the listen loop when set; cleared just before a new listen thread starts.
     */
    private volatile boolean _needStopListen;
    /**
     * Guards writes to the channel and the handoff of a reply from the listen thread to a waiting
     * sendDatagram.
     */
    private final Object _getResponseMonitor = new Object();

    public SmpClientBase(Context context, String hostname, int port, int waitTimeout)
    {
        // Only hostname and port are checked; context and waitTimeout are stored as given, and
        // port accepts the full range 0 to 65535.
        if(hostname == null || hostname.isEmpty())
            throw new IllegalArgumentException("hostname");
        if(port < 0 || port > 65535)
            throw new IllegalArgumentException("port");

        _context = context;
        _hostname = hostname;
        _port = port;
        _waitTimeout = waitTimeout;
        this._readBuffer = ByteBuffer.allocate(BUFFER_LENGTH);
    }

    public Context getContext()
    {
        return this._context;
    }

    public String getHostName()
    {
        return _hostname;
    }

    public int getPort()
    {
        return _port;
    }

    public int getWaitTimeout(){return _waitTimeout;}

    public void addConnectionErrorListener(IConnectionErrorListener listener)
    {
        if(_errorListeners == null)
            _errorListeners = new Vector<>();
        _errorListeners.add(listener);
    }
    public void removeConnectionErrorListener(IConnectionErrorListener listener)
    {
        if(_errorListeners == null)
            Logger.traceError(this.getClass(), _context.getString(R.string.common_attemt_to_remove_handler_from_empty_sequence));
        else
            _errorListeners.remove(listener);
    }
    private void onConnectionError()
    {
        // Listeners run synchronously on the calling thread: the listen thread for read and parse
        // errors, the sending thread for write errors.
        if(_errorListeners == null || _errorListeners.isEmpty())
            return;

        for (Enumeration<IConnectionErrorListener> iter = _errorListeners.elements(); iter.hasMoreElements(); )
        {
            iter.nextElement().handleError();
        }
    }

    public void addConnectionClosingListener(IConnectionClosingListener listener)
    {
        if(_closingListeners == null)
            _closingListeners = new Vector<>();
        _closingListeners.add(listener);
    }
    public void removeConnectionClosingListener(IConnectionClosingListener listener)
    {
        if(_closingListeners == null)
            Logger.traceError(this.getClass(), _context.getString(R.string.common_attemt_to_remove_handler_from_empty_sequence));
        else
            _closingListeners.remove(listener);
    }
    private void onConnectionClosing()
    {
        if(_closingListeners == null || _closingListeners.isEmpty())
            return;

        for (Enumeration<IConnectionClosingListener> iter = _closingListeners.elements(); iter.hasMoreElements(); )
        {
            iter.nextElement().handleClose();
        }
    }

    void addDatagramReceivedListener(IDatagramReceivedListener listener)
    {
        if (_datagramReceivedListeners == null)
            _datagramReceivedListeners = new Vector<>();
        _datagramReceivedListeners.add(listener);
    }
    void removeDatagramReceivedListener(IDatagramReceivedListener listener)
    {
        if(_datagramReceivedListeners == null)
            Logger.traceError(this.getClass(), _context.getString(R.string.common_attemt_to_remove_handler_from_empty_sequence));
        else
            _datagramReceivedListeners.remove(listener);
    }
    private void onDatagramReceived(Smp.Datagram datagram)
    {
        if(_datagramReceivedListeners == null || _datagramReceivedListeners.isEmpty())
            return;

        // A copy, since sendDatagram may remove its listener meanwhile.
        for (Enumeration<IDatagramReceivedListener> iter = new Vector<>(_datagramReceivedListeners).elements(); iter.hasMoreElements(); )
        {
            iter.nextElement().processDatagram(datagram);
        }
    }

    /**
     * True only after initializeConnection completed and while no disconnect or read or write
     * failure has cleared _isConnected.
     */
    public boolean getConnectedState()
    {
        return this._isConnected && this._isInitialized;
    }

    /**
     * Returns true on success; any failure, such as an unresolved host or a connect timeout,
     * closes the channel and is rethrown as an IOException carrying only the original message.
     */
    public boolean initializeConnection() throws IOException
    {
        try
        {
            this._channel = SocketChannel.open();
            addConnectionClosingListener(new IConnectionClosingListener() {
                @Override
                public void handleClose() {
                    _needStopListen = true;
                    disconnect();
                }
            });
            // The connect blocks for at most _waitTimeout milliseconds; the channel is made
            // non-blocking only afterwards, as a Selector registration requires.
            this._channel.configureBlocking(true);
            this._channel.socket().connect(new InetSocketAddress(_hostname, _port), _waitTimeout);
            this._isConnected = true;
            this._channel.configureBlocking(false);
            this._channelReadSelector = Selector.open();
            this._channel.register(this._channelReadSelector, SelectionKey.OP_READ);
            // _isConnected is set before this call because the listen loop exits at once while it
            // is false.
            listen();
            this._isInitialized = true;
        }
        catch (Throwable e)
        {
            Logger.traceError(this.getClass(), e);
            // The channel opened above is closed again.
            disconnect();
            throw new IOException(e.getMessage());
        }

        return _isInitialized;
    }
    /**
     * Starts the reader thread, which runs until _needStopListen is set or _isConnected clears,
     * checked between selects.
     */
    private void listen()
    {
        Logger.traceLine(this.getClass(), this._context.getString(R.string.smp_client_start_listening));

        // The reassembly state below lives in the runnable, so a partial frame survives between
        // reads but not into a new listen thread.
        _listenThread = new Thread(new Runnable(){

            private final int FRAME_HEADER_SIZE = 4;
            private byte[] _header = new byte[FRAME_HEADER_SIZE];
            private byte[] _body;
            // Header bytes still missing; 0 means a body is being read.
            private int _headerBytesToRead = FRAME_HEADER_SIZE;
            private int _bodySize;
            private int _bodyBytesToRead;

            private void processReceive()
            {
                // After flip the position is 0, so the limit is the count of unread bytes; the
                // loop may decode several frames from one read.
                int rewindedAmount = _readBuffer.limit();

                while(rewindedAmount > 0)
                {
                    //читаем размер тела фрейма из заддекларированных четырёх байт
                    if(_headerBytesToRead > 0) {
                        int rlen = Math.min(rewindedAmount, _headerBytesToRead);
                        // Stores after the header bytes already held, so a header split over two
                        // reads is joined in order.
                        _readBuffer.get(_header, FRAME_HEADER_SIZE - _headerBytesToRead, rlen);
                        _headerBytesToRead -= rlen;
                        rewindedAmount -= rlen;

                        //если не всё заголовок получен, выходим - ждём, когда всё появится
                        if (_headerBytesToRead > 0) return;
                        //заголовок получен целиком - извлекаем из него размер тела
                        byte[] tmpBuf = new byte[FRAME_HEADER_SIZE];
                        // The length is little-endian: header bytes 05 00 00 00 are reversed to 00
                        // 00 00 05 and read as big-endian 5.
                        tmpBuf[0] = _header[3];
                        tmpBuf[1] = _header[2];
                        tmpBuf[2] = _header[1];
                        tmpBuf[3] = _header[0];
                        //нельзя напрямую преобразовать - обратное байт-порядку
                        int bodySize = ByteBuffer.wrap(tmpBuf).getInt();
                        // For example header bytes 00 00 00 80 give a negative size; the
                        // connection is then closed without notifying the error listeners.
                        if (bodySize < 0) {
                            Logger.traceError(this.getClass(), _context.getString(R.string.smp_client_incorrect_datagram_size));
                            _needStopListen = true;
                            disconnect();
                            return;
                        }

                        //если тело размера 0, просто сбрасываем заголовок и ждём следующий фрейм
                        if (bodySize == 0) {
                                Arrays.fill(_header, (byte) 0);
                                _headerBytesToRead = FRAME_HEADER_SIZE;
                        }
                        //если тело фрейма ненулевое, начинаем читать его
                        else {
                                // freeMemory counts only the unused part of the heap already
                                // allocated.
                                long freeMem = Runtime.getRuntime().freeMemory();
                                if (freeMem < bodySize) {
                                    Logger.traceError(this.getClass(), "Размер входящих данных превышает объём доступной для приложения памяти. Размер данных: " + bodySize + " байт. Доступно: " + freeMem + " байт.");
                                    _needStopListen = true;
                                    disconnect();
                                    return;
                                }
                                _body = new byte[bodySize];
                                _bodySize = bodySize;
                                _bodyBytesToRead = bodySize;
                        }
                    }

                    // Also reached in the same pass right after a header completes, when the
                    // remaining bytes start the body; skipped for a zero-size body because
                    // _bodyBytesToRead stays 0.
                    if (rewindedAmount > 0 && _bodyBytesToRead > 0) {
                        //если тело даграммы ещё не дочитано целиком, читать, пока оно не будет получено полностью
                        int rlen = Math.min(rewindedAmount, _bodyBytesToRead);
                        // The offset is the count already stored: a 1500-byte body with 1020 bytes
                        // in the first read stores them at offset 0 and the other 480 at offset
                        // 1020 on the next pass.
                        _readBuffer.get(_body, _bodySize - _bodyBytesToRead, rlen);
                        _bodyBytesToRead -= rlen;
                        rewindedAmount -= rlen;

                        //если не всё тело получено, выходим и ждём, когда придёт продолжение
                        if(_bodyBytesToRead > 0) return;

                        //свершилось! тело фрейма получено полностью. Отсылаем:
                        Smp.Datagram datagram;
                        try {
                            // Listeners run here on the listen thread, so a slow listener delays
                            // reading; after a parse error the state below still resets and
                            // reading continues with the next header.
                            datagram = Smp.Datagram.parseFrom(_body);
                            onDatagramReceived(datagram);
                        } catch (InvalidProtocolBufferException e) {
                            //байты пришли неверные - сообщаем об ошибке соединения
                            onConnectionError();
                        }

                        Arrays.fill(_header, (byte) 0);
                        _headerBytesToRead = FRAME_HEADER_SIZE;
                        _body = null;
                        _bodyBytesToRead = 0;
                        _bodySize = 0;}
                }
            }

            @Override
            public void run() {
                while (!_needStopListen && _isConnected)
                {
                    try {
                        // Returns 0 after READ_TIMEOUT with no data, and the loop condition is
                        // then checked again.
                        int updatedKeysCount = _channelReadSelector.select(READ_TIMEOUT);
                        if(updatedKeysCount < 1)
                            //никаких событий не произошло - ошибка или таймаут. Заново взводим
                            continue;

                        Iterator<SelectionKey> iter = _channelReadSelector.selectedKeys().iterator();
                        // Only one channel is registered, so one key is taken; removing it lets
                        // the next select count it again as ready.
                        SelectionKey selectionKey = iter.next();
                        iter.remove();

                        if (selectionKey.isReadable()) {
                            // The channel is non-blocking, so read returns at once with what is
                            // available, up to the buffer's free space.
                            int rlen = ((SocketChannel) selectionKey.channel()).read(_readBuffer);
                            // Reading continues until read returns 0 (nothing more available) or
                            // -1 (end of stream).
                            while (rlen > 0) {
                                //перемотать в начало для считывания
                                _readBuffer.flip();

                                // processReceive consumes every flipped byte unless it
                                // disconnected, so compact leaves the buffer empty for the next
                                // read.
                                processReceive();

                                // очистить буфер для следующей порции данных
                                _readBuffer.compact();

                                rlen = ((SocketChannel) selectionKey.channel()).read(_readBuffer);
                            }
                            // The server closed its side: listening stops and the channel is
                            // closed.
                            if (rlen < 0) {
                                Logger.traceDebug(this.getClass().getSimpleName(), "Сервер закрыл соединение.");
                                _needStopListen = true;
                                disconnect();
                            }
                        }
                    } catch (CancelledKeyException e) {
                        // disconnect closed the channel after select had handed over its key: the
                        // loop ends as for any disconnect, with no connection error reported.
                        break;
                    }  catch (IOException e) {
                        Logger.traceError(this.getClass().getSimpleName(), "Ошибка при чтении из канала. " + e.getClass().getSimpleName() + ": " + e.getMessage());
                        onConnectionError();
                        _needStopListen = true;
                        break;
                    }
                }
                // Cleared on every exit path, so getConnectedState turns false once the thread
                // ends.
                _isConnected = false;
                Logger.traceDebug(this.getClass().getSimpleName(), "Поток прослушивания входящих датаграмм завершил работу.");
            }
        });
        // Daemon, so this thread alone does not keep the process alive.
        this._listenThread.setDaemon(true);
        // Cleared before start, so a stop flag left from an earlier connection does not end the
        // new loop at once.
        this._needStopListen = false;
        this._listenThread.start();
    }

    /**
     * Builds the outgoing frame: the body length as four bytes lowest first, matching the reversal
     * in the reader, then the body; a 300-byte body starts 2C 01 00 00. The flip makes writes
     * begin at the length.
     */
    private ByteBuffer getDatagramData(Smp.Datagram datagram)
    {
        byte[] body = datagram.toByteArray();

        ByteBuffer buffer = ByteBuffer.allocate(4 + body.length);
        buffer.clear();

        buffer.put((byte)(body.length >> 0));
        buffer.put((byte)(body.length >> 8));
        buffer.put((byte)(body.length >> 16));
        buffer.put((byte)(body.length >> 24));
        buffer.put(body);
        buffer.flip();

        return buffer;
    }

    /**
     * Writes under _getResponseMonitor so its frame cannot interleave with one written by
     * sendDatagram. On the non-blocking channel a write may take only part of the buffer, so the
     * loop repeats until all is sent. On failure it reports the error, clears _isConnected and
     * returns false; the channel stays open.
     */
    protected boolean sendDatagramWithoutResponse(Smp.Datagram datagram)
    {
        ByteBuffer buffer = getDatagramData(datagram);

        try
        {
            synchronized (this._getResponseMonitor)
            {
                while (buffer.hasRemaining()) {
                    this._channel.write(buffer);
                }
            }
            return true;
        }
        catch (SocketException e) {
            Logger.traceError(this.getClass().getSimpleName(), "Ошибка при записи в канал " + e.getMessage());
            onConnectionError();
            _isConnected = false;
        }
        catch (IOException e)
        {
            Logger.traceError(this.getClass().getSimpleName(), "Ошибка при записи в канал " + e.getMessage());
            onConnectionError();
            _isConnected = false;
        }

        return false;
    }

    /**
     * Returns the reply, or null on timeout, interruption, disconnect or write failure. The class
     * lock lets only one request wait at a time across all instances, and whichever datagram
     * arrives during the wait is taken as the reply.
     */
    protected Smp.Datagram sendDatagram(Smp.Datagram datagram)
    {
        lastDtagramCall = (new Date()).getTime();
        synchronized (SmpClientBase.class)
        {
            ByteBuffer buffer = getDatagramData(datagram);

            Smp.Datagram resp = null;
            try {
                // The monitor is held from registering the listener through the write, so a reply
                // cannot be handed over before wait starts: the listen thread blocks in
                // processDatagram until wait releases the monitor.
                synchronized (this._getResponseMonitor) {

                    SmpClientBase.ResponseWaiterDatagramReceivedListener respListener = new SmpClientBase.ResponseWaiterDatagramReceivedListener();
                    addDatagramReceivedListener(respListener);
                    while (buffer.hasRemaining()) {
                        this._channel.write(buffer);
                    }
                    lastDtagramCall = (new Date()).getTime();

                    try {
                        // Waits at most _waitTimeout ms; with 0 it waits until notified.
                        this._getResponseMonitor.wait(_waitTimeout);
                    } catch (InterruptedException e) {
                        Logger.traceDebug(this.getClass().getSimpleName(), "Ожидание ответа прервано. " + e.getMessage());
                    }
                    lastDtagramCall = (new Date()).getTime();
                    // After a disconnect the response is returned even if null, with no timeout
                    // log; while connected a null response means the wait ran out.
                    if (!this._isConnected || respListener.getResponse() != null)
                        resp = respListener.getResponse();
                    else
                        Logger.traceError(this.getClass(), _context.getString(R.string.smp_client_wait_timeout_exceed) + ", время ожидания: " + this._waitTimeout + "мс.");

                    // Removed while the monitor is still held; a dispatch working from an earlier
                    // copy of the list can still reach this listener but no longer affects this
                    // call.
                    removeDatagramReceivedListener(respListener);
                }
            } catch (IOException e) {
                // The write failure is reported and the channel closed, which also stops the
                // listen thread.
                Logger.traceError(this.getClass().getSimpleName(), "Ошибка при отправке датаграммы. " + e.getClass().getSimpleName() + " " + e.getMessage());
                onConnectionError();
                this.disconnect();
            }
            return resp;
        }
    }

    /**
     * Clears _isInitialized, making getConnectedState false, then notifies the error listeners;
     * the Throwable is not used.
     */
    private void handleError(Throwable e)
    {
        _isInitialized = false;
        onConnectionError();
    }

    public void disconnect()
    {
        try {
            // Cleared before closing so the listen loop ends on its next check; a later call finds
            // the channel closed and closes nothing.
            _isConnected = false;
            if(_channel != null && _channel.isOpen())
                _channel.close();
        } catch (IOException e) {
            Logger.traceError(this.getClass().getSimpleName(), "Ошибка при выполнении метода disconnect " + e.getMessage());
        }
    }

    /**
     * Holds the datagram captured for one sendDatagram call; a later datagram overwrites an
     * earlier one.
     */
    private class ResponseWaiterDatagramReceivedListener implements IDatagramReceivedListener
    {
        private Smp.Datagram _response;
        public ResponseWaiterDatagramReceivedListener()
        {
        }

        public Smp.Datagram getResponse()
        {
            return _response;
        }

        @Override
        public void processDatagram(Smp.Datagram datagram) {
            synchronized (_getResponseMonitor)
            {
                _response = datagram;
                // Wakes the sendDatagram waiting on this instance's monitor; the class lock in
                // sendDatagram lets at most one wait at a time.
                _getResponseMonitor.notify();
            }
        }
    }

}
