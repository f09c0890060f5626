package kr.tordetor.quartz;

/**
 * The work of one job that QuartzUtils schedules.
 */
public interface QuartzAction {
	void quartzDoIt(String jobName);
}
