/*
 * Client-side wrapper for a command protocol: each public call builds one Smp.Command, sends it in
 * a Datagram through the base class and turns the reply into a domain object, a map or a raw Smp
 * response. Every exchange runs between beginCommunicate and endCommunicate, which share a
 * per-instance count of running exchanges guarded by the object's monitor. Some calls wait for
 * that count to reach 0 before starting, while others start at once. Failed or mismatched replies
 * become a CommunicationException built from the server's error text or a localized message.
 * initialize connects, pings and then sends a start command with the device id and screen size.
 */
package ru.norrezo.wmsmobile.communication;

import android.content.Context;
import android.graphics.Point;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ru.norrezo.wmsmobile.ManagedForms.GetDynamicFormResponse;
import ru.norrezo.wmsmobile.ManagedForms.GetFormByNameResponse;
import ru.norrezo.wmsmobile.ManagedForms.GetFormsResponse;
import ru.norrezo.wmsmobile.ManagedForms.Operation;
import ru.norrezo.wmsmobile.ManagedForms.OperationForm;
import ru.norrezo.wmsmobile.R;
import ru.norrezo.wmsmobile.common.DeviceInfo;
import ru.norrezo.wmsmobile.infrastructure.logger.Logger;

/**
 * Requests with waitPreviousCommunication set wait for every running exchange: start,
 * loadOperation, getData, getDynamicForm and getFormByName. The other requests never wait and can
 * overlap with them.
 */
public class SmpClient extends SmpClientBase implements ISmpClient {
    /**
     * Name of the exchange begun last, kept until the count drops to 0. Being static, it holds one
     * value for all instances, while the count belongs to each instance.
     */
    private static String _currentCommunicationMethodName = "";
    // Exchanges begun and not yet ended; the flag of an exchange in progress is this count above 0.
    private int _communicationCount = 0;

    public SmpClient(Context context, String serverName, int serverPort, int commandTimeout){
        super(context, serverName, serverPort, commandTimeout);
    }

    /**
     * Проверка на наличие соединения
     * @throws CommunicationException
     */
    private void checkConnection() throws CommunicationException{
        // Callers run this after beginCommunicate inside their try, so a missing connection still
        // reaches the finally and keeps the count balanced.
        if (!getConnectedState())
            throw new CommunicationException(getContext().getString(R.string.smp_client_no_connection));
    }

    /**
     * A null datagram and a datagram without a response both end in an exception, because
     * handleIncorrectResponse never returns normally.
     */
    private void checkResponse(Smp.Datagram response) throws CommunicationException{
        if(response==null)
            handleIncorrectResponse(response, "Сервер не отвечает");
        // Reached only with a non-null datagram, since the null case has already thrown.
        if(!response.hasResponse())
           handleIncorrectResponse(response, "Датаграмма не имеет ответа");
    }

    /**
     * Always throws: it uses the server's error text when the datagram carries one, otherwise the
     * localized incorrect-response string.
     */
    private void handleIncorrectResponse(Smp.Datagram response, String additionalInfo) throws CommunicationException{

        if(response!=null && response.hasErrorMessage()){
            final Smp.ErrorMessage error = response.getErrorMessage();
            // Example: error text "E" with additionalInfo "I" gives "E I"; with additionalInfo
            // null it gives just "E".
            throw new CommunicationException(error.getText() + ((additionalInfo != null) ? (" " + additionalInfo) : ""));
        }
        else{
            throw new CommunicationException(getContext().getString(R.string.smp_client_incorrect_response)
                    + ((additionalInfo != null) ? (" " + additionalInfo) : ""));
        }

    }


