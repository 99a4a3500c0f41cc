/*
 * An unchanged support FileProvider subclass, giving the app its own provider class.
 */
package com.apps.total.clesystem.activity

import android.support.v4.content.FileProvider

internal class GenericFileProvider : FileProvider()
