/*
 * Sends the app's diagnostic output through log4j to a rolling file in the data directory and to
 * LogCat, and gates each kind of record on a flag in LogSettings. configure installs the
 * appenders, and setSettings supplies the flags that the trace methods read, so setSettings must
 * run before any of them is called. Error records go out at error level and all others at debug,
 * each under a logger named by a tag or by a Class's toString. The performance methods share one
 * map of named operations and one timer: start records the timer value, cutoff logs the time
 * elapsed so far, and finish logs it and forgets the operation.
 */
package ru.norrezo.wmsmobile.infrastructure.logger;

import android.content.Context;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

import ru.norrezo.wmsmobile.common.HiresTimer;
import ru.norrezo.wmsmobile.common.Utils;
import ru.norrezo.wmsmobile.infrastructure.settings.LogSettings;

public class Logger {
    private static final String CONVERSION_PATTERN =
            "%d{HH:mm:ss,SSS} [%-5p] %c %x - %m%n";
    // d{формат даты/времени в лог}
    // - - выравнивание слева — влево
    // p — уровень логгирования (debug и т.п.)
    // c — логгер или класс-источник события
    // x — NDC (Nested Diagnostic Context)
    // m — введенное в журнал сообщение
    private static final String LOG_FILE_NAME = "wms4.log";

    private static final String PERFORMANCE_LOG_FILE_NAME = "wms4_perf.log";

    /**
     * Appended to every message; the conversion pattern's %n then adds the platform line separator
     * after it as well.
     */
    private static final String NL = "\r\n";
    /**
     * Used only in configure, to locate the data directory for the log file.
     */
    private static Context _context;
    /**
     * Running operations keyed by name; every read or change happens while synchronized on the map
     * itself.
     */
    private static Map<String, OperationInfo> _operations;
    /**
     * One timer shared by all operations; both start values and elapsed differences come from it.
     */
    private static HiresTimer _timer;
    /**
     * Switches read by the trace methods; null until setSettings is called.
     */
    private static LogSettings _settings;

    static {
        _timer = new HiresTimer();
        _operations = new HashMap<String, OperationInfo>();
    }

    private Logger() {

    }


    /**
     * Installs the appenders, so it must run before log4j writes anywhere. The file rolls over at
     * 1024*1024*5 = 5,242,880 bytes and keeps up to 10 backups, and every record is flushed at
     * once. The root level DEBUG lets all records through, which leaves filtering to the
     * LogSettings flags.
     */
    public static void configure(Context context) {
        _context = context;

        final LogConfigurator logConfigurator = new LogConfigurator();
        logConfigurator.setUseFileAppender(true);
        logConfigurator.setUseLogCatAppender(true);
        logConfigurator.setMaxFileSize(1024 * 1024 * 5);
        logConfigurator.setMaxBackupSize(10);
        logConfigurator.setImmediateFlush(true);
        logConfigurator.setFileName(new File(Utils.getDataDirectory(_context), LOG_FILE_NAME).getAbsolutePath());
        logConfigurator.setFilePattern(CONVERSION_PATTERN);
        logConfigurator.setLogCatPattern(CONVERSION_PATTERN);
        logConfigurator.setRootLevel(Level.DEBUG);
        logConfigurator.configure();

    }

    public static void setSettings(LogSettings settings) {
        _settings = settings;
    }

    /**
     * log4j returns the same logger instance for a repeated name, so calling this for every record
     * does not pile up loggers.
     */
    private static org.apache.log4j.Logger getLogger(String tag) {
        return org.apache.log4j.Logger.getLogger(tag);
    }

    /**
     * Class tags come from Class.toString, so Logger.class gives "class
     * ru.norrezo.wmsmobile.infrastructure.logger.Logger", prefix included.
     */
    public static void traceError(Class<?> type, String message) {
        traceError(type.toString(), message);
    }

    public static void traceError(Class<?> type, Throwable cause) {
        traceError(type.toString(), cause);
    }

    public static void traceError(String tag, Throwable cause) {
        traceError(tag, getStackTrace(cause));
    }

    public static void traceError(Class<?> type, String message, Throwable cause) {
        traceError(type.toString(), message, cause);
    }

    public static void traceError(String tag, String message, Throwable cause) {
        traceError(tag, message + getStackTrace(cause));
    }

    /**
     * Renders what printStackTrace would print (the exception line, its frames and any causes)
     * into a string instead of standard error.
     */
    private static String getStackTrace(Throwable cause) {
        final StringWriter sw = new StringWriter();

        final PrintWriter pw = new PrintWriter(sw, true);
        cause.printStackTrace(pw);
        return sw.getBuffer().toString();
    }