    /**
     * Инициализация подключения
     * @throws java.io.IOException
     */
    @Override
    public boolean initialize() throws IOException {
        // Returns false if the connection cannot be opened or the ping fails; otherwise returns
        // whether the start command was sent.
        try {
            if (initializeConnection()) {
                if (ping()) {
                    final Point screenSize = DeviceInfo.getScreenSize(getContext());

                    // Width and height come from the x and y of the screen size.
                    return start(DeviceInfo.getDeviceId(getContext()), screenSize.x, screenSize.y);
                }
            }

            return false;
        } catch (final Throwable error) {
            Logger.traceError(getClass(), error);

            // Every failure is logged first and then rethrown as an IOException, including a
            // CommunicationException from start.
            throw new IOException(error);
        }
    }

    /**
     * Пинг
     * @return
     * @throws CommunicationException
     */
    public boolean ping() throws CommunicationException{

        // Unlike the other requests, this one skips checkConnection and reports a missing or wrong
        // reply as false instead of throwing.
        try {
            beginCommunicate("ping", false);
            Smp.PingCommand pingCommand = Smp.PingCommand.newBuilder().build();

            Smp.Command command = Smp.Command.newBuilder()
                    .setPingCommand(pingCommand)
                    .build();

            Smp.Datagram response = sendDatagram(Smp.Datagram.newBuilder().setCommand(command).build());
            // A null reply is returned as false without logging, while the two malformed cases
            // below are logged.
            if (response == null)
                return false;
            if (!response.hasResponse()) {
                Logger.traceError(getClass(), getContext().
                        getString(R.string.smp_client_incorrect_response));
                return false;
            }
            if (!response.getResponse().hasPingResponse()) {
                Logger.traceError(getClass(), getContext().
                        getString(R.string.smp_client_incorrect_response));
                return false;
            }

            return true;
        }finally {
            endCommunicate("ping");
        }
    }
    /**
     * Директива Start
     * @param deviceId
     * @param screenWidth
     * @param screenHeight
     * @return
     * @throws CommunicationException
     */
    private boolean start(String deviceId, int screenWidth, int screenHeight) throws CommunicationException{
        // Waits for running exchanges and then sends the start command without reading any reply.
        try {
            beginCommunicate("start", true);
            checkConnection();

            Smp.StartCommand startCommand = Smp.StartCommand.newBuilder()
                    .setImei(deviceId)
                    .setWidth(screenWidth)
                    .setHeight(screenHeight)
                    .build();

            Smp.Command command = Smp.Command.newBuilder().setStartCommand(startCommand).build();

            // Success here only means the datagram was sent; no answer from the server is checked.
            boolean ok = sendDatagramWithoutResponse(Smp.Datagram.newBuilder()
                    .setCommand(command)
                    .build());
            if (!ok)
                Logger.traceError(getClass(), getContext().getString(R.string.smp_client_send_error));

            return ok;

        }finally {
            endCommunicate("start");
        }
    }

    /**
     * Sends a GET_KEY command and wraps the activation key from the reply.
     */
    @Override
    public DeviceRegistrationInfo getDeviceRegistrationRequest() throws CommunicationException {
        try{
            beginCommunicate("getDeviceRegistrationRequest", false);
            checkConnection();

            // Отправить команду GET_KEY
            Smp.GetKeyCommand getKeyCommand = Smp.GetKeyCommand.newBuilder().build();
            Smp.Command command = Smp.Command.newBuilder().setGetKeyCommand(getKeyCommand).build();

            Smp.Datagram responseDatagram = sendDatagram(Smp.Datagram.newBuilder().setCommand(command).build());
            checkResponse(responseDatagram);
            Smp.Response response = responseDatagram.getResponse();

            // Since handleIncorrectResponse throws, the lines below run only when a GetKeyResponse
            // is present.
            if (!response.hasGetKeyResponse())
                handleIncorrectResponse(responseDatagram, "Ожидался ответ GetKeyResponse, получен " + response.toString());

            Smp.GetKeyResponse getKeyResponse = response.getGetKeyResponse();
            // A key that is absent or empty yields an unregistered result with null bytes instead
            // of an exception.
            if (!getKeyResponse.hasActivationKey() || getKeyResponse.getActivationKey().isEmpty())
                return new DeviceRegistrationInfo(false, null);

            return new DeviceRegistrationInfo(true, getKeyResponse.getActivationKey().toByteArray());
        }finally{
            endCommunicate("getDeviceRegistrationRequest");
        }

    }

