/*
 * Empty FileProvider subclass; MainActivity uses it to hand saved PDFs to viewers as content URIs.
 */
package com.torlato.tech.android;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
