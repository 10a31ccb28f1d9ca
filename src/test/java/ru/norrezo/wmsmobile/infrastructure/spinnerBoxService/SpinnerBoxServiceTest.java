/*
 * Starts two background operations under one SpinnerBoxService, each blocked on its own latch. It
 * releases them newest first to check that the spinner dialog closes only after the last one
 * completes. Operations run on AsyncTask's thread pool while the test thread pumps Robolectric's
 * main looper, so completion callbacks posted there get delivered.
 */
package ru.norrezo.wmsmobile.infrastructure.spinnerBoxService;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.norrezo.wmsmobile.common.AsyncCaller;
import ru.norrezo.wmsmobile.common.IAsyncCaller;
import ru.norrezo.wmsmobile.communication.SendStateContext;

/** The spinner stays up while any operation it waits for still runs. */
@RunWith(RobolectricTestRunner.class)
public class SpinnerBoxServiceTest {
    /**
     * Built in the test from a fully set-up Activity, because the spinner is a dialog shown in
     * that activity.
     */
    private SpinnerBoxService _service;

    /** Starts an operation under the spinner that runs until release opens; done is set when it completes. */
    private void run(String message, final CountDownLatch release, final boolean[] done) {
        AsyncCaller<SendStateContext> caller = new AsyncCaller<>(new AsyncCaller.IAction<SendStateContext>() {
            @Override
            public void doAction(SendStateContext context) {
                try {
                    // Blocks the pool thread until the test counts down the latch; an interrupt
                    // just ends the wait early.
                    release.await();
                } catch (InterruptedException e) {
                }
            }
        });
        // Registered with the service before execution starts, so the spinner tracks the operation
        // from its beginning.
        _service.waitAsyncOperation(caller, message, 0);
        caller.addCompleteListener(new IAsyncCaller.ICompleteListener<SendStateContext>() {
            @Override
            public void complete(SendStateContext context) {
                // A one-element array lets the anonymous listener write a flag that the test
                // thread then polls.
                done[0] = true;
            }
        });
        // THREAD_POOL_EXECUTOR lets both operations run at once. AsyncTask's default serial
        // executor would queue the newer one behind the older one's latch.
        caller.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new SendStateContext());
    }

    private static void await(boolean[] done) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about five seconds. Each round idles the main looper so
        // callbacks posted from the worker thread run.
        for (int i = 0; i < 250 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done[0]);
    }

    @Test
    public void newerOperationEndingFirstLeavesTheSpinnerToTheOlder() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        _service = new SpinnerBoxService(activity);
        CountDownLatch releaseOlder = new CountDownLatch(1);
        CountDownLatch releaseNewer = new CountDownLatch(1);
        boolean[] olderDone = {false};
        boolean[] newerDone = {false};
        run("Первая", releaseOlder, olderDone);
        run("Вторая", releaseNewer, newerDone);
        // Both operations share this one dialog, the latest shown.
        Dialog spinner = ShadowDialog.getLatestDialog();

        releaseNewer.countDown();
        await(newerDone);
        // The older operation is still blocked, so the spinner must stay visible.
        assertTrue(spinner.isShowing());

        releaseOlder.countDown();
        await(olderDone);
        assertFalse(spinner.isShowing());
    }
}