    /**
     * Получение операции
     * @param needLogin
     * @param needData
     * @return
     * @throws CommunicationException
     */
    public Operation loadOperation(boolean needLogin, boolean needData) throws CommunicationException{
        // Waits for running exchanges, then asks for the current operation.
        try{
            beginCommunicate("loadOperation", true);
            checkConnection();

            // needLogin is sent as the isStart flag and needData as the needResponse flag.
            Smp.GetFormsCommand getOperationCommand = Smp.GetFormsCommand.newBuilder()
                    .setIsStart(needLogin)
                    .setNeedResponse(needData)
                    .build();
            Smp.Command command = Smp.Command.newBuilder().setGetFormsCommand(getOperationCommand).build();

            Smp.Datagram responseDatagram = sendDatagram(Smp.Datagram.newBuilder().setCommand(command).build());
            checkResponse(responseDatagram);
            Smp.Response response = responseDatagram.getResponse();
            if (!response.hasGetFormsResponse())
                handleIncorrectResponse(responseDatagram, "Ожидался ответ GetFormsResponse, получен " + response.toString());

            // The reply is converted through GetFormsResponse and only its Operation is returned.
            return new GetFormsResponse().fromSmp(response.getGetFormsResponse()).getOperation();
        }finally {
            endCommunicate("loadOperation");
        }
    }

    /**
     * Marks one exchange with the server as in progress. When waitPreviousCommunication is true,
     * the caller waits until every running exchange has called endCommunicate, and then takes the
     * flag in the same step. When it is false, the flag is taken at once, even if another exchange
     * holds it. The request is logged under CALL and its time measured under the method's name.
     */
    private synchronized void beginCommunicate(String methodName, boolean waitPreviousCommunication){
        // With the flag not requested or nothing running, the method goes straight to logging and
        // taking the flag.
        if(waitPreviousCommunication && _communicationCount > 0){
            Logger.traceError(getClass().getSimpleName(), "(Communicate) Было начато выполнение метода: " +
                    methodName + ", но предыдущий ещё не завершился: " + _currentCommunicationMethodName);
            // An interrupt during the wait is swallowed, so the wait only ends when the flag is
            // cleared.
            while(_communicationCount > 0) {
                // wait() releases the monitor so endCommunicate can run. The surrounding loop
                // rechecks the count after each wake-up: if two waiters are woken together, the
                // first to regain the monitor takes the flag, and the second sees a count above 0
                // and waits again.
                try {
                    wait();
                } catch (final InterruptedException e) {
                }
            }
            Logger.traceDebug(getClass().getSimpleName(), "(Communicate) Ожидание выполнения предыдущей операции завершено.");
        }
        // The call is logged and its timer started before the count is raised.
        Logger.traceCallWebservice(methodName);
        Logger.startPerformanceCounter(methodName, methodName);
        _currentCommunicationMethodName = methodName;
        // Example: getData is running (count 1) and sendState begins without waiting, so the count
        // becomes 2 and the name becomes "sendState". The name is cleared only when both have
        // ended.
        _communicationCount++;
    }

    /**
     * Clears the flag and the name once the last running exchange ends, and wakes the exchanges
     * waiting for it.
     */
    private synchronized void endCommunicate(String methodName){
        Logger.finishPerformanceCounter(methodName);
        // Returns while other exchanges are still running, which leaves the recorded name and the
        // waiters as they are.
        if (--_communicationCount > 0)
            return;
        _currentCommunicationMethodName = "";
        // Wakes every thread blocked in beginCommunicate, and each rechecks the count.
        notifyAll();
    }

    public synchronized boolean isCommunicationActive(){
        // True while any exchange on this instance is running, or while a non-empty name is
        // recorded in the static field.
        return _communicationCount > 0 || (_currentCommunicationMethodName != null && _currentCommunicationMethodName.length() > 0);
    }