    /**
     * Every error overload ends here; nothing is written while the Errors switch is off.
     */
    public static void traceError(String tag, String errorMessage) {
        if (_settings.Errors) {
            getLogger(tag).error(errorMessage + NL);
        }
    }

    public static void traceCallWebservice(String methodName) {
        if (_settings.WSRequests) {
            getLogger("CALL").debug(methodName + NL);
        }
    }

    /**
     * Example: commandName "Save" with step 3 gives "Операция Save, индекс(шаг) №3".
     */
    public static void traceUpdateForm(String commandName, int step) {
        if (_settings.FormRefresh) {
            getLogger("FormRefresh").debug("Операция " + commandName + ", индекс(шаг) №" + step + NL);
        }
    }

    public static void traceAction(String action) {
        if (_settings.Commands) {
            getLogger("ACTION").debug(action + NL);
        }
    }

    public static void TraceScanEvent(String barcode) {
        if (_settings.ScanResults) {
            getLogger("SCAN").debug("Считан штрихкод: " + barcode + NL);
        }
    }

    public static void traceLine(Class<?> type, String message) {
        traceLine(type.toString(), message);
    }

    public static void traceLine(String message) {
        traceLine("", message);
    }

    public static void traceLine(String tag, String message) {
        // Shares the Commands switch with traceAction and traceDebug.
        if (_settings.Commands) {
            getLogger(tag).debug(message + NL);
        }
    }

    /**
     * Reads no settings switch, so it writes even before setSettings has been called.
     */
    public static void traceForce(String message) {
        getLogger("").debug(message + NL);
    }

    public static void traceDebug(String tag, String message) {
        // Unlike traceLine, any exception here, whether from reading settings or from logging, is
        // printed to standard error and not passed to the caller.
        try {
            if (_settings.Commands) {
                getLogger(tag).debug(message + NL);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void traceServicePerformanceEvent(
            String method,
            String operationData,
            long elapsedMilliseconds
    ) {
        // Written under the Performance switch alone, whatever the Commands switch says.
        if (_settings.Performance) {
            // Example: data "order 12" with 340 gives "data: order 12, ms: 340".
            getLogger(method).debug(String.format("data: %1$s, ms: %2$d",
                    operationData,
                    elapsedMilliseconds
            ) + NL);
        }
    }

    /**
     * A second start under a name that is still running is ignored, so the first start value wins;
     * with Performance on, a note about it is logged.
     */
    public static void startPerformanceCounter(String operationName, String operationData) {
        synchronized (_operations) {
            if (_operations.containsKey(operationName)) {
                if (_settings.Performance) {
                    getLogger(Logger.class.toString()).debug("Операция с одним именением выполнилась дважды" + NL);
                }
                return;
            }

            _operations.put(operationName, new OperationInfo(_timer.getValue(), operationData));
        }
    }

    /**
     * Logs the time since the start with the data passed now and leaves the operation running, so
     * it can be cut off again or finished later.
     */
    public static void cutoffPerformanceCounter(String operationName, String operationData) {
        OperationInfo operation;
        synchronized (_operations) {
            if (!_operations.containsKey(operationName)) {
                if (_settings.Performance) {
                    getLogger(Logger.class.toString()).debug("Попытка отсечки для операции которая не стартовала" + NL);
                }
                return;
            }

            operation = _operations.get(operationName);
        }

        // The entry is read under the lock but logged after it, so logging never holds the map
        // lock.
        traceServicePerformanceEvent(
                operationName,
                operationData,
                _timer.DifferentValues(operation.InitialTimerValue)
        );
    }

    /**
     * Example: start("load","a"), then cutoff("load","b") logs data b; finish("load") then logs
     * data a from the start and removes the entry, so a second finish only logs the not-started
     * note.
     */
    public static void finishPerformanceCounter(String operationName) {
        OperationInfo operation;
        synchronized (_operations) {
            if (!_operations.containsKey(operationName)) {
                if (_settings.Performance) {
                    getLogger(Logger.class.toString()).debug("Попытка остановить анализ производительности для операции которая не стартовала" + NL);
                }
                return;
            }

            operation = _operations.get(operationName);
            _operations.remove(operationName);
        }

        traceServicePerformanceEvent(
                operationName,
                operation.OperationData,
                _timer.DifferentValues(operation.InitialTimerValue)
        );
    }
}
