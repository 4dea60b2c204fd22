/*
 * Builds, shares and unpacks backup zips, and summarizes a backup database. zipPath and
 * addDirToZip write a file or folder tree into a zip, naming entries relative to the folder's
 * parent; shareBackup zips a folder and passes the result to a send chooser as a FileProvider uri.
 * extractZip and unzipBackup read zips back, and both use isInside to refuse entries whose
 * canonical path falls outside the target. unzipBackup also demands a single top-level folder and
 * reports that folder, its description text and whether it holds shift.db in a BackupInfo.
 * buildRecoverSummary opens a database read-only and describes the month span of its shifts.
 */
package dormerix.shifttable.backuprecover;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import dormerix.shifttable.R;
import dormerix.shifttable.ShiftUtils;
import dormerix.shifttable.database.ShiftDao;
import dormerix.shifttable.database.ShiftRecord;
import dormerix.shifttable.text.MessageTemplate;

public class BackupUtil {
    /**
     * Reuses the caller's calendar and sets only year, month and day, so time fields the caller
     * set earlier carry over into the result. splitDateKey yields a 1-based month, hence the minus
     * one for Calendar's 0-based month field.
     */
    private static long dateMillis(Calendar calendar, int date) {
        int[] splitDate = ShiftUtils.splitDateKey(date);
        calendar.set(Calendar.YEAR, splitDate[0]);
        calendar.set(Calendar.MONTH, splitDate[1] - 1);
        calendar.set(Calendar.DAY_OF_MONTH, splitDate[2]);
        return calendar.getTimeInMillis();
    }

