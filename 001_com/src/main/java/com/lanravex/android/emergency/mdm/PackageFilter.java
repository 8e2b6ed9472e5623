/*
 * One-method contract that decides, from a running package name and a top package name, whether a
 * package is not allowed.
 */
package com.lanravex.android.emergency.mdm;

public interface PackageFilter {
	boolean isNotAllowedPackage(String runningPackageName, String topPackageName);
}
