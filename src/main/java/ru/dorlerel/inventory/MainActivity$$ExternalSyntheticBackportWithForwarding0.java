/*
 * Declares an empty public final class with no fields or methods.
 */
package ru.dorlerel.inventory;

public final class MainActivity$$ExternalSyntheticBackportWithForwarding0 {}
