/*
 * Declares a FileProvider subclass with no code of its own; all behavior is inherited from the
 * androidx FileProvider.
 */
package org.vv.shwords;

import androidx.core.content.FileProvider;

public class MyShareFileProvider extends FileProvider
{

}
