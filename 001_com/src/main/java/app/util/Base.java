/*
 * Declares an empty abstract base type with no fields or methods.
 */
package app.util;

public abstract class Base {
}
