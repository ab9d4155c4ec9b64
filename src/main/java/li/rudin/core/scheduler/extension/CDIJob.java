/*
 * Quartz job that runs, as a Runnable, the CDI bean whose class the job data names under
 * "className".
 */
package li.rudin.core.scheduler.extension;

import javax.enterprise.inject.spi.CDI;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class CDIJob implements Job
{
  public void execute(JobExecutionContext context) throws JobExecutionException
  {
    try
    {
      Class<?> type = Class.forName(context.getMergedJobDataMap().getString("className"));
      ((Runnable) CDI.current().select(type).get()).run();
    }
    catch (ClassNotFoundException | ClassCastException e)
    {
      // Unknown classes and beans that are not Runnable become job failures.
      throw new JobExecutionException(e);
    }
  }
}
