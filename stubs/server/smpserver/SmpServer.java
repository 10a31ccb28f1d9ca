// Stand-in for the SMP server that communication/SmpClient talks to: serves forms and data from a hand-written JSON file.
package smpserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.norrezo.wmsmobile.communication.Bcl;
import ru.norrezo.wmsmobile.communication.Smp;

/**
 * Usage: SmpServer [port] data.json [pictureDir]. Data file: {"operation": Smp.Operation, "forms": [Smp.OperationForm],
 * "dynamicForms": [{"when": {name: value}, "form": Smp.OperationForm}], "data": [{"correlationId": id, "when": {...}, "result": {name: value}}]},
 * messages in protobuf JSON form; the server links forms to their items, menus and operation itself.
 * GetDynamicForm and GetData answer with the first entry whose every "when" pair is among the request's current values
 * (and, for data, whose correlationId, when given, is the request's); no such entry gives no form, no result values.
 */
public class SmpServer {
    private static final int MAX_CONNECTIONS = 16;
    private static final int MAX_FRAME = 1 << 20;

    private static class Entry {
        Map<String, String> when = new HashMap<>();
        String correlationId;
        Smp.OperationForm form;
        List<Smp.KeyValuePair_String_String> result = new ArrayList<>();
    }

    private final ServerSocket _socket;
    private final File _pictureDir;
    private final Smp.Operation _operation;
    private final List<Smp.OperationForm> _forms = new ArrayList<>();
    private final List<Entry> _dynamicForms = new ArrayList<>();
    private final List<Entry> _data = new ArrayList<>();
    private final Set<Socket> _clients = Collections.synchronizedSet(new HashSet<Socket>());
    private final ExecutorService _pool = Executors.newFixedThreadPool(MAX_CONNECTIONS, r -> {
        Thread t = new Thread(r, "smp-connection");
        t.setDaemon(true);
        return t;
    });
    private final Thread _acceptThread;

    public static void main(String[] args) throws Exception {
        int first = args.length > 0 && args[0].matches("\\d+") ? 1 : 0;
        if (args.length <= first) {
            System.err.println("Usage: SmpServer [port] data.json [pictureDir]");
            System.exit(2);
        }
        SmpServer server = start(first == 1 ? Integer.parseInt(args[0]) : 13000, new File(args[first]),
                args.length > first + 1 ? new File(args[first + 1]) : null);
        System.out.println("SMP server stand-in listening on 127.0.0.1:" + server.getPort());
        server._acceptThread.join();
    }

    /** Starts serving at once; port 0 picks a free port. */
    public static SmpServer start(int port, File data, File pictureDir) throws IOException {
        return new SmpServer(port, data, pictureDir);
    }

    private SmpServer(int port, File data, File pictureDir) throws IOException {
        _pictureDir = pictureDir;
        JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        Smp.Operation.Builder operation = Smp.Operation.newBuilder();
        if (root.has("operation"))
            JsonFormat.parser().merge(root.get("operation").toString(), operation);
        _operation = operation.clearForms().build();
        if (root.has("forms"))
            for (JsonElement e : root.getAsJsonArray("forms"))
                _forms.add(parseForm(e));
        if (root.has("dynamicForms"))
            for (JsonElement e : root.getAsJsonArray("dynamicForms"))
                _dynamicForms.add(parseEntry(e.getAsJsonObject()));
        if (root.has("data"))
            for (JsonElement e : root.getAsJsonArray("data"))
                _data.add(parseEntry(e.getAsJsonObject()));

        _socket = new ServerSocket();
        _socket.setReuseAddress(true);
        _socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        _acceptThread = new Thread(this::acceptLoop, "smp-accept");
        _acceptThread.setDaemon(true);
        _acceptThread.start();
    }

    public int getPort() {
        return _socket.getLocalPort();
    }