    public static String formatDate(Context context, int dateformat,
            String language, long millis, String datePattern, Locale locale) {
        // A dateformat of 0, or a pattern that SimpleDateFormat rejects, falls back to
        // ShiftUtils.formatDateTime. Otherwise a 24-hour time is appended to the pattern, e.g.
        // "MMM dd, yyyy" becomes "MMM dd, yyyy HH:mm".
        if (dateformat != 0) {
            SimpleDateFormat format = null;
            try {
                format = new SimpleDateFormat(datePattern + " HH:mm", locale);
            } catch (Exception e) {
            }
            if (format != null)
                return format.format(new Date(millis));
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return ShiftUtils.formatDateTime(context, cal, language);
    }

    /**
     * Keeps the text after the last slash, e.g. "/a/b/x.db" gives "x.db". split drops trailing
     * empty strings, so "/a/b/" gives "b".
     */
    private static String fileNameOf(String absoluteFileName) {
        String[] parts = absoluteFileName.split("/");
        return parts[parts.length - 1];
    }

    public static void shareBackup(Context context, String backupPath,
            String zipFilePath) {
        // If compression fails, the user sees a toast and no intent is sent; errors raised while
        // showing the toast are swallowed.
        if (!BackupUtil.zipPath(backupPath, zipFilePath)) {
            try {
                Toast.makeText(context, R.string.failtocompress,
                        Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
            }
            return;
        }
        String title = context.getString(R.string.shiftcalendarbackup);
        Intent email = new Intent(Intent.ACTION_SEND);
        email.putExtra(Intent.EXTRA_SUBJECT, title);
        email.putExtra(android.content.Intent.EXTRA_TEXT, title);
        email.setType("application/zip");
        // The authority string must match the FileProvider the app declares; the read-grant flag
        // lets the chosen app open the uri.
        email.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context,
                "dormerix.shifttable.fileprovider", new File(zipFilePath)));
        email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(email,
                context.getString(R.string.sendto)));
    }

    /**
     * Recurses into subfolders and adds entries only for files, never for the directories
     * themselves. base is the length of the zipped folder's parent path, so the entry keeps the
     * leading separator and the folder name. For example, parent "/cache" (6 characters) and file
     * "/cache/drivebackup/shift.db" give the entry "/drivebackup/shift.db".
     */
    private static void addDirToZip(ZipOutputStream zos, File dir, int base)
            throws IOException {
        for (File file : dir.listFiles()) {
            if (!file.isDirectory()) {
                byte data[] = new byte[BUFFER_SIZE];
                String path = file.getPath();
                String entryName = path.substring(base);
                FileInputStream fi = new FileInputStream(path);
                BufferedInputStream origin = new BufferedInputStream(fi,
                        BUFFER_SIZE);
                ZipEntry entry = new ZipEntry(entryName);
                zos.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                    zos.write(data, 0, count);
                }
                origin.close();
            } else {
                addDirToZip(zos, file, base);
            }
        }
    }

    private static final int BUFFER_SIZE = 2048;

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
     * appended separator stops a sibling such as "/data/files2" from matching "/data/files", and
     * the folder itself does not count as inside.
     */
    private static boolean isInside(File dir, File file) throws IOException {
        return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
    }

    /**
     * Extracts into internalFilesDir; any exception, including a missing zip file, yields false.
     */
    public static boolean restoreFromZip(File internalFilesDir, File zipFile) {
        try {
            return BackupUtil.extractZip(internalFilesDir,
                    new FileInputStream(zipFile));
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Writes each file entry under dir by its raw entry name and skips directory entries. On the
     * first error it closes both streams and returns false.
     */
    public static boolean extractZip(File dir, InputStream in) {
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(in));
        FileOutputStream out = null;
        try {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                String name = entry.getName();
                // Strips one leading slash, as written by addDirToZip, so the first-level folder
                // name can be cut out.
                if (name.charAt(0) == '/') {
                    name = name.substring(1);
                }
                // If the name has no slash, indexOf returns -1 and substring throws, which ends
                // the extraction with false. Only this first-level folder is created here.
                String firstLevel = name.substring(0, name.indexOf('/'));
                File firstLevelDir = new File(dir, firstLevel);
                if (!firstLevelDir.exists()) {
                    firstLevelDir.mkdirs();
                }
                File unzippedFile = new File(dir, entry.getName());
                // This check runs before the output file is opened, so an entry resolving outside
                // dir aborts the whole extraction with nothing written for it.
                if (!isInside(dir, unzippedFile)) {
                    throw new IOException("Entry outside the folder: " + name);
                }
                out = new FileOutputStream(unzippedFile);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                // Each chunk is written to the file as soon as it is read; baos holds one buffer's
                // worth at a time.
                while ((count = zin.read(buffer)) != -1) {
                    baos.write(buffer, 0, count);
                    out.write(baos.toByteArray());
                    baos.reset();
                }
                out.close();
            }
            zin.closeEntry();
            zin.close();
        } catch (Exception e) {
            try {
                if (out != null) out.close();
                zin.close();
            } catch (IOException ex) {
            }
            return false;
        }
        return true;
    }

    /**
     * The returned BackupInfo takes the zip's single top-level folder as its header. valid becomes
     * true only when the whole zip was read and a shift.db sat directly in that folder. When clean
     * is true, the existing folder of that name under dir is deleted before any file is written.
     */
    public static BackupInfo unzipBackup(File dir, InputStream in, boolean clean) {
        BackupInfo info = new BackupInfo();
        boolean hasDatabase = false;
        try {
            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(in));
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                String name = entry.getName();
                if (name.charAt(0) == '/') {
                    name = name.substring(1);
                }
                int slash = name.indexOf('/');
                // slash > 0 also rejects a name with no folder part, such as "shift.db" alone, and
                // a name that still starts with a slash after stripping.
                String firstLevel = slash > 0 ? name.substring(0, slash) : null;
                // A second top-level name, or a top folder that resolves outside dir, stops
                // reading and returns info with valid still false. Files already written stay on
                // disk.
                if (firstLevel == null || (info.header != null && !info.header.equals(firstLevel))
                        || !isInside(dir, new File(dir, firstLevel))) {
                    zin.close();
                    return info; // Not one top folder: no backup.
                }
                // The first entry fixes the header, so the clean deletion happens once, before any
                // file from this zip lands in the folder.
                if (info.header == null) {
                    info.header = firstLevel;
                    if (clean) ShiftUtils.deleteRecursively(new File(dir, firstLevel));
                }
                if (entry.isDirectory()) {
                    continue;
                }
                File unzippedFile = new File(dir, name);
                if (!isInside(new File(dir, firstLevel), unzippedFile)) {
                    zin.close();
                    return info; // Outside the top folder: no backup.
                }
                unzippedFile.getParentFile().mkdirs();
                // The whole entry is buffered in memory because its bytes are also needed as the
                // description text.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                while ((count = zin.read(buffer)) != -1) {
                    baos.write(buffer, 0, count);
                }
                FileOutputStream out = new FileOutputStream(unzippedFile);
                baos.writeTo(out);
                out.close();
                // slash is the first slash, so fileName keeps any deeper path; only top/shift.db
                // and top/backupname.txt match, not copies in subfolders.
                String fileName = name.substring(slash + 1);
                if (fileName.equals("shift.db")) {
                    hasDatabase = true;
                } else if (fileName.equals("backupname.txt")) {
                    info.description = baos.toString("UTF-8");
                }
            }
            zin.close();
            info.valid = hasDatabase;
        } catch (Exception e) {
            info.valid = false;
        }
        return info;
    }

    /**
     * A path that is not a directory becomes a single entry named by its last path segment, while
     * a directory is added recursively. Returns true once the zip is closed, and false on any
     * exception.
     */
    public static boolean zipPath(String backupPath, String zipFilePath) {
        File backupFileOrDir = new File(backupPath);
        try {
            FileOutputStream dest = new FileOutputStream(zipFilePath);
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            if (!backupFileOrDir.isDirectory()) {
                byte data[] = new byte[BUFFER_SIZE];
                FileInputStream fi = new FileInputStream(backupPath);
                BufferedInputStream origin = new BufferedInputStream(fi,
                        BUFFER_SIZE);
                ZipEntry entry = new ZipEntry(fileNameOf(backupPath));
                zos.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                    zos.write(data, 0, count);
                }
                origin.close();
            } else {
                addDirToZip(zos, backupFileOrDir, backupFileOrDir.getParent()
                        .length());
            }
            zos.close();
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Returns the norecord text when the database cannot be opened or holds no shifts. Otherwise
     * it builds a "shift of" line when the earliest and latest shifts share year and month, or a
     * "shift from" range line otherwise. The recover_note text is appended in both cases.
     */
    public static String buildRecoverSummary(Context context, String dbPath,
            String language) {
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(dbPath, null,
                    SQLiteDatabase.OPEN_READONLY);
        } catch (Exception e) {

        }
        ArrayList<ShiftRecord> records = new ArrayList<ShiftRecord>();
        if (db != null)
            records = ShiftDao.getAllShifts(db, true);
        final ArrayList<Long> dates = new ArrayList<Long>();
        Calendar cal = Calendar.getInstance();
        // Hour and minute are zeroed so the millis differ only by date. Seconds and milliseconds
        // keep the current value, but that value is the same for every record.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        for (int i = 0; i < records.size(); i++) {
            dates.add(dateMillis(cal, records.get(i).date));
        }
        // The sentinels ensure the first date sets both positions. Because only strict comparisons
        // update them, equal dates keep the earliest index.
        long maxDate = Long.MIN_VALUE, minDate = Long.MAX_VALUE;
        int maxPos = -1, minPos = -1;
        for (int i = 0; i < dates.size(); i++) {
            if (dates.get(i) > maxDate) {
                maxPos = i;
                maxDate = dates.get(i);
            }
            if (dates.get(i) < minDate) {
                minPos = i;
                minDate = dates.get(i);
            }
        }

        String summary = "";
        if (records.size() == 0) {
            summary = context.getString(R.string.norecord);
        } else {
            ShiftRecord s1 = records.get(minPos);
            ShiftRecord s2 = records.get(maxPos);
            int d1[] = ShiftUtils.splitDateKey(s1.date);
            int d2[] = ShiftUtils.splitDateKey(s2.date);
            if (d1[0] == d2[0] && d1[1] == d2[1]) {
                String space = "";
                String sof;
                // For Chinese, the text is the year number, the year word, the month number and
                // the month word. Other languages use the month name followed by the year, plus a
                // trailing space before the note.
                if (language.equalsIgnoreCase("zh"))
                    sof = d1[0] + context.getString(R.string.common_year)
                            + d1[1] + context.getString(R.string.common_month);
                else {
                    space = " ";
                    sof = ShiftUtils.getMonthName(context, d1[1]) + " "
                            + d1[0];
                }
                sof = MessageTemplate
                        .from(context.getString(R.string.shiftof))
                        .put("month", sof).format()
                        + space;
                summary = sof;
            } else {
                String sfrom = "";
                String space = "";
                MessageTemplate template;
                if (language.equalsIgnoreCase("zh"))
                    template = MessageTemplate
                            .from(context.getString(R.string.fromstartdatetoenddate))
                            .put("startdate",
                                    d1[0]
                                            + context
                                                    .getString(R.string.common_year)
                                            + d1[1]
                                            + context
                                                    .getString(R.string.common_month))
                            .put("enddate",
                                    d2[0]
                                            + context
                                                    .getString(R.string.common_year)
                                            + d2[1]
                                            + context
                                                    .getString(R.string.common_month));
                else {
                    space = " ";
                    template = MessageTemplate
                            .from(context.getString(R.string.fromstartdatetoenddate))
                            .put("startdate",
                                    ShiftUtils.getMonthName(context, d1[1])
                                            + " "
                                            + d1[0])
                            .put("enddate",
                                    ShiftUtils.getMonthName(context, d2[1])
                                            + " " + d2[0]);
                }
                // The range template is formatted first, and its text is then inserted as
                // monthrange into the shiftfrom template.
                sfrom = MessageTemplate
                        .from(context.getString(R.string.shiftfrom))
                        .put("monthrange", template.format().toString()).format()
                        + space;
                summary = sfrom;
            }
            summary += context.getString(R.string.recover_note);
        }
        return summary;
    }
}
