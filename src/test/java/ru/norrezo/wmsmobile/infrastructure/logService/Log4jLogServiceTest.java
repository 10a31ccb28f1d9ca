/*
 * Runs a performance counter through Log4jLogService and reads the log file in the data directory
 * back. A cutoff logs its data with the time since the start. Finishing logs the start data with
 * the total time, and a cutoff after finishing logs nothing.
 */
package ru.norrezo.wmsmobile.infrastructure.logService;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.norrezo.wmsmobile.common.Utils;

@RunWith(RobolectricTestRunner.class)
public class Log4jLogServiceTest {

    @Test
    public void writesPerformanceCountersToItsOwnFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Log4jLogService service = new Log4jLogService(context);
        service.StartPerformanceCounter("LoadForm", "start");
        // The 20 ms pause makes every logged time at least two digits without a leading zero,
        // which the [1-9]\d+ patterns require.
        Thread.sleep(20);
        service.CutoffPerformanceCounter("LoadForm", "cut");
        service.FinishPerformanceCounter("LoadForm");
        service.CutoffPerformanceCounter("LoadForm", "after");

        String log = FileUtils.readFileToString(new File(Utils.getDataDirectory(context), "norrezoMobileClient.log"), "utf-8");
        System.out.println(log);
        assertTrue(log, Pattern.compile("\\[DEBUG\\] LoadForm +- data: cut, ms: [1-9]\\d+").matcher(log).find());
        assertTrue(log, Pattern.compile("\\[DEBUG\\] LoadForm +- data: start, ms: [1-9]\\d+").matcher(log).find());
        assertTrue(log, !log.contains("data: after"));
    }
}
