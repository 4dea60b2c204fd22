// Stand-in for Google Drive Android API (com.google.android.gms.drive.DriveResourceClient): list, create,
// open, discard and delete files of the account's app folder on this machine (see Drive). The work is done
// at once; the returned tasks call their listeners later on the main looper.
package com.google.android.gms.drive;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

public class DriveResourceClient {
    private final File accountDir;
    private final File scratchDir;

    DriveResourceClient(File accountDir, File scratchDir) {
        this.accountDir = accountDir;
        this.scratchDir = scratchDir;
    }

    private static File propertiesOf(File data) {
        return new File(data.getParentFile(), data.getName().replace(".data", ".properties"));
    }

    public Task<DriveFolder> getAppFolder() {
        File dir = new File(accountDir, "appfolder");
        if (!dir.isDirectory() && !dir.mkdirs())
            return Tasks.forException(new IOException("cannot create " + dir));
        return Tasks.forResult(new DriveFolder(dir));
    }

    public Task<MetadataBuffer> listChildren(DriveFolder folder) {
        List<Metadata> items = new ArrayList<Metadata>();
        File[] files = folder.dir.listFiles();
        if (files == null)
            return Tasks.forException(new IOException("cannot list " + folder.dir));
        Arrays.sort(files);
        for (File f : files) {
            if (!f.getName().endsWith(".data"))
                continue;
            Properties p = new Properties();
            try {
                FileInputStream in = new FileInputStream(propertiesOf(f));
                p.load(in);
                in.close();
            } catch (IOException e) {
                return Tasks.forException(e);
            }
            items.add(new Metadata(f, p.getProperty("title")));
        }
        return Tasks.forResult(new MetadataBuffer(items));
    }

    public Task<DriveContents> createContents() {
        try {
            return Tasks.forResult(new DriveContents(File.createTempFile("drive", ".tmp", scratchDir), true));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<DriveFile> createFile(DriveFolder folder, MetadataChangeSet changes, DriveContents contents) {
        File data = new File(folder.dir, UUID.randomUUID() + ".data");
        Properties p = new Properties();
        p.setProperty("title", changes.title);
        p.setProperty("mimeType", changes.mimeType);
        try {
            FileOutputStream out = new FileOutputStream(propertiesOf(data));
            p.store(out, null);
            out.close();
            if (!contents.file.renameTo(data))
                throw new IOException("cannot store " + data);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(new DriveFile(data));
    }

    /**
     * This stub ignores the mode, while the Drive API opens the contents in the mode requested
     * (read-only, write-only or read-write).
     */
    public Task<DriveContents> openFile(DriveFile file, int mode) {
        if (!file.data.isFile())
            return Tasks.forException(new IOException("no such file " + file.data));
        return Tasks.forResult(new DriveContents(file.data, false));
    }

    public Task<Void> discardContents(DriveContents contents) {
        if (contents.scratch)
            contents.file.delete();
        return Tasks.forResult(null);
    }

    public Task<Void> delete(DriveResource resource) {
        File data = resource.getDriveId().file;
        if (!data.delete() || !propertiesOf(data).delete())
            return Tasks.forException(new IOException("cannot delete " + data));
        return Tasks.forResult(null);
    }
}
