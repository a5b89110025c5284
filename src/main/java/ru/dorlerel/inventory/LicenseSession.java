/*
 * Counts completed actions for the run in one shared static counter, allowing five until reset
 * sets it back to zero.
 */
package ru.dorlerel.inventory;

final class LicenseSession {
    private static int completed;

    static synchronized void reset() { completed = 0; }

    static synchronized boolean available() { return completed < 5; }

    static synchronized void completed() { completed += 1; }

    static synchronized int remaining() { return Math.max(0, 5 - completed); }
}
