/*
 * Logging contract: debug, info, warning and error calls, each addressable by a string tag or by a
 * class, with variants for format arguments and a Throwable. Named performance counters are
 * started, optionally cut off, and finished.
 */
package ru.norrezo.wmsmobile.infrastructure.logService;

import ru.norrezo.wmsmobile.common.IDisposable;

public abstract interface ILogService extends IDisposable {

	void logDebug(Class<?> clazz, String message);

	void logDebug(Class<?> clazz, String message, Object... args);

	/**
	 * The plain tag-and-message form of each level is the one an implementation of BaseLogService
	 * must provide.
	 */
	void logDebug(String tag, String message);

	void logDebug(String tag, String message, Object... args);

	void logInfo(Class<?> clazz, String message);

	void logInfo(String tag, String message);
	
	void logInfo(String tag, String message, Object... args);
	
	void logInfo(Class<?> clazz, String message, Object... args);

	void logWarning(Class<?> clazz, String message);

	void logWarning(Class<?> clazz, String message, Object... args);

	void logWarning(String tag, String message);
	
	void logWarning(String tag, String message, Object... args);

	void logError(Class<?> clazz, String message);

	void logError(String tag, String message);

	void logError(Class<?> clazz, String message, Object... args);

	void logError(String tag, String message, Object... args);

	void logError(String tag, Throwable exception);

	void logError(Class<?> clazz, Throwable exception);

	void logError(String tag, String message, Throwable exception);

	void logError(Class<?> clazz, String message, Throwable exception);
	
	void logError(String tag, String message, Throwable exception, Object... args);
	
	void logError(Class<?> clazz, String message, Throwable exception, Object... args);

	/**
	 * Intended order per name: StartPerformanceCounter, any number of CutoffPerformanceCounter
	 * calls, then FinishPerformanceCounter.
	 */
	void StartPerformanceCounter(String operationName, String data);

	void CutoffPerformanceCounter(String operationName, String data);

	void FinishPerformanceCounter(String operationName);
}
