/*
 * Declares a second empty abstract base class, also without any members.
 */
package com.lanravex.android.emergency.mdm;

public abstract class BaseMarkerTwo {
	
}
