/*
 * Declares an empty final class that has no members or behavior.
 */
package com.lorrorex.games;

public final class CatalogRepository$$ExternalSyntheticBackport0 {}
