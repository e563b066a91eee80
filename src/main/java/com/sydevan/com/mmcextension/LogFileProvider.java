/*
 * Subclasses the support library FileProvider unchanged, giving it its own class name.
 */
package com.sydevan.com.mmcextension;

import android.support.v4.content.FileProvider;

public class LogFileProvider extends FileProvider {
}
