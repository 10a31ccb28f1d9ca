/*
 * Base logging implementation that funnels every overload into four tag-and-message calls: one
 * each for debug, info, warning and error. Class-based overloads turn the class into a tag, and
 * formatted overloads run String.format first. Throwable overloads append the printed stack trace
 * to the message. It also keeps named performance counters in a map shared between threads: a
 * counter is started once, can be cut off any number of times, and is finished once, each report
 * being logged at debug level.
 */
package ru.norrezo.wmsmobile.infrastructure.logService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import ru.norrezo.wmsmobile.common.HiresTimer;

/**
 * Leaves the four (String tag, String message) methods abstract; a subclass only has to implement
 * those to get every overload.
 */
abstract class BaseLogService implements ILogService {
	/**
	 * Supplies the start readings and elapsed differences used by the performance counters.
	 */
	private final HiresTimer _timer = new HiresTimer();
	
	@Override
	public void logDebug(Class<?> clazz, String message) {
		// The tag comes from Class.toString, e.g. "class ru.norrezo.wmsmobile.common.Utils", not
		// the simple name.
		logDebug(clazz.toString(), message);
	}
	
	@Override
	public void logDebug(Class<?> clazz, String message, Object... args) {
		// String.format throws IllegalFormatException if the placeholders in message do not match
		// args.
		logDebug(clazz.toString(), String.format(message, args));
	}

	@Override
	public void logDebug(String tag, String message, Object... args) {
		logDebug(tag, String.format(message, args));
	}

	@Override
	public void logInfo(Class<?> clazz, String message) {
		logInfo(clazz.toString(), message);
	}

	@Override
	public void logInfo(String tag, String message, Object... args) {
		logInfo(tag, String.format(message, args));
	}

	@Override
	public void logInfo(Class<?> clazz, String message, Object... args) {
		logInfo(clazz.toString(), String.format(message, args));
	}

	@Override
	public void logWarning(Class<?> clazz, String message) {
		logWarning(clazz.toString(), message);
	}

	@Override
	public void logWarning(Class<?> clazz, String message, Object... args) {
		logWarning(clazz.toString(), String.format(message, args));
	}

	@Override
	public void logWarning(String tag, String message, Object... args) {
		logWarning(tag, String.format(message, args));
	}

	@Override
	public void logError(Class<?> clazz, String message) {
		logError(clazz.toString(), message);
	}

	@Override
	public void logError(String tag, String message, Object... args) {
		logError(tag, String.format(message, args));
	}

	@Override
	public void logError(Class<?> clazz, String message, Object... args) {
		logError(clazz.toString(), String.format(message, args));
	}

	@Override
	public void logError(String tag, Throwable exception) {
		logError(tag, getStackTrace(exception));
	}

	@Override
	public void logError(Class<?> clazz, Throwable exception) {
		logError(clazz.toString(), exception);
	}

	@Override
	public void logError(String tag, String message, Throwable exception) {
		// The stack trace is concatenated straight onto the message with no separator.
		logError(tag, message + getStackTrace(exception));
	}

	@Override
	public void logError(Class<?> clazz, String message, Throwable exception) {
		logError(clazz.toString(), message, exception);
	}
	
	@Override
	public void logError(String tag, String message, Throwable exception, Object... args) {
		logError(tag, String.format(message, args), exception);
	}

	@Override
	public void logError(Class<?> clazz, String message, Throwable exception, Object... args) {
		logError(clazz.toString(), String.format(message, args), exception);
	}

	/**
	 * Renders the full printStackTrace output, including causes, into a string; the PrintWriter
	 * writes into the StringWriter's buffer, which is read back directly.
	 */
	private static String getStackTrace(Throwable aThrowable) {
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer, true);
		aThrowable.printStackTrace(printWriter);
		return writer.getBuffer().toString();
	}

	// ******** performance

	private void traceServicePerformanceEvent(String name, String data, long millisec) {
		// For example, name "load", data "a" and 42 log under tag "load" as "data: a, ms: 42".
		logDebug(name, String.format("data: %s, ms: %d", data, millisec));
	}

	// performance analysing support

	class OperationInfo {
		public final long InitialTimerValue;
		public final String OperationData;

		public OperationInfo(long startValue, String operationData) {
			InitialTimerValue = startValue;
			OperationData = operationData;
		}
	}

	/**
	 * Running counters keyed by operation name; every access happens inside
	 * synchronized(_operations).
	 */
	private Map<String, OperationInfo> _operations = new HashMap<String, OperationInfo>();

	@Override
	public void StartPerformanceCounter(String operationName, String data) {
		synchronized (_operations) {
			// A duplicate start is only logged; the first start time and data are kept.
			if (_operations.containsKey(operationName)) {
				// "Операция с одним именением выполнилась дважды"
				logDebug(getClass(), "Операция с одним именением выполнилась дважды");
				return;
			}
			OperationInfo info = new OperationInfo(_timer.getValue(), data);
			_operations.put(operationName, info);
		}
	}

	@Override
	public void CutoffPerformanceCounter(String operationName, String data) {
		OperationInfo info;

		synchronized (_operations) {
			if (!_operations.containsKey(operationName)) {
				// "Попытка отсечки для операции которая не стартовала"
				logDebug(getClass(), "Попытка отсечки для операции которая не стартовала");
				return;
			}

			info = _operations.get(operationName);
		}

		// The timer difference and the logging run outside the lock; info is already captured, so
		// a concurrent finish cannot affect this report.
		traceServicePerformanceEvent(operationName, data, _timer.DifferentValues(info.InitialTimerValue));
	}

	@Override
	public void FinishPerformanceCounter(String operationName) {
		OperationInfo info;

		synchronized (_operations) {
			if (!_operations.containsKey(operationName)) {
				// "Попытка остановить анализ производительности для операции которая не стартовала"
				logDebug(getClass(), "Попытка остановить анализ производительности для операции которая не стартовала");
				return;
			}

			info = _operations.get(operationName);
			_operations.remove(operationName);
		}
		traceServicePerformanceEvent(operationName, info.OperationData, _timer.DifferentValues(info.InitialTimerValue));
	}

	@Override
	public void dispose() {
	}
}
