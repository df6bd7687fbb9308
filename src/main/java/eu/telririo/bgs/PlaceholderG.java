/*
 * Declares an empty public final class with no members.
 */
package eu.telririo.bgs;

public final class PlaceholderG {}
