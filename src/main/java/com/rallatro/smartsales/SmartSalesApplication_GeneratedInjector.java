package com.rallatro.smartsales;

/**
 * SingletonC implements this, so the application-wide component injects the application object.
 */
public interface SmartSalesApplication_GeneratedInjector {
  void injectSmartSalesApplication(SmartSalesApplication smartSalesApplication);
}
