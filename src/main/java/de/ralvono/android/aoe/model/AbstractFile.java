package de.ralvono.android.aoe.model;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;

import de.ralvono.android.aoe.api.AoeApiField;
import de.ralvono.android.aoe.util.FileUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * For every Model that should be sent or received by the API and stored in the Database
 *
 */
public class AbstractFile<U extends AbstractUserModel> extends AbstractApiModelWithOwner<U> {

    /**
     * Full File Path
     */
    @DatabaseField
    @AoeApiField(deserialize = false, serializeName = "data")
    public String path;

    /**
     * Copies the File from {@param file} to a application local folder and saves the absolute filepath in {@link
     * #path}
     *
     * @param file   File to store
     * @param c      Context for getting the files directory
     * @param type   name of the files dir {@link Context#getDir(String, int)}
     * @param ending the File type ending e.g. mp3
     * @return true for success else false
     */
    public boolean storeFile(final File file, final Context c, String type, final String ending) {
        // getDir creates the directory if it is missing. MODE_PRIVATE keeps it inside the app's
        // own storage.
        File dir = c.getDir(type, Context.MODE_PRIVATE);

        return storeFile(file, dir, ending);
    }

    /**
     * Copies the File from {@param file} to the folder under {@param path}, names it with ending
     * {@param ending} and saves the absolute filepath in {@link #path}
     *
     * @param file   File file path to store e.g. /path/some.jpg
     * @param path   Folder to copy the file into
     * @param ending the File type ending e.g. mp3
     * @return if successful true else false
     */
    public boolean storeFile(final File file, final File path, final String ending) {
        // creates a new file for the app
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
        // The name is the current time to the millisecond plus the source length. For a 2048-byte
        // source with ending "mp3" it is file_<yyyyMMdd_HHmmssSSS>_2048.mp3. ending must come
        // without a leading dot.
        File dest = new File(path, "file_" + sdf.format(new Date()) + "_" + file.length() + "." + ending);

        // copies the file
        if (FileUtil.copyFileToPath(file, dest)) {
            // path changes only after a successful copy. On failure the previous value stays.
            this.path = dest.getAbsolutePath();

            return true;
        }

        return false;
    }

    /**
     * Gets the Path of this file as a file object
     *
     * @return returns the path as a file object or null if not available
     */
    public File getFileIfExist() {
        File ret = null;

        // A null path, an empty path, or a path whose file no longer exists all give null.
        if (path != null && !path.isEmpty()) {
            ret = new File(path);

            if (!ret.exists()) {
                ret = null;
            }
        }

        return ret;
    }
}
