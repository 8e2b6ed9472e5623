/*
 * Declares an abstract type with no fields or methods to inherit.
 */
package com.lanravex.android.emergency.activity;

public abstract class AbstractPlaceholder2 {
}
