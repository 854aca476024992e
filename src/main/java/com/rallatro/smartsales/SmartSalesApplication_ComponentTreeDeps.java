/*
 * Declares no fields or methods; only its name and package exist.
 */
package com.rallatro.smartsales;

public final class SmartSalesApplication_ComponentTreeDeps {
}
