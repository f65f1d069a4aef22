/*
 * Empty subclass of androidx FileProvider that adds no behaviour of its own.
 */
package com.android.inf.ref.quick;

import androidx.core.content.FileProvider;

public class QuickFileProvider extends FileProvider {
}