    /**
     * Отправка статуса
     * @param state
     * @return
     * @throws CommunicationException
     */
    public Smp.StatusResponse sendState(boolean state) throws CommunicationException{
        // Does not wait for running exchanges; sends the boolean state and returns the raw
        // StatusResponse.
        try{
            beginCommunicate("sendState", false);
            checkConnection();

            Smp.StatusCommand statusCommand = Smp.StatusCommand.newBuilder().setState(state).build();
            Smp.Command command = Smp.Command.newBuilder().setStatusCommand(statusCommand).build();

            Smp.Datagram responseDatagram = sendDatagram(Smp.Datagram.newBuilder().setCommand(command).build());
            checkResponse(responseDatagram);
            Smp.Response response = responseDatagram.getResponse();
            if (!response.hasStatusResponse())
                handleIncorrectResponse(responseDatagram, "Ожидался ответ StatusResponse, получен " + response.toString());

            // A reply of any other kind has already thrown at the check above.
            return response.getStatusResponse();

        }finally {
            endCommunicate("sendState");
        }
    }

    /**
     * Отправка команды на получение картинки
     * @param pictureId
     * @return
     * @throws CommunicationException
     */
    public Smp.GetPictureResponse sendGetPictureCommand(String pictureId) throws CommunicationException {
        // Does not wait for running exchanges; asks for a picture by id and returns the raw
        // GetPictureResponse unchanged.
        try{
            beginCommunicate("sendGetPictureCommand", false);
            checkConnection();

            Smp.GetPictureCommand.Builder getPictureCommand = Smp.GetPictureCommand.newBuilder().setPictureID(pictureId);
            Smp.Command command = Smp.Command.newBuilder().setGetPictureCommand(getPictureCommand).build();

            Smp.Datagram responseDatagram = sendDatagram(Smp.Datagram.newBuilder().setCommand(command).build());
            checkResponse(responseDatagram);
            Smp.Response response = responseDatagram.getResponse();
            if (!response.hasGetPictureResponse())
                handleIncorrectResponse(responseDatagram, "Ожидался ответ GetPictureResponse, получен " + response.toString());

            return response.getGetPictureResponse();

        }finally {
            endCommunicate("sendGetPictureCommand");
        }
    }

    /**
     * Получение данных согласно запросу со стороны mobile
     * @param correlationId
     * @param currentData
     * @return
     * @throws CommunicationException
     */
    public Map<String, String> getData(String correlationId, Map<String, String> currentData) throws CommunicationException {
        // Waits for running exchanges. It sends the correlation id with every pair of currentData
        // and returns the pairs from the reply. currentData must not be null, because its entry
        // set is read directly.
        try{
            beginCommunicate("getData", true);
            checkConnection();

            Smp.GetDataCommand.Builder getDataCommand = Smp.GetDataCommand.newBuilder().setCorrelationId(correlationId);

            // Добавление currentData команде
            int index = 0;
            // index starts at 0 and grows by one per entry, so each pair is inserted at the end
            // and keeps the map's iteration order. For example, two entries go to positions 0 and
            // 1.
            for (final Map.Entry<String, String> entry : currentData.entrySet()) {
                getDataCommand.addCurrentData(
                        index,
                        Smp.KeyValuePair_String_String.newBuilder()
                                .setKey(entry.getKey())
                                .setValue(entry.getValue())
                                .build()
                );

                ++index;
            }

            Smp.Command command = Smp.Command.newBuilder().setGetDataCommand(getDataCommand).build();

            Smp.Datagram responseDatagram = sendDatagram(Smp.Datagram.newBuilder().setCommand(command).build());
            checkResponse(responseDatagram);
            Smp.Response response = responseDatagram.getResponse();
            if (!response.hasGetDataResponse())
                handleIncorrectResponse(responseDatagram, "Ожидался ответ GetDataResponse, получен " + response.toString());

            Smp.GetDataResponse getDataResponse = response.getGetDataResponse();
            // Pairs are copied into a new HashMap, so when the reply repeats a key, the later
            // value replaces the earlier one.
            Map<String, String> resultData = new HashMap<String, String>();

            for (final Smp.KeyValuePair_String_String entry : getDataResponse.getResultDataList())
                resultData.put(entry.getKey(), entry.getValue());

            return resultData;
        }finally{
            endCommunicate("getData");
        }

    }

