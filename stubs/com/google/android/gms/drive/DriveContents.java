// Stand-in for Google Drive Android API (com.google.android.gms.drive.DriveContents): the bytes of a file,
// read from its data file or written to a scratch file until the file is created.
package com.google.android.gms.drive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {
    final File file;
    final boolean scratch;

    DriveContents(File file, boolean scratch) {
        this.file = file;
        this.scratch = scratch;
    }

    public InputStream getInputStream() {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public OutputStream getOutputStream() {
        try {
            return new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
