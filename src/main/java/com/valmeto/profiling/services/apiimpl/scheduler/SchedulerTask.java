package com.valmeto.profiling.services.apiimpl.scheduler;

import com.valmeto.profiling.services.util.ProfilingLogger;
import com.valmeto.profiling.services.util.exception.IdpMsg;

import java.util.TimerTask;

/**
 * Base class for work run by Scheduler. The state, the timer task and the suspension count change
 * under the lock.
 */
public abstract class SchedulerTask implements Runnable {
  protected ProfilingLogger log = ProfilingLogger.getLogger(getClass());
  
  /**
   * This lock is used to synchronize this class with event scheduler. This lock
   * is synchronized whenever state is changed or TimerTask is cancelled or
   * created.
   */
  private final Object lock = new Object();

  /**
   * Holds scheduler state.
   */
  private ScheduledTaskState state = ScheduledTaskState.VIRGIN;

  /**
   * If set true, the task is run by the timer; otherwise it runs when the last
   * suspension is resumed.
   */
  private boolean timed = true;

  /**
   * Current timer task.
   */
  private TimerTask timerTask;

  /**
   * Number of scheduler suspensions that still not cleared.
   */
  private int suspendCount = 0;

  protected SchedulerTask() {

  }

  public void run() {
    executeRequests();
  }

  protected abstract void executeRequests();

  /**
   * Resets to VIRGIN so that schedule() accepts the task again.
   */
  void forceClearSuspension() {
    synchronized (lock) {
      this.suspendCount = 0;
      this.state = ScheduledTaskState.VIRGIN;
    }
  }

  /**
   * Always ends in CANCELLED. Returns true only if the task was SCHEDULED or SUSPENDED.
   */
  public boolean cancel() {
    boolean result;
    synchronized (lock) {
      if (timerTask != null) {
        timerTask.cancel();
      }
      result = ((state == ScheduledTaskState.SCHEDULED) || (state == ScheduledTaskState.SUSPENDED));
      state = ScheduledTaskState.CANCELLED;
    }
    return result;

  }

  /**
   * The count always rises, even when the task is untimed or the state does not change. Returns
   * true only when the state moves to SUSPENDED.
   */
  public boolean suspendScheduler(long timeOut) {
    synchronized (lock) {
      suspendCount++;
      log.debug(IdpMsg.RP_SUSPENDED_COUNT_INC.getInfaMessage(new Object[] { Integer.valueOf(suspendCount) })
          .getMessageWithCode());
      if (timerTask != null && timed) {
        switch (state) {
        case SCHEDULED:
        case VIRGIN:
        case RUNNING:
          log.debug(IdpMsg.RP_SUSPENDED.getInfaMessage().getMessageWithCode());
          state = ScheduledTaskState.SUSPENDED;
          return true;
        default:
          return false;
        }
      }
      return false;
    }
  }

  /**
   * Only the last resume acts. After two suspensions, the first resume returns false. Calls made
   * at a count of zero are ignored.
   */
  public boolean resumeSchduler() {
    synchronized (lock) {
      if (suspendCount > 0) {
        suspendCount--;
        log.debug(IdpMsg.RP_SUSPENDED_COUNT_DEC.getInfaMessage(new Object[] { Integer.valueOf(suspendCount) })
            .getMessageWithCode());
        if (suspendCount == 0 && timerTask != null && timed) {
          switch (state) {
          case SUSPENDED:
            log.debug(IdpMsg.RP_SUSPENDED_TO_SCHEDULED.getInfaMessage()
                .getMessageWithCode());
            state = ScheduledTaskState.SCHEDULED;
            return true;
          // A cancelled task is revived by the last resume too.
          case CANCELLED:
            log.debug(IdpMsg.RP_CANCELLED_TO_SCHEDULED.getInfaMessage()
                .getMessageWithCode());
            state = ScheduledTaskState.SCHEDULED;
            return true;
          default:
            return false;
          }
        }
        if (suspendCount == 0 && !timed) {
          // An untimed task runs here, on the caller's thread, while the lock is held.
          this.run();
        }
      }
      return false;
    }
  }

  public abstract boolean hasMoreTasks();

  /**
   * Always return zero if it is suspended.
   * 
   * @return scheduledTime
   */
  public long scheduledExecutionTime() {
    // Returns zero when no timer task is set.
    synchronized (lock) {
      return (ScheduledTaskState.SUSPENDED
          .equals(state)) ? 0 : (timerTask == null) ? 0 : timerTask
          .scheduledExecutionTime();
    }
  }

  public enum ScheduledTaskState {
    VIRGIN(0), SCHEDULED(1), CANCELLED(2), SUSPENDED(3), RUNNING(4);
    public int stateIndex;

    private ScheduledTaskState(int stateIndex) {
      this.stateIndex = stateIndex;
    }
  }

  /**
   * @return lock
   */
  public Object getLock() {
    // Shared with Scheduler, which holds it while calling setState and setTimerTask; the setters
    // below do not lock.
    return lock;
  }

  /**
   * @return state
   */
  public ScheduledTaskState getState() {
    return state;
  }

  /**
   * @return timerTask
   */
  public TimerTask getTimerTask() {
    return timerTask;
  }

  /**
   * @return suspendCount
   */
  public int getSuspendCount() {
    return suspendCount;
  }

  /**
   * @param state
   *          state域赋值
   */
  public void setState(ScheduledTaskState state) {
    this.state = state;
  }

  /**
   * @param timerTask
   *          timerTask域赋值
   */
  public void setTimerTask(TimerTask timerTask) {
    this.timerTask = timerTask;
  }

  /**
   * @return timed
   */
  public boolean isTimed() {
    return timed;
  }

  /**
   * @param timed
   *          timed域赋值
   */
  public void setTimed(boolean timed) {
    this.timed = timed;
  }

}
