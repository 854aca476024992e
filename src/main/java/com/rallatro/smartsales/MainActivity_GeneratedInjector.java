package com.rallatro.smartsales;

/**
 * ActivityC implements this, so any activity component can inject MainActivity's fields.
 */
public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
