/*
 * Sends a silent ACRA report to a local test server and checks the fields that arrive. The crash
 * reporter is set up again after the server's address is saved, the scheduled send job is run by
 * hand, and the main looper is idled until the server holds a report.
 */
package com.brivitor.trmpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;

import org.acra.ACRA;
import org.acra.sender.JobSenderService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;

import stubserver.Server;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void silentReportArrivesAtTheCrashAddress() {
        // Also clears cookies and marks the app signed out.
        Server server = TestHelper.startServer();
        App app = (App) RuntimeEnvironment.getApplication();
        // App reads crash_uri while it starts, before a test can set it: let it set up ACRA again
        ReflectionHelpers.callInstanceMethod(app, "setCrashReporter", ClassParameter.from(Context.class, app.getBaseContext()));

        // Shows up in CUSTOM_DATA as key=value, as checked below.
        ACRA.getErrorReporter().putCustomData("serial", "toramp.com/schedule.php?id=1");
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("проверка отчёта"));

        // ACRA hands the sending to JobScheduler (its JobSenderService, job id 0): run that job as JobScheduler would
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class);
        // Copies the pending job's extras, which carry what ACRA scheduled, into parameters built
        // by reflection.
        ReflectionHelpers.setField(params, "extras", app.getSystemService(JobScheduler.class).getPendingJob(0).getExtras());
        Robolectric.buildService(JobSenderService.class).create().get().onStartJob(params);
        // waitFor fails after 60 seconds without a report.
        TestHelper.waitFor(() -> !server.crashReports().isEmpty());

        Map<String, String> report = server.crashReports().get(0);
        assertTrue(report.get("STACK_TRACE").startsWith("java.lang.IllegalStateException: проверка отчёта"));
        assertTrue(report.get("CUSTOM_DATA").contains("serial=toramp.com/schedule.php?id=1"));
        assertEquals("playstore", report.get("source"));
    }
}
