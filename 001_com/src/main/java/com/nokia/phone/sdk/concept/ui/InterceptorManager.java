/*
 * Keeps one lazily created, shared Hashtable mapping each visual object to its UI interceptor, so
 * lookup uses the object's equals and hashCode, and registering the same object again replaces its
 * earlier interceptor.
 */
package com.nokia.phone.sdk.concept.ui;

import java.util.Hashtable;

public class InterceptorManager {

  private static InterceptorManager INSTANCE;

  private Hashtable interceptors;

  private InterceptorManager() {
    interceptors = new Hashtable(20);
  }

  /**
   * Synchronized so that concurrent first calls create only one instance.
   */
  public static synchronized InterceptorManager getInstance() {
    if (INSTANCE == null)
      INSTANCE = new InterceptorManager();

    return INSTANCE;
  }

  public UIInterceptor getUIInterceptor(Object visualObject) {
    return (UIInterceptor) interceptors.get(visualObject);
  }

  public void registerInterceptor(Object visualObject, UIInterceptor interceptor) {
    interceptors.put(visualObject, interceptor);
  }

  public void unregisterInterceptor(Object visualObject) {
    interceptors.remove(visualObject);
  }

}
