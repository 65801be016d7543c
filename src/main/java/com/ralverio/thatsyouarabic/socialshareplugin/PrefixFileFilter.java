/*
 * Accepts a file when its name, not its full path, starts with the given prefix; the share
 * activity uses it to list its own cached images.
 */
package com.ralverio.thatsyouarabic.socialshareplugin;

import java.io.File;
import java.io.FileFilter;

public class PrefixFileFilter implements FileFilter {
    private String prefixString;

    public PrefixFileFilter(String zPrefixString) {
        this.prefixString = zPrefixString;
    }

    @Override
    public boolean accept(File zFile) {
        return zFile.getName().startsWith(this.prefixString);
    }
}
