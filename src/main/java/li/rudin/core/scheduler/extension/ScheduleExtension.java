/*
 * Connects Quartz cron scheduling to the CDI container lifecycle. It gets the default Quartz
 * scheduler before bean discovery, and registers a job and cron trigger for each bean annotated
 * with both Schedule and ApplicationScoped. It starts the scheduler once deployment validation
 * passes and shuts it down before the container stops. All four observers share the scheduler
 * field, so they depend on the container's event order.
 */
package li.rudin.core.scheduler.extension;

import static org.quartz.CronScheduleBuilder.cronSchedule;
import static org.quartz.JobBuilder.newJob;
import static org.quartz.TriggerBuilder.newTrigger;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.event.Observes;
import javax.enterprise.inject.spi.AfterDeploymentValidation;
import javax.enterprise.inject.spi.Annotated;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeforeBeanDiscovery;
import javax.enterprise.inject.spi.BeforeShutdown;
import javax.enterprise.inject.spi.Extension;
import javax.enterprise.inject.spi.ProcessBean;

import li.rudin.core.scheduler.annotation.Schedule;

import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduleExtension implements Extension
{
  private Scheduler scheduler;
  private static final Logger logger = LoggerFactory.getLogger(ScheduleExtension.class);

  public void init(@Observes BeforeBeanDiscovery event)
  {
    try
    {
      scheduler = StdSchedulerFactory.getDefaultScheduler();
    }
    catch (SchedulerException e)
    {
      // If this fails, the scheduler field stays null for the later observers.
      throw new IllegalArgumentException(e);
    }
  }

  public <T> void collect(@Observes ProcessBean<T> event)
  {
    try
    {
      Annotated annotated = event.getAnnotated();
      if (annotated.isAnnotationPresent(Schedule.class) && annotated.isAnnotationPresent(ApplicationScoped.class))
      {
        final Bean<T> bean = event.getBean();
        // The job data holds only the bean class name, under the key className.
        final JobDetail jobDetail = newJob(CDIJob.class).usingJobData("className",
            bean.getBeanClass().getName()).build();
        Schedule s = annotated.getAnnotation(Schedule.class);
        final String cronString = s.seconds() + " " + s.minutes() + " " + s.hours() + " " + s.daysOfMonth() + " "
            + s.months() + " " + s.daysOfWeek() + " " + s.years();
        logger.info("Scheduling job '{}' on '{}'", bean.getBeanClass().getName(), cronString);
        // The trigger's identity is the class name, so a second trigger with the same key makes
        // scheduleJob throw.
        CronTrigger trigger = newTrigger().withIdentity(bean.getBeanClass().getName()).withSchedule(
            cronSchedule(cronString)).forJob(jobDetail).build();

        scheduler.scheduleJob(jobDetail, trigger);
      }
    }
    catch (Exception e)
    {
      // Any failure, such as a malformed cron expression, is reported as a definition error, which
      // fails deployment.
      event.addDefinitionError(e);
    }
  }

  public void start(@Observes AfterDeploymentValidation event)
  {
    try
    {
      // Jobs registered during bean processing fire only after this call.
      scheduler.start();
    }
    catch (SchedulerException e)
    {
      event.addDeploymentProblem(e);
    }
  }

  public void stop(@Observes BeforeShutdown event)
  {
    try
    {
      // The no-argument shutdown does not wait for running jobs to finish.
      scheduler.shutdown();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
