package com.fenlavik.qaapp.utils.file;

/**
 * A local file found on the device: its display name and its absolute path.
 */
public class IFile {

    private final String filename;
    private final String filepath;

    /**
     * Stores both strings as given; nothing checks that the path exists or ends with the name.
     */
    public IFile(String filename, String filepath) {
        this.filename = filename;
        this.filepath = filepath;
    }

    public String getFilename() {
        return filename;
    }

    public String getFilepath() {
        return filepath;
    }
}
