/*
 * Marks a class at runtime with Quartz cron fields, which the test expects joined in this order,
 * so the defaults run daily at midnight.
 */
package li.rudin.core.scheduler.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Schedule
{
  String seconds() default "0";

  String minutes() default "0";

  String hours() default "0";

  String daysOfMonth() default "*";

  String months() default "*";

  /**
   * Quartz requires day-of-month or day-of-week to be "?".
   */
  String daysOfWeek() default "?";

  String years() default "*";
}
