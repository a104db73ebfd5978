/*
 * Holds one state of the machine: its name, the action run on entry, a map from event name to the
 * next state's name, a set of ignored events, and an optional timeout with the event to post when
 * it expires. Each constructor first resets through clear(), so every new state ignores
 * "eventIgnore", and any name, action or delay a constructor receives is set after that reset.
 * addTransition and addIgnoreEvent each refuse an event the other already holds, so an event is
 * either a transition or ignored, never both. The owning machine reads these values to choose
 * transitions, schedule timeouts, and run or cancel the action.
 */
package com.belnovel.mobile.ble;

import android.os.Handler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The FSM logic of bluetooth le communication State
 * @hide
 */
class BelnovelFSMState {

  /**
   * Timeout value meaning no timer is armed on entry; it is also the default after clear.
   */
  public static final int NEVER_TIMEOUT = -1;

  /**
   * Run inline by runAction(), or posted after mDelayBeforeAction milliseconds by
   * runAction(Handler); when null, entering the state runs nothing.
   */
  private Runnable mAction;

  private String mName;

  /**
   * Maps an event name to the next state's name; names are resolved by the machine, not here, so a
   * target state need not exist when its transition is added.
   */
  private Map<String, String> mTransitions;

  private Set<String> mIgnoreEvents;

  private int mTimeout;

  private String mTimeoutEventName;

  /**
   * Milliseconds passed to Handler.postDelayed; not used when the action runs without a handler.
   */
  private long mDelayBeforeAction;

  /**
   * Leaves the name and action null, and addState rejects a state whose name is null.
   */
  public BelnovelFSMState() {

    super();

    mAction = null;

    mName = null;

    mTransitions = new HashMap<String, String>();

    mIgnoreEvents = new HashSet<String>();

    mTimeout = NEVER_TIMEOUT;

    mDelayBeforeAction = 0;

    mTimeoutEventName = null;


    clear();
  }

  public BelnovelFSMState(String name, Runnable doThis) {

    super();

    mAction = null;
    mName = null;
    mTransitions = new HashMap<String, String>();
    mIgnoreEvents = new HashSet<String>();
    mTimeout = NEVER_TIMEOUT;
    mDelayBeforeAction = 0;
    mTimeoutEventName = null;

    clear();

    // Set after clear(), which nulls the name and action.
    mName = name;

    mAction = doThis;
  }

  public BelnovelFSMState(String name, Runnable doThis, long delayBeforeAction) {

    super();

    mAction = null;
    mName = null;
    mTransitions = new HashMap<String, String>();
    mIgnoreEvents = new HashSet<String>();
    mTimeout = NEVER_TIMEOUT;
    mDelayBeforeAction = 0;
    mTimeoutEventName = null;

    clear();

    mName = name;
    mAction = doThis;

    mDelayBeforeAction = delayBeforeAction;
  }

  //note that all states ignore the standard event eventIgnore.
  public void clear() {

    // Resets everything to the constructor defaults, the name included, so a cleared state is
    // rejected by addState.
    mAction = null;
    mName = null;

    mTransitions.clear();
    mIgnoreEvents.clear();
    mIgnoreEvents.add("eventIgnore");

    mTimeout = NEVER_TIMEOUT;
    mDelayBeforeAction = 0;
    mTimeoutEventName = null;
  }


  public void setTimeout(int timeout, String throwThisEventUponTimeout) {

    // Only NEVER_TIMEOUT paired with an event name is rejected; NEVER_TIMEOUT with null turns the
    // timeout off.
    if ((NEVER_TIMEOUT == timeout) && (throwThisEventUponTimeout != null)) {

      throw new IllegalArgumentException("tried to set timeout event with no timeout");
    }

    mTimeout = timeout;

    mTimeoutEventName = throwThisEventUponTimeout;
  }


  public int getTimeout() {

    return mTimeout;
  }


  public void setDelayBeforeAction(long delayBeforeAction) {

    mDelayBeforeAction = delayBeforeAction;
  }

  public String getTimeoutEventName() {

    return mTimeoutEventName;
  }

  public void addTransition(String eventName, String resultingStateName) {

    if ((eventName == null) || (eventName.length() == 0) || (resultingStateName == null)
        || (resultingStateName.length() == 0)) {

      throw new IllegalArgumentException(
          "state name and event name must be non null and have nonzero length");
    }

    // Each event leads to one state only; a second addTransition for the same event throws instead
    // of overwriting.
    if (mTransitions.containsKey(eventName)) {

      throw new IllegalArgumentException(
          "tried to add event transition that was already in the map");
    }

    // This also rejects "eventIgnore", which every state ignores from construction.
    if (mIgnoreEvents.contains(eventName)) {

      throw new IllegalArgumentException("tried to add event transition for ignored event");
    }

    mTransitions.put(eventName, resultingStateName);
  }

  public String getName() {

    return mName;
  }

  public String getTransitionStateNameForEvent(String whatHappened) {

    if ((whatHappened == null) || (whatHappened.length() == 0)) {

      throw new IllegalArgumentException(
          "state name and event name must be non null and have nonzero length");
    }

    // Returns null for an event without a transition, including an ignored one; postEvent checks
    // ignored events before calling this.
    return mTransitions.get(whatHappened);
  }

  /**
   * True for either a transition or an ignored event; null returns false rather than throwing.
   */
  public boolean isKnownEvent(String whatHappened) {

    return mTransitions.containsKey(whatHappened) || mIgnoreEvents.contains(whatHappened);
  }

  public void runAction() {

    if (mAction != null) {

      mAction.run();
    }
  }

  /**
   * Does nothing when the handler is null; the delay applies only on this path.
   */
  public void runAction(Handler handler) {

    if ((handler != null) && (mAction != null)) {

      handler.postDelayed(mAction, mDelayBeforeAction);
    }
  }

  /**
   * Removes only posts of this action that have not yet run; an action already running is not
   * stopped.
   */
  public void cancel(Handler handler) {

    if ((handler != null) && (mAction != null)) {

      handler.removeCallbacks(mAction);
    }
  }

  public void addIgnoreEvent(String eventName) {

    if ((eventName == null) || (eventName.length() == 0)) {

      throw new IllegalArgumentException("event name must be non null and have nonzero length");
    }

    if (mTransitions.containsKey(eventName)) {

      throw new IllegalArgumentException("tried to ignore event that has a transition");
    }

    // Adding an event that is already ignored has no effect, since the set keeps one copy.
    mIgnoreEvents.add(eventName);
  }

  public boolean isIgnoredEvent(String eventName) {

    return mIgnoreEvents.contains(eventName);
  }
}
