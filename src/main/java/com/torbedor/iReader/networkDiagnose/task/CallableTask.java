/*
 * Adapts BaseAsyncTask for work that takes no arguments: runInBackground ignores its params and
 * returns whatever compute produces on the background thread.
 */
package com.torbedor.iReader.networkDiagnose.task;


public abstract class CallableTask<T> extends BaseAsyncTask<Object, Object, T> {
  public CallableTask() {
  }

  @Override
  protected T runInBackground(Object... params) throws Exception {
      return compute();
  }

  /**
   * Compute result in background.
   */
  protected abstract T compute() throws Exception;
}
