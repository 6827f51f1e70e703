/*
 * Drives a SchedulerTask on one daemon java.util.Timer, taking each run time from a
 * ScheduleIterator. schedule() arms the first run, and each SchedulerTimerTask runs the task and
 * then calls reschedule(), so every run arms its successor. The chain ends when the iterator
 * returns null or the task reports no more work. suspend() and resume() change the task's suspend
 * count under the task's lock and cancel or re-arm the pending timer task. When the task is not
 * timed, suspend, resume and schedule arm no timer.
 */
package com.valmeto.profiling.services.apiimpl.scheduler;

import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.profiling.services.util.exception.IdpMsg;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class Scheduler {
  private final ProfilingLogger log = ProfilingLogger.getLogger(getClass());

  /**
   * One-shot timer callback: runs the task once, then chains the next run through reschedule on
   * the timer thread.
   */
  class SchedulerTimerTask extends TimerTask {
    private SchedulerTask schedulerTask;

    /**
     * Set only on the timer task that a suspend with a timeout creates, and cleared after its
     * first run.
     */
    private boolean forceResume = false;

    public SchedulerTimerTask(SchedulerTask schedulerTask,
        ScheduleIterator iterator) {
      this.schedulerTask = schedulerTask;
    }

    public SchedulerTimerTask(SchedulerTask schedulerTask,
        ScheduleIterator iterator, boolean forceResume) {
      this.schedulerTask = schedulerTask;
      this.forceResume = forceResume;
    }

    @Override
    public void run() {
      if (forceResume) {
        // Resets the suspend count to zero and the state to VIRGIN, so an expired suspend timeout
        // overrides every outstanding suspend.
        schedulerTask.forceClearSuspension();
        forceResume = false;
      }
      schedulerTask.run();
      log.debug(IdpMsg.RP_PURGE_COMP_RESCHED.getInfaMessage()
          .getMessageWithCode());
      reschedule();
    }
  }

  /**
   * Timer object used for scheduling.
   */
  private final Timer timer;

  /**
   * This object contains information about object that needs to be executed by
   * timer.
   */
  private SchedulerTask schedulerTask;

  /**
   * Iterator object used to generate next execution time.
   */
  private ScheduleIterator iterator;

  public Scheduler(SchedulerTask schedulerTask, ScheduleIterator iterator) {
    // Daemon thread, so pending runs do not keep the JVM alive; once cancel() stops this timer,
    // any later timer.schedule throws IllegalStateException.
    timer = new Timer("ProfilingScheduler", true);
    this.schedulerTask = schedulerTask;
    this.iterator = iterator;
  }

  public void cancel() {
    timer.cancel();
  }

  /**
   * A timeOut of -1 cancels the pending run and waits for resume; any other value moves the run to
   * now plus timeOut milliseconds. The suspend count is raised in both cases.
   */
  public void suspend(long timeOut) {
    synchronized (schedulerTask.getLock()) {
      schedulerTask.suspendScheduler(timeOut);
      // The old timer task is cancelled before being replaced, otherwise both would fire.
      if (isTimed() && -1 != timeOut) {
        // Cancel the current timer task
        schedulerTask.getTimerTask().cancel();
        // recreate a new timerTask and set it with forceResume to true
        schedulerTask.setTimerTask(new SchedulerTimerTask(schedulerTask,
            iterator, true));
        // Example: timeOut 300000 at 12:00:00 gives a forced run at 12:05:00.
        Date date = new Date(System.currentTimeMillis() + timeOut);
        log.debug(IdpMsg.RP_SUSPENDED_TOUT_IN.getInfaMessage(new Object[] { date })
            .getMessageWithCode());
        timer.schedule(schedulerTask.getTimerTask(), date);
      } else if (isTimed()) {
        log.debug(IdpMsg.RP_SUSPENDED_CANCELLED_NO_TO.getInfaMessage()
            .getMessageWithCode());
        schedulerTask.getTimerTask().cancel();
      }
    }
  }

  public void resume() {
    // Seeding with now and stepping past earlier times yields the first future slot; the iterator
    // advances even when this resume re-arms nothing.
    iterator.setSeed(new Date());
    Date time = iterator.next();
    while (time != null && (time.compareTo(new Date()) < 0) && isTimed()) {
      time = iterator.next();
    }
    synchronized (schedulerTask.getLock()) {
      // Only the resume that brings the count to zero from SUSPENDED or CANCELLED returns true;
      // for an untimed task, resumeSchduler runs the task itself at zero.
      if (schedulerTask.resumeSchduler()) {
        if (isTimed()) {
          schedulerTask.getTimerTask().cancel();
          schedulerTask.setTimerTask(new SchedulerTimerTask(schedulerTask,
              iterator));
          log.debug(IdpMsg.RP_RESUMED_NEXT_RUN_AT.getInfaMessage(new Object[] { time })
              .getMessageWithCode());
          try {
            timer.schedule(schedulerTask.getTimerTask(), time);
          } catch (IllegalStateException e) {
            // timer already cancelled; nothing to schedule
          }
        }
      }
    }
  }

  /**
   * Throws IllegalStateException if the task is in any state other than VIRGIN or CANCELLED.
   */
  public void schedule() throws IllegalStateException {
    if (isTimed()) {
      Date time = iterator.next();
      Date currentTime = new Date();

      // Already in the past: move on to the next future run
      if (time != null && time.compareTo(currentTime) < 0) {
        // reschedule keeps stepping the iterator to a future time and arms it.
        reschedule();
        return;
      }

      if (time == null) {
        // An exhausted iterator marks the task CANCELLED.
        schedulerTask.cancel();
      } else {
        synchronized (schedulerTask.getLock()) {
          // Checking and setting the state under the lock stops two callers from both arming a
          // run.
          if (schedulerTask.getState() != SchedulerTask.ScheduledTaskState.VIRGIN
              && schedulerTask.getState() != SchedulerTask.ScheduledTaskState.CANCELLED) {
            throw new IllegalStateException(IdpMsg.RP_ALREADY_SCHEDULED
                .getInfaMessage().getMessageWithCode());
          }
          schedulerTask.setState(SchedulerTask.ScheduledTaskState.SCHEDULED);
          schedulerTask.setTimerTask(new SchedulerTimerTask(schedulerTask,
              iterator));
          log.debug(IdpMsg.RP_INITED_RUN_AT.getInfaMessage(new Object[] { time })
              .getMessageWithCode());
          timer.schedule(schedulerTask.getTimerTask(), time);
        }
      }

    }
  }

  private void reschedule() {
    Date time = iterator.next();
    Date currentTime = new Date();
    // Example: with a 60000 ms iterator, a run starting at 10:01:00 and ending at 10:03:30 gets
    // 10:02 and 10:03, which are skipped, then 10:04, which is armed.
    while (time != null && (time.compareTo(currentTime) < 0)) {
      time = iterator.next();
    }
    if (time == null) {
      schedulerTask.cancel();
    } else {
      if (isTimed()) {
        synchronized (schedulerTask.getLock()) {
          // A task cancelled while it was running is not re-armed.
          if (schedulerTask.getState() != SchedulerTask.ScheduledTaskState.CANCELLED) {
            if (schedulerTask.hasMoreTasks()) {
              schedulerTask.getTimerTask().cancel();
              // A TimerTask cannot be scheduled twice, so each run gets a fresh one.
              schedulerTask.setTimerTask(new SchedulerTimerTask(schedulerTask,
                  iterator));
              log.debug(IdpMsg.RP_RESCHEDULED_RUN_AT.getInfaMessage(new Object[] { time })
                  .getMessageWithCode());
              timer.schedule(schedulerTask.getTimerTask(), time);
            } else {
              // hasMoreTasks returning false ends the chain.
              schedulerTask.cancel();
            }
          }
        }
      }
    }

  }

  public SchedulerTask getSchedulerTask() {
    return schedulerTask;
  }

  public ScheduleIterator getIterator() {
    return iterator;
  }

  public boolean isTimed() {
    // With no task, the scheduler counts as timed.
    return schedulerTask != null ? schedulerTask.isTimed() : true;
  }

  public void setTimed(boolean isTimed) {
    if (schedulerTask != null) {
      schedulerTask.setTimed(isTimed);
    }
  }

}
