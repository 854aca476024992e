/*
 * Supplies MainViewModel instances to the injection framework: get() takes a Context from the held
 * provider on each call and passes it to newInstance, so every call builds a new view model
 * instead of reusing one.
 */
package com.rallatro.smartsales;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MainViewModel_Factory implements Factory<MainViewModel> {
  private final Provider<Context> applicationContextProvider;

  public MainViewModel_Factory(Provider<Context> applicationContextProvider) {
    this.applicationContextProvider = applicationContextProvider;
  }

  @Override
  public MainViewModel get() {
    return newInstance(applicationContextProvider.get());
  }

  public static MainViewModel_Factory create(Provider<Context> applicationContextProvider) {
    return new MainViewModel_Factory(applicationContextProvider);
  }

  public static MainViewModel newInstance(Context applicationContext) {
    return new MainViewModel(applicationContext);
  }
}
