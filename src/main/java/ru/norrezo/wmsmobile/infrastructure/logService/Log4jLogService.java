/*
 * Logging backend that sends each message through log4j to both logcat and a file under the app's
 * data directory. Levels shift upward: warnings are written at ERROR and errors at FATAL.
 */
package ru.norrezo.wmsmobile.infrastructure.logService;

import android.content.Context;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import ru.norrezo.wmsmobile.common.Utils;

public class Log4jLogService extends BaseLogService {
	private static final String LOG_FILE_NAME = "norrezoMobileClient.log";
	/**
	 * log4j PatternLayout: time with milliseconds, level padded to five characters, logger name,
	 * nested diagnostic context, then message and newline.
	 */
	private static final String CONVERSION_PATTERN = "%d{HH:mm:ss,SSS} [%-5p] %c %x - %m%n";
	private Context _context;

	public Log4jLogService(Context context) {
		_context = context;
		// Configuration runs in the constructor, so log4j is set up as soon as the service exists.
		configure();
	}

	private void configure() {
		LogConfigurator logConfigurator = new LogConfigurator();
		// Root level DEBUG below means every level reaches both the file and logcat.
		logConfigurator.setUseFileAppender(true);
		logConfigurator.setUseLogCatAppender(true);
		logConfigurator.setFileName(new File(Utils.getDataDirectory(_context), LOG_FILE_NAME).getAbsolutePath());
		logConfigurator.setFilePattern(CONVERSION_PATTERN);
		logConfigurator.setLogCatPattern(CONVERSION_PATTERN);
		logConfigurator.setRootLevel(Level.DEBUG);
		logConfigurator.configure();
	}

	@Override
	public void logDebug(String tag, String message) {
		// Loggers are looked up by the tag string, so each distinct tag gets its own log4j logger.
		Logger logger = Logger.getLogger(tag);
		logger.debug(message);
	}

	@Override
	public void logInfo(String tag, String message) {
		Logger logger = Logger.getLogger(tag);
		logger.info(message);
	}

	@Override
	public void logWarning(String tag, String message) {
		Logger logger = Logger.getLogger(tag);
		// Warnings are emitted at log4j ERROR level.
		logger.error(message);
	}

	@Override
	public void logError(String tag, String message) {
		Logger logger = Logger.getLogger(tag);
		// Errors are emitted at log4j FATAL level.
		logger.fatal(message);
	}
}
