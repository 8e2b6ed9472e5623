package com.lanravex.android.emergency.activity.user;

/**
 * Abstract with no members, so it cannot be instantiated and adds nothing to a subclass.
 */
public abstract class AbstractPlaceholderN {
}