    public void stop() {
        try {
            _socket.close();
        } catch (IOException e) {
        }
        synchronized (_clients) {
            for (Socket s : _clients)
                try {
                    s.close();
                } catch (IOException e) {
                }
        }
        _pool.shutdownNow();
        try {
            _acceptThread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Smp.OperationForm parseForm(JsonElement json) throws IOException {
        Smp.OperationForm.Builder form = Smp.OperationForm.newBuilder();
        JsonFormat.parser().merge(json.toString(), form);
        return form.build();
    }

    private static Entry parseEntry(JsonObject json) throws IOException {
        Entry entry = new Entry();
        if (json.has("when"))
            for (Map.Entry<String, JsonElement> p : json.getAsJsonObject("when").entrySet())
                entry.when.put(p.getKey(), p.getValue().getAsString());
        if (json.has("correlationId"))
            entry.correlationId = json.get("correlationId").getAsString();
        if (json.has("form"))
            entry.form = parseForm(json.get("form"));
        if (json.has("result"))
            for (Map.Entry<String, JsonElement> p : json.getAsJsonObject("result").entrySet())
                entry.result.add(pair(p.getKey(), p.getValue().getAsString()));
        return entry;
    }

    private static Smp.KeyValuePair_String_String pair(String key, String value) {
        return Smp.KeyValuePair_String_String.newBuilder().setKey(key).setValue(value).build();
    }

    private void acceptLoop() {
        while (!_socket.isClosed()) {
            try {
                final Socket s = _socket.accept();
                _clients.add(s);
                _pool.execute(() -> serve(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Frames as SmpClientBase does: a 4-byte little-endian length, then an Smp.Datagram. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = s.getOutputStream();
            byte[] header = new byte[4];
            while (true) {
                in.readFully(header);
                int size = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt();
                if (size < 0 || size > MAX_FRAME)
                    return;
                byte[] body = new byte[size];
                in.readFully(body);
                Smp.Datagram reply = answer(body);
                if (reply == null)
                    continue;
                byte[] b = reply.toByteArray();
                out.write(ByteBuffer.allocate(4 + b.length).order(ByteOrder.LITTLE_ENDIAN).putInt(b.length).put(b).array());
                out.flush();
            }
        } catch (IOException e) {
            // connection closed
        } finally {
            _clients.remove(socket);
        }
    }

    private Smp.Datagram answer(byte[] body) throws IOException {
        Smp.Command c;
        try {
            c = Smp.Datagram.parseFrom(body).getCommand();
        } catch (InvalidProtocolBufferException e) {
            return error("Неверная датаграмма: " + e.getMessage());
        }
        Smp.Response.Builder r = Smp.Response.newBuilder();
        if (c.hasPingCommand())
            r.setPingResponse(Smp.PingResponse.getDefaultInstance());
        else if (c.hasStartCommand())
            return null;
        else if (c.hasGetKeyCommand())
            r.setGetKeyResponse(Smp.GetKeyResponse.getDefaultInstance());
        else if (c.hasGetFormsCommand())
            r.setGetFormsResponse(getForms());
        else if (c.hasGetFormByNameCommand()) {
            Smp.GetFormByNameCommand g = c.getGetFormByNameCommand();
            Smp.GetFormByNameResponse.Builder f = Smp.GetFormByNameResponse.newBuilder();
            for (Smp.OperationForm form : _forms)
                if (form.getName().equals(g.getOperation()) && form.getIndex() == g.getIndex()) {
                    f.setForm(proxy(1, form, null));
                    break;
                }
            r.setGetFormByNameResponse(f);
        } else if (c.hasGetDynamicFormCommand()) {
            Entry e = choose(_dynamicForms, c.getGetDynamicFormCommand().getCurrentDataList(), null);
            Smp.GetDynamicFormResponse.Builder f = Smp.GetDynamicFormResponse.newBuilder();
            if (e != null && e.form != null)
                f.setForm(proxy(1, e.form, null));
            r.setGetDynamicFormResponse(f);
        } else if (c.hasGetDataCommand()) {
            Smp.GetDataCommand g = c.getGetDataCommand();
            Entry e = choose(_data, g.getCurrentDataList(), g.getCorrelationId());
            Smp.GetDataResponse.Builder d = Smp.GetDataResponse.newBuilder();
            if (e != null)
                d.addAllResultData(e.result);
            r.setGetDataResponse(d);
        } else if (c.hasGetPictureCommand()) {
            byte[] bytes = new byte[0];
            if (_pictureDir != null) {
                File f = new File(_pictureDir, new File(c.getGetPictureCommand().getPictureID()).getName());
                if (f.isFile())
                    bytes = Files.readAllBytes(f.toPath());
            }
            r.setGetPictureResponse(Smp.GetPictureResponse.newBuilder().setPictureData(ByteString.copyFrom(bytes)));
        } else if (c.hasStatusCommand())
            r.setStatusResponse(Smp.StatusResponse.getDefaultInstance());
        else if (!c.hasChangeLanguageCommand())
            return error("Неизвестная команда");
        return Smp.Datagram.newBuilder().setResponse(r).build();
    }

    private static Smp.Datagram error(String text) {
        return Smp.Datagram.newBuilder().setErrorMessage(Smp.ErrorMessage.newBuilder().setText(text)).build();
    }

    private static Entry choose(List<Entry> entries, List<Smp.KeyValuePair_String_String> current, String correlationId) {
        Map<String, String> values = new LinkedHashMap<>();
        for (Smp.KeyValuePair_String_String p : current)
            values.put(p.getKey(), p.getValue());
        for (Entry e : entries)
            if ((e.correlationId == null || e.correlationId.equals(correlationId)) && values.entrySet().containsAll(e.when.entrySet()))
                return e;
        return null;
    }

    /** The operation as key 1, its forms as keys 2.., each form referring back to key 1. */
    private Smp.GetFormsResponse getForms() {
        Smp.Operation.Builder operation = _operation.toBuilder();
        for (int i = 0; i < _forms.size(); i++)
            operation.addForms(proxy(i + 2, _forms.get(i), 1));
        return Smp.GetFormsResponse.newBuilder().setOperation(Bcl.NetObjectProxy.newBuilder()
                .setNewObjectKey(1).setPayload(operation.build().toByteString())).build();
    }

    /** A new object under key whose items and menu items refer to it, and to the operation when operationKey is given. */
    private static Bcl.NetObjectProxy proxy(int key, Smp.OperationForm form, Integer operationKey) {
        Bcl.NetObjectProxy self = Bcl.NetObjectProxy.newBuilder().setExistingObjectKey(key).build();
        Smp.OperationForm.Builder b = form.toBuilder();
        for (Smp.IItemStep.Builder item : b.getArrFormItemsBuilderList())
            link(item, self);
        for (Smp.WmsMenuItem.Builder menuItem : b.getArrMenuItemsBuilderList())
            link(menuItem, self);
        if (operationKey != null)
            b.setOperation(Bcl.NetObjectProxy.newBuilder().setExistingObjectKey(operationKey));
        return Bcl.NetObjectProxy.newBuilder().setNewObjectKey(key).setPayload(b.build().toByteString()).build();
    }

    private static void link(Smp.IItemStep.Builder item, Bcl.NetObjectProxy form) {
        if (!item.hasItemStep())
            return;
        Smp.ItemStep.Builder step = item.getItemStepBuilder();
        if (!step.hasForm())
            step.setForm(form);
        if (step.hasItemStepLine())
            for (Smp.IItemStep.Builder inner : step.getItemStepLineBuilder().getArrItemsBuilderList())
                link(inner, form);
    }

    private static void link(Smp.WmsMenuItem.Builder menuItem, Bcl.NetObjectProxy form) {
        if (!menuItem.hasCurStep())
            menuItem.setCurStep(form);
        for (Smp.WmsMenuItem.Builder inner : menuItem.getItemsBuilderList())
            link(inner, form);
    }
}
