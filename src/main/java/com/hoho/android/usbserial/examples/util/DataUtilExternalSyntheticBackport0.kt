/*
 * Declares an empty singleton object with no members.
 */
package com.hoho.android.usbserial.examples.util

object DataUtilExternalSyntheticBackport0
