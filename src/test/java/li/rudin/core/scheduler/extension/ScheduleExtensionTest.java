/*
 * Boots Weld SE with selected beans and inspects the default Quartz scheduler, where each trigger
 * is keyed by the bean's class name. The tests check that a job fires and that a cron expression
 * is built from the annotation. They also check that beans without @ApplicationScoped get no
 * trigger, that an out-of-range field fails deployment, and that closing the container shuts the
 * scheduler down.
 */
package li.rudin.core.scheduler.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.spi.DefinitionException;

import li.rudin.core.scheduler.annotation.Schedule;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

public class ScheduleExtensionTest
{
  @ApplicationScoped
  @Schedule(seconds = "*", minutes = "*", hours = "*")
  public static class EverySecond implements Runnable
  {
    /**
     * Needs two firings, so the five-second await passes only if the job ran at least twice.
     */
    static final CountDownLatch runs = new CountDownLatch(2);

    public void run()
    {
      runs.countDown();
    }
  }

  @ApplicationScoped
  @Schedule(minutes = "30", hours = "4")
  public static class Nightly
  {
  }

  @Schedule
  public static class Unscoped
  {
  }

  @ApplicationScoped
  @Schedule(seconds = "61")
  public static class Invalid
  {
  }

  /**
   * Quartz returns null when no trigger has this key, which the unscoped test relies on.
   */
  private static Object trigger(Class<?> beanClass) throws Exception
  {
    return StdSchedulerFactory.getDefaultScheduler().getTrigger(new TriggerKey(beanClass.getName()));
  }

  @Test
  public void runsApplicationScopedBeanOnItsSchedule() throws Exception
  {
    try (WeldContainer container = new Weld().addBeanClasses(EverySecond.class, Nightly.class).initialize())
    {
      // Unset fields fall back to the annotation defaults.
      assertEquals("0 30 4 * * ? *", ((CronTrigger) trigger(Nightly.class)).getCronExpression());
      assertTrue(EverySecond.runs.await(5, TimeUnit.SECONDS));
    }
  }

  @Test
  public void skipsBeanWithoutApplicationScoped() throws Exception
  {
    try (WeldContainer container = new Weld().addBeanClasses(Unscoped.class).initialize())
    {
      assertNull(trigger(Unscoped.class));
    }
  }

  @Test
  public void invalidScheduleStopsDeployment() throws Exception
  {
    Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
    try
    {
      new Weld().addBeanClasses(Invalid.class).initialize();
      fail();
    }
    catch (DefinitionException e)
    {
      // A rejected schedule must leave the scheduler unstarted.
      assertFalse(scheduler.isStarted());
    }
    finally
    {
      // The default scheduler is shared by all tests here, so this path shuts it down itself.
      scheduler.shutdown();
    }
  }

  @Test
  public void containerShutdownShutsSchedulerDown() throws Exception
  {
    Scheduler scheduler;
    try (WeldContainer container = new Weld().addBeanClasses(Nightly.class).initialize())
    {
      scheduler = StdSchedulerFactory.getDefaultScheduler();
      assertTrue(scheduler.isStarted());
    }
    // Checked after try-with-resources has closed the container.
    assertTrue(scheduler.isShutdown());
  }
}
