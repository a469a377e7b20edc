/*
 * Base for entries tied to one file or directory. It remembers the path's last-modified time, and
 * isModified reports a change once, storing the new time so later calls return false until the
 * path changes again.
 */
package by.peltelin.crypto.conscrypt.x509;

import java.io.File;

abstract class FileEntry {
	protected File file;
	protected boolean shouldExist;
	protected long lastModified;

	public FileEntry(String filePath, boolean shouldExist) {
		this(new File(filePath), shouldExist);
	}
	
    public FileEntry(File file, boolean shouldExist) {
        this.file = file;
        this.shouldExist = shouldExist;
        if(shouldExist) {
        	lastModified = file.lastModified();
        }
    }
    
	/**
	 * A missing path that is not required reports no change. A required path that disappears
	 * reports one change, because File.lastModified returns 0 for a missing path.
	 */
	public boolean isModified() {
		if(!file.exists() && !shouldExist) {
			return false;
		}
		long currentLastModified = file.lastModified();
		if (lastModified != currentLastModified) {
			lastModified = currentLastModified;
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isShouldExist() {
		return shouldExist;
	}
	
	public boolean isFileExists() {
		return file.exists() && file.isFile();
	}
	
	public boolean isDirectoryExists() {
		return file.exists() && file.isDirectory();
	}
	
	public File getFile() {
		return file;
	}
}