    /**
     * Waits for running exchanges and sends currentData the same way as getData, but without a
     * correlation id. Returns the form from GetDynamicFormResponse.
     */
    public OperationForm getDynamicForm(Map<String, String> currentData) throws CommunicationException{
        try{
            beginCommunicate("getDynamicForm", true);
            checkConnection();

            Smp.GetDynamicFormCommand.Builder getDynamicFormCommand = Smp.GetDynamicFormCommand.newBuilder();

            // Добавление currentData команде
            int index = 0;
            // Same in-order insertion as in getData: each pair goes to position index, which
            // equals the number of pairs added so far.
            for (final Map.Entry<String, String> entry : currentData.entrySet()) {
                getDynamicFormCommand.addCurrentData(
                        index,
                        Smp.KeyValuePair_String_String.newBuilder()
                                .setKey(entry.getKey())
                                .setValue(entry.getValue())
                                .build()
                );

                ++index;
            }

            Smp.Command command = Smp.Command.newBuilder().setGetDynamicFormCommand(getDynamicFormCommand).build();

            Smp.Datagram responseDatagram = sendDatagram(Smp.Datagram.newBuilder().setCommand(command).build());
            checkResponse(responseDatagram);
            Smp.Response response = responseDatagram.getResponse();
            if (!response.hasGetDynamicFormResponse())
                handleIncorrectResponse(responseDatagram, "Ожидался ответ GetDynamicFormResponse, получен " + response.toString());

            return new GetDynamicFormResponse().fromSmp(response.getGetDynamicFormResponse()).getForm();
        }finally{
            endCommunicate("getDynamicForm");
        }
    }

    /**
     * Does not wait for running exchanges and returns nothing.
     */
    public void changeLanguage(String codePage) throws CommunicationException{
        try{
            beginCommunicate("changeLanguage", false);
            checkConnection();

            Smp.ChangeLanguageCommand changeLanguageCommand = Smp.ChangeLanguageCommand.newBuilder().setCodePage(codePage).build();

            Smp.Command command = Smp.Command.newBuilder().setChangeLanguageCommand(changeLanguageCommand).build();

            final Smp.Datagram datagram = sendDatagram(Smp.Datagram.newBuilder().setCommand(command).build());

            // Only checks that some response came back; its kind and content are not examined.
            checkResponse(datagram);
        }finally{
            endCommunicate("changeLanguage");
        }
    }

    /**
     * Waits for running exchanges; the form name is sent in the operation field and filterIndex in
     * the index field.
     */
    public OperationForm getFormByName(String formName, int filterIndex) throws CommunicationException{
        try{
            beginCommunicate("getFormByName", true);
            checkConnection();

            Smp.GetFormByNameCommand getFormByNameCommand =
                    Smp.GetFormByNameCommand.newBuilder().setOperation(formName).setIndex(filterIndex).build();

            Smp.Command command = Smp.Command.newBuilder().setGetFormByNameCommand(getFormByNameCommand).build();

            final Smp.Datagram responseDatagram = sendDatagram(Smp.Datagram.newBuilder().setCommand(command).build());
            checkResponse(responseDatagram);

            final Smp.Response response = responseDatagram.getResponse();
            if (!response.hasGetFormByNameResponse())
                handleIncorrectResponse(responseDatagram, "Ожидался ответ GetFormByNameResponse, получен " + response.toString());

            // The reply goes through GetFormByNameResponse, and only its form is returned.
            return new GetFormByNameResponse().fromSmp(response.getGetFormByNameResponse()).getForm();
        }finally{
            endCommunicate("getFormByName");
        }
    }
}
