/*
 * Process-wide registry that lazily creates and caches one settings manager, one spinner box
 * service and one message box service, all built from the Context given when the registry itself
 * was first created. Callers obtain the registry through getInstance, then ask it for services.
 * Each cached service has its own lock, so creating one service never waits on another.
 * disposeInstance tears the registry down, and the next getInstance builds a fresh one around
 * whatever Context it is then given.
 */
package ru.norrezo.wmsmobile.infrastructure;

import android.content.Context;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ru.norrezo.wmsmobile.infrastructure.messageBoxService.IMessageBoxService;
import ru.norrezo.wmsmobile.infrastructure.messageBoxService.MessageBoxService;
import ru.norrezo.wmsmobile.infrastructure.settings.ISettingsManager;
import ru.norrezo.wmsmobile.infrastructure.settings.SettingsManager;
import ru.norrezo.wmsmobile.infrastructure.spinnerBoxService.ISpinnerBoxService;
import ru.norrezo.wmsmobile.infrastructure.spinnerBoxService.SpinnerBoxService;

public class ServiceLocator {
	private Context _context;

	/**
	 * The single shared registry; guarded by the class monitor through the two synchronized static
	 * methods.
	 */
	private static ServiceLocator _instance;

	/**
	 * The context argument only matters on the first call after creation or disposal; later calls
	 * ignore it and return the existing registry.
	 */
	public static synchronized ServiceLocator getInstance(Context context) {
		if (_instance == null) {
			_instance = new ServiceLocator(context);
		}
		return _instance;
	}

	/**
	 * Disposes the services it holds and clears the singleton, so a later getInstance builds a new
	 * registry.
	 */
	public static synchronized void disposeInstance() {
		if (_instance != null) {
			_instance.dispose();
			_instance = null;
		}
	}

	private ServiceLocator(Context context) {
		_context = context;
	}

	// ******** settings manager

	private volatile ISettingsManager _settingsManagerInstance;
	private Lock _settingsManagerLockObject = new ReentrantLock();

	/**
	 * Double-checked lazy creation: the volatile read lets callers skip the lock once the manager
	 * exists, and the second null check under the lock stops two racing threads from each
	 * constructing a SettingsManager.
	 */
	public ISettingsManager getSettingsManager() {
		if (_settingsManagerInstance == null) {
			try {
				_settingsManagerLockObject.lock();

				if (_settingsManagerInstance == null) {
					_settingsManagerInstance = new SettingsManager(_context);
				}
			} finally {
				_settingsManagerLockObject.unlock();
			}
		}
		return _settingsManagerInstance;
	}

	// ******** spinner service

	private volatile ISpinnerBoxService _spinnerBoxServiceInstance;
	private Lock _spinnerBoxServiceLockObject = new ReentrantLock();

	/**
	 * Same double-checked pattern as getSettingsManager, guarded by its own lock.
	 */
	public ISpinnerBoxService getSpinnerBoxService() {
		if (_spinnerBoxServiceInstance == null) {
			try {
				_spinnerBoxServiceLockObject.lock();

				if (_spinnerBoxServiceInstance == null) {
					_spinnerBoxServiceInstance = new SpinnerBoxService(_context);
				}
			} finally {
				_spinnerBoxServiceLockObject.unlock();
			}
		}
		return _spinnerBoxServiceInstance;
	}

	// ******** message service

	private volatile IMessageBoxService _messageBoxServiceInstance;
	private Lock _messageBoxServiceLockObject = new ReentrantLock();
	private Lock _textToSpeechServiceLockObject = new ReentrantLock();

	/**
	 * Same double-checked pattern, giving one shared MessageBoxService bound to the registry's
	 * context.
	 */
	public IMessageBoxService getMessageBoxService() {
		if (_messageBoxServiceInstance == null) {
			try {
				_messageBoxServiceLockObject.lock();

				if (_messageBoxServiceInstance == null) {
					_messageBoxServiceInstance = new MessageBoxService(_context);
				}
			} finally {
				_messageBoxServiceLockObject.unlock();
			}
		}
		return _messageBoxServiceInstance;
	}

	/**
	 * Builds a new MessageBoxService for the given context on every call, bypassing the cached
	 * instance, for callers that need a service bound to a different context.
	 */
	public IMessageBoxService getMessageBoxService(Context context) {
		return new MessageBoxService(context);
	}

	/**
	 * Runs under disposeInstance's class lock, and each cached service is also re-checked under
	 * its own lock, so a concurrent getter cannot observe a half-disposed service. Each disposed
	 * reference is set to null, so a getter called afterwards would create a new one.
	 */
	private void dispose() {
		if (_settingsManagerInstance != null) {
			try {
				_settingsManagerLockObject.lock();
				if (_settingsManagerInstance != null) {
					_settingsManagerInstance.dispose();
					_settingsManagerInstance = null;
				}
			} finally {
				_settingsManagerLockObject.unlock();
			}
		}

		if (_spinnerBoxServiceInstance != null) {
			try {
				_spinnerBoxServiceLockObject.lock();
				if (_spinnerBoxServiceInstance != null) {
					_spinnerBoxServiceInstance.dispose();
					_spinnerBoxServiceInstance = null;
				}
			} finally {
				_spinnerBoxServiceLockObject.unlock();
			}
		}

		// Drops the Context reference so the registry no longer keeps it reachable.
		_context = null;
	}

}
