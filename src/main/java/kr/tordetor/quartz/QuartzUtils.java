/*
 * Runs QuartzAction callbacks on cron schedules through one Quartz scheduler shared by the whole
 * process, with jobs kept in memory. init must run first: it builds and starts the scheduler, and
 * later calls return at once. invoke puts the action into the job's data map under the ACTION key.
 * It then registers an ActionJob with a trigger of the same name. When the trigger fires, Quartz
 * builds an ActionJob, which takes the action back out of the map and calls it with the job name.
 */
package kr.tordetor.quartz;

import java.util.Properties;
import java.util.Set;

import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

import kr.tordetor.logging.Logger;

/**
 * One Quartz scheduler for the process; each job runs its QuartzAction on a cron expression.
 */
public class QuartzUtils {
	private static Logger logger = Logger.getLogger();
	private static final String ACTION = "action";
	private static Scheduler scheduler;

	public static synchronized void init(int threadCount) {
		// A repeat call keeps the first scheduler, so a different threadCount passed later has no
		// effect.
		if (scheduler != null) return;
		Properties pp = new Properties();
		pp.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, "TordetorScheduler");
		pp.setProperty("org.quartz.threadPool.threadCount", String.valueOf(threadCount));
		// RAMJobStore holds jobs only in memory, so schedules do not outlive the process.
		pp.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
		pp.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
		try {
			scheduler = new StdSchedulerFactory(pp).getScheduler();
			scheduler.start();
		} catch (SchedulerException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Needs init to have run, since it uses the static scheduler; a malformed cron expression
	 * makes cronSchedule throw before anything is scheduled.
	 */
	public static void invoke(String jobName, String cronExpression, QuartzAction action) {
		JobDataMap data = new JobDataMap();
		data.put(ACTION, action);
		JobDetail job = JobBuilder.newJob(ActionJob.class).withIdentity(jobName).usingJobData(data).build();
		try {
			// a second server in the same process replaces the job of the same name
			scheduler.scheduleJob(job, Set.of(TriggerBuilder.newTrigger().withIdentity(jobName)
					.withSchedule(CronScheduleBuilder.cronSchedule(cronExpression)).build()), true);
		} catch (SchedulerException e) {
			throw new IllegalStateException(e);
		}
	}

	public static class ActionJob implements Job {
		@Override
		public void execute(JobExecutionContext context) {
			String name = context.getJobDetail().getKey().getName();
			try {
				((QuartzAction) context.getMergedJobDataMap().get(ACTION)).quartzDoIt(name);
			} catch (Exception e) {
				// Exceptions from the action are logged here and not passed on to Quartz.
				logger.e(e);
			}
		}
	}
}
