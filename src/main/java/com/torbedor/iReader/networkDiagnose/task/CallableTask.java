package com.torbedor.iReader.networkDiagnose.task;

import com.android.internal.util.Predicate;

public abstract class CallableTask<T> extends BaseAsyncTask<Object, Object, T> {
  public CallableTask() {
      if (Boolean.FALSE) {
          System.out.println(Predicate.class);
      }
      if (Boolean.FALSE) {
          System.out.println(Predicate.class);
      }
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
