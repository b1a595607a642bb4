/*
 * A JobScheduler service that runs CheckSchedule on a background thread and keeps it recurring.
 * After each pass it plans the next run for the configured daily time. After a load failure it
 * retries five minutes later, up to five times in a row.
 */
package com.brivitor.trmpclient.tasks;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.brivitor.trmpclient.utils.MyLog;
import com.brivitor.trmpclient.utils.Sets;

import java.util.Calendar;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class JobCheckNewSeries extends JobService
{
    /**
     * Any positive delay means five minutes from now. Zero targets today's
     * set_notify_h:set_notify_m (default 12:00), moved to tomorrow if already past; for example,
     * at 14:30 with 12:00 set, it waits until tomorrow at 12:00.
     */
    public static void registerJob(Context ctx, int delay)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        if(delay > 0)
        {
            calendar.add(Calendar.MINUTE, 5);
        }
        else
        {
            calendar.set(Calendar.HOUR_OF_DAY, Sets.getInteger("set_notify_h", 12));
            calendar.set(Calendar.MINUTE, Sets.getInteger("set_notify_m", 0));
            calendar.set(Calendar.SECOND, 0);
            if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
                calendar.add(Calendar.DAY_OF_YEAR, 1);
            }
        }
        long delayMillis = calendar.getTimeInMillis() - System.currentTimeMillis() + 1000;

        calendar.setTimeInMillis(System.currentTimeMillis() + delayMillis);
        // Calendar.MONTH is zero-based, so the logged month is one less than the calendar month.
        MyLog.log("Job start planned at "+ String.format("%s %s %s %s %s %s", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND)));

        ComponentName jobService = new ComponentName(ctx, JobCheckNewSeries.class);
        JobScheduler scheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // A fixed job id makes each call replace any pending job instead of adding another; the
        // job needs a network and persists across reboots.
        scheduler.schedule(new JobInfo.Builder(0x220, jobService)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setMinimumLatency(delayMillis)
                .build()
        );
    }

    public static void unregisterJob(Context ctx)
    {
        @SuppressLint("WrongConstant") JobScheduler scheduler =
                (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {
            // cancelAll removes every job this app has scheduled, not only this one.
            scheduler.cancelAll();
        }
    }

    public JobCheckNewSeries() {
    }

    @Override
    public boolean onStartJob(JobParameters params)
    {
        runThread(params);
        // Returning true tells JobScheduler that work continues on the thread; jobFinished in the
        // callbacks ends it.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the system to reschedule the job if it is stopped early.
        return true;
    }

    private void runThread(final JobParameters params)
    {
        new Thread()
        {
            public void run()
            {
                new CheckSchedule(getApplicationContext())
                {
                    @Override
                    public void onJobFinished()
                    {
                        //register next job
                        JobCheckNewSeries.registerJob(getApplicationContext(), 0);
                        jobFinished(params, false);
                    }

                    @Override
                    public void onLoadFail()
                    {
                        //register next delay job
                        delayJobTo5Minutes();
                        jobFinished(params, false);
                    }
                }.startChecking();
            }
        }.start();
    }

    private void delayJobTo5Minutes() {
        // Across consecutive failures the counter goes from 1 to 5, each time scheduling a retry;
        // on the sixth failure it resets to 0 and no job is registered.
        int count = Sets.getInteger("repeats_count", 0);
        if(count == 5)
        {
            Sets.set("repeats_count", 0);
            MyLog.log("exit from check job after 5 fail getSeries");
            return;
        }
        count ++;
        Sets.set("repeats_count", count);
        MyLog.log("Delay check job for 5 minutes");
        JobCheckNewSeries.registerJob(getApplicationContext(), 5);
    }
}
