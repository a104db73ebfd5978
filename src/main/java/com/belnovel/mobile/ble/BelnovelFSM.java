/*
 * Drives a table-driven state machine: states are registered by name, one is entered with
 * setCurrentState, and each posted event is looked up in the current state's transitions to pick
 * the next state by name. Every change goes through goToState, which cancels the old state's
 * pending timeout and delayed action, runs the new state's action either directly or through the
 * handler, and then arms a single-thread timer if the new state has a timeout. When that timer
 * fires, it posts the state's timeout event under the same lock that postEvent holds. setHandler
 * must be called before a transition for that state's action to be posted with its delay.
 */
package com.belnovel.mobile.ble;

import android.os.Handler;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The Finite State Machine logic of bluetooth le communication
 * @hide
 */
class BelnovelFSM {

  /**
   * States keyed by their name; adding a state whose name is already present replaces the earlier
   * one.
   */
  private Map<String, BelnovelFSMState> mStates;

  private BelnovelFSMState mCurrentState;

  /**
   * Created lazily by addTimeoutIfNeeded with one thread, and shut down and dropped by clear.
   */
  private ScheduledThreadPoolExecutor mThreadPool;

  private ScheduledFuture<?> mTimeoutFuture;

  /**
   * The only timer runnable allowed to fire; each timer compares itself to this before posting.
   */
  private Runnable mTimeoutRunnable;


  /**
   * When null, goToState runs actions inline on the calling thread and each state's delay is not
   * used.
   */
  private Handler mHandler;

  public BelnovelFSM() {

    super();

    mStates = new HashMap<String, BelnovelFSMState>();

    mCurrentState = null;

    mThreadPool = null;

    mTimeoutFuture = null;

    mHandler = null;
  }


  void setHandler(Handler handler) {
    mHandler = handler;
  }

  void addState(BelnovelFSMState addThisState) {

    if (addThisState == null) {

      throw new IllegalArgumentException("tried to add null state");
    }

    if ((addThisState.getName() == null) || (addThisState.getName().length() == 0)) {

      throw new IllegalArgumentException("tried to add zero length state name");
    }

    mStates.put(addThisState.getName(), addThisState);
  }


  BelnovelFSMState getState(String name) {
    return mStates.get(name);
  }


  /**
   * Throws NullPointerException if no current state has been entered yet.
   */
  boolean isKnownEventOfCurrentState(String eventToCheck) {
    if (eventToCheck == null) {

      throw new IllegalArgumentException("tried to check null event");
    }

    return mCurrentState.isKnownEvent(eventToCheck);
  }

  /**
   * Synchronized so that a timeout firing on the timer thread and a caller posting an event cannot
   * both move the state at once. Ignored events are dropped before the transition lookup, so they
   * never throw. Example: if state A maps "done" to "B", posting "done" enters B, while posting an
   * event A neither maps nor ignores throws IllegalArgumentException.
   */
  synchronized void postEvent(String whatHappened) {

    Log.d("BelnovelFSM", "postEvent: " + whatHappened);

    if (mCurrentState.isIgnoredEvent(whatHappened)) {

        return;
    }

    String newStateName = mCurrentState.getTransitionStateNameForEvent(whatHappened);

    if (newStateName == null) {

      throw new IllegalArgumentException(
          "tried to post an event unknown to the current state of this FSM - event "
              + whatHappened + " state " + mCurrentState.getName());
    }

    BelnovelFSMState newState = mStates.get(newStateName);

    // The transition names a state that was never added with addState.
    if (newState == null) {

      throw new IllegalStateException("posted a known event(" + whatHappened
          + ") that did not have an associated state transition for state "
          + mCurrentState.getName() + " to state " + newStateName);
    }

    goToState(newState);
  }


  private void goToState(BelnovelFSMState newState) {

    // Cancelled before the new action runs, so the old state's timer cannot fire into the new
    // state.
    cancelAnyPendingTimeouts();

    if (mCurrentState != null) {

      // Removes the old state's action from the handler queue if its delay has not yet elapsed.
      mCurrentState.cancel(mHandler);
    }

    mCurrentState = newState;

    if (mHandler == null) {

      mCurrentState.runAction();
    } else {

      mCurrentState.runAction(mHandler);
    }

    // Armed after the action is started or posted, so the timeout counts from entry into the
    // state.
    addTimeoutIfNeeded();
  }


  /**
   * Enters the named state exactly as a transition does, running its action and arming its
   * timeout; this is how the machine is started.
   */
  void setCurrentState(String nameOfState) {

    BelnovelFSMState newState = mStates.get(nameOfState);

    if (newState == null) {

      throw new IllegalArgumentException("requested set state for unknown state name");
    }

    goToState(newState);
  }


  void clear() {

    mStates.clear();

    if (mThreadPool != null) {

      try {

        // A pending timeout is cancelled, so it neither holds up the shutdown nor fires after it.
        cancelAnyPendingTimeouts();
        mThreadPool.shutdown();
        // Waits at most one second for a timer that is already running to finish.
        mThreadPool.awaitTermination(1, TimeUnit.SECONDS);

        mThreadPool = null;
        mTimeoutFuture = null;

      } catch (InterruptedException e) {

        e.printStackTrace();
      }
    }
  }


  /**
   * Passing false lets a timer that is already running finish; clearing mTimeoutRunnable makes
   * such a timer skip its postEvent once it gets the lock.
   */
  void cancelAnyPendingTimeouts() {

    if (mTimeoutFuture != null) {

      mTimeoutFuture.cancel(false);

      mTimeoutFuture = null;
      mTimeoutRunnable = null;
    }
  }


  void addTimeoutIfNeeded() {

    // NEVER_TIMEOUT (-1) arms no timer; any other value, including zero, schedules one after that
    // many milliseconds.
    int timeout = mCurrentState.getTimeout();

    if (BelnovelFSMState.NEVER_TIMEOUT != timeout) {

      if (mThreadPool == null) {

        // One core thread, started at once, runs the timers one after another.
        mThreadPool = new ScheduledThreadPoolExecutor(1, Executors.defaultThreadFactory());

        mThreadPool.prestartAllCoreThreads();

        mTimeoutFuture = null;
      }

      Runnable timeoutRunMe = new Runnable() {

        @Override
        public void run() {

          synchronized (BelnovelFSM.this) {

            // A transition made while this timer waited for the lock has cancelled it, so only
            // the timeout still pending fires. The timeout event name is read from the current
            // state when the timer fires.
            if (mTimeoutRunnable == this) {

              postEvent(mCurrentState.getTimeoutEventName());
            }
          }
        }
      };

      // Stored before scheduling, so even a zero-delay timer finds itself current when it runs.
      mTimeoutRunnable = timeoutRunMe;

      mTimeoutFuture =
          mThreadPool.schedule(timeoutRunMe, mCurrentState.getTimeout(), TimeUnit.MILLISECONDS);
    }
  }

  /**
   * True once setCurrentState has entered a state.
   */
  boolean isReady() {

    return mCurrentState != null;
  }
}
