/*
 * Lets objects register public methods under string event names, and later calls every method
 * registered for a name, in registration order, when that name is posted. Registration finds a
 * Method by reflection and stores it with its receiver in a static map keyed by name. Posting
 * copies that name's list, wraps the name and arguments in one AppMessage, and invokes each method
 * either with that message or with no argument. All state is this one static map shared by the
 * whole process, and the synchronized methods lock on the class, so they exclude each other.
 * Receivers stay referenced until they are removed.
 */
package com.ralnotor.troposphere.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.jsonmap.JSONObject;

/**
 * Internal event notification mechanism
 */
public class NotificationCenter {

  private final static HashMap<String, ArrayList<Observer>> observers = new HashMap<>();
  /**
   * Pass SUPPORTED_PARAM_TYPES for handlers that take one AppMessage and EMPTY_PARAM for handlers
   * that take none, since these are the only two call shapes postNotification uses.
   */
  public static final Class<?>[] SUPPORTED_PARAM_TYPES = new Class[]{AppMessage.class};
  public static final Class<?>[] EMPTY_PARAM = new Class[]{};

  private NotificationCenter() {
  }

  /**
   * Register an object for notifications with the given name
   *
   * @param observer   object receiving the notifications
   * @param name       notification name
   * @param methodName name of the public method to invoke
   * @param params     parameter types of that method
   */

  public static void addObserver(Object observer, String name, String methodName, Class<?>[] params) throws NoSuchMethodException {
    Method method;
    // getMethod finds only public methods, including inherited ones, whose parameter types match
    // exactly. Otherwise it throws NoSuchMethodException.
    method = observer.getClass().getMethod(methodName, params);
    addObserver(observer, method, name);
  }

  public static void addObserver(Object observer, String name, String selector) throws NoSuchMethodException {
    Method method = null;
    // Takes the first public method with a matching name, whatever its parameters. getMethods has
    // no fixed order, so with overloads the choice is not predictable.
    for (Method m : observer.getClass().getMethods()) {
      if (m.getName().equals(selector)) {
        method = m;
        break;
      }
    }
    if (null == method)
      throw new NoSuchMethodException(
          "Unable to find method: " + observer.getClass().getSimpleName() + "." + selector + "()");
    addObserver(observer, method, name);
  }


  public static synchronized void addObserver(Object observer, Method method, String name) {
    ArrayList<Observer> nameObservers = observers.get(name);
    if (nameObservers != null) {
      for (Observer blocker : nameObservers) {
        // A second registration with the same receiver (by identity) and the same method name
        // under the same event is ignored, even when it points to a different overload.
        if (blocker.receiver == observer
              && method.getName().equals(blocker.method.getName())) {
          return;
        }
      }
    } else {
      nameObservers = new ArrayList<>();
      observers.put(name, nameObservers);
    }
    Observer blocker = new Observer(observer, method);
    nameObservers.add(blocker);
  }

  /**
   * Notifies observers of a given name.
   *
   * @param name name of the event
   */
  public static void postNotification(String name) {
    // The cast picks the HashMap overload rather than the varargs one, so observers get an
    // AppMessage whose extra is null.
    postNotification(name, (HashMap<String, Object>) null);
  }

  public static void postNotification(String name, Object... args) {
    postNotification(name, new JSONObject(args));
  }

  public static synchronized void postNotification(String name, HashMap<String, Object> args) {
    if (Utils.isLoggingEnabled()) {
      Logger.log(String.format("%s %s", name, args), "notification_msg");
    }
    ArrayList<Observer> nameObservers = observers.get(name);
    if (nameObservers != null) {
      // Observers run from a copy of the list, so a handler that adds or removes observers during
      // dispatch changes the live list without breaking this loop. Changes take effect from the
      // next post.
      ArrayList<Observer> observers = new ArrayList<>(nameObservers);
      // One AppMessage is shared by every observer, so a change one handler makes to extra is seen
      // by the handlers after it.
      AppMessage message = new AppMessage(name, args);
      for (Observer observer : observers) {
        try {
          if (Utils.isLoggingEnabled()) {
            Logger.log(" - " + observer.receiver.getClass().getSimpleName(), "notification_rcv");
          }
          // Any method with parameters gets the message. If those parameters are not a single
          // AppMessage, invoke throws IllegalArgumentException, which is logged below like a
          // handler's own exception, and the remaining observers still run.
          if (observer.method.getGenericParameterTypes().length > 0) {
            observer.method.invoke(observer.receiver, message);
          } else {
            observer.method.invoke(observer.receiver);
          }
        } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
          Logger.error("Bad notification", e);
        }
      }
    }
  }

  /**
   * Unregister object from all notification channels
   *
   * @param observer
   */
  public static void removeObserver(Object observer) {
    removeObserver(observer, null);
  }

  /**
   * Unregister object from specific channel
   *
   * @param observer
   * @param name
   */
  public static synchronized void removeObserver(Object observer, String name) {
    if (null == name) {
      // With a null name every channel is scanned. Per channel, at most one entry for the receiver
      // is removed, and the break is needed because removing inside a for-each would make the next
      // step throw ConcurrentModificationException.
      for (String running : observers.keySet()) {
        ArrayList<Observer> nameObservers = observers.get(running);
        for (Observer blocker : nameObservers) {
          if (blocker.receiver == observer) {
            nameObservers.remove(blocker);
            break;
          }
        }
      }
    } else {
      ArrayList<Observer> nameObservers = observers.get(name);
      if (nameObservers != null) {
        for (Observer blocker : nameObservers) {
          if (blocker.receiver == observer) {
            nameObservers.remove(blocker);
            break;
          }
        }
      }
    }
  }

  public static void clear() {
    observers.clear();
  }

  public final static class AppMessage {
    public String name;
    public JSONObject extra;

    public AppMessage(String name, HashMap<String, Object> args) {
      this.name = name;
      // extra is a fresh JSONObject built from args, or null when args is null.
      this.extra = (args == null ? null : new JSONObject(args));
    }
  }

  private final static class Observer {
    Object receiver;
    Method method;

    public Observer(Object receiver, Method method) {
      this.receiver = receiver;
      this.method = method;
    }

  }
}
