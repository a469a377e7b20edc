/*
 * Finds native libraries and passes them to System.load. It works either by searching directories
 * on disk or by copying them out of classpath resources into a temp directory that this process
 * locks. getInstance keeps one loader per name. It picks the on-disk search unless the
 * by.peltelin.loader.shared property is set to a value other than "true" and /META-INF/nll.mode is
 * absent or says "embedded". Both kinds build file names with getOSSpecificLibraryNames and folder
 * names with getOSFolderName, then hand the chosen absolute path to loadCached. The embedded kind
 * creates and locks its directory in its constructor before any extraction, and close releases
 * that lock.
 */
package by.peltelin.crypto.conscrypt.util;

import by.peltelin.crypto.conscrypt.TraceUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.CodeSource;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Native Library Loader.
 *
 *  loads native libraries stored into jar/zip
 *
 */
public abstract class NativeLibraryLoader {

    private static final String PREFIX_GENERIC = "native";

    private static final String PREFIX_WIN = "win";

    private static final String PREFIX_LINUX = "linux";

    private static final String PREFIX_SOLARIS = "solaris";

    private static final String POSTFIX_32 = "32";

    private static final String POSTFIX_64 = "64";

    private static final String LIB_SUFFIX_LINUX = ".so";

    private static final String LIB_SUFFIX_LINUX0 = ".so.0";

    private static final String LIB_SUFFIX_WIN = ".dll";

    private static final String LIB_PREFIX = "lib";

    /**
     * Defaults to true when the property is unset; any value other than exactly "true", including
     * "TRUE", counts as false and lets isShared decide.
     */
    public static final boolean FORCE_SHARED_MODE = "true".equals(System.getProperty(
        "by.peltelin.loader.shared", "true"));

    private static final String debug = null;

    /**
     * Registry of every loader made by getInstance, searched by name so each name maps to one
     * instance for as long as this class is loaded.
     */
    private static final List<NativeLibraryLoader> instances = Collections
        .synchronizedList(new ArrayList<NativeLibraryLoader>());

    private String name;

    /**
     * Derived once in the constructor; only "x86" and "i386" count as 32-bit, so every other arch
     * string selects the "64" folder suffix.
     */
    protected final boolean is32bit;
    protected final boolean isWin;
    protected final boolean isSolaris;

    /**
     * Absolute paths that went through loadCached, in first-seen order; the embedded loader reads
     * it to decide whether an extracted file can be reused or a fresh copy is needed.
     */
    protected final List<String> cache = new ArrayList<String>();

    /**
     * Shared loaders set it to the loader name; the embedded loader sets it to the name of the
     * temp directory it actually locked, which may carry a random suffix.
     */
    protected String generatedName;

    protected NativeLibraryLoader(final String name) throws IOException {
        this.name = name;
        if (debug != null) {
            System.err.println("created, name: " + name + ", class: " + this.getClass().getName());
        }
        // os.name is lower-cased so the "win" and "solaris" substring tests match values such as
        // "Windows 10" regardless of case.
        final String osName = System.getProperty("os.name").toLowerCase();
        final String osArch = System.getProperty("os.arch");
        is32bit = osArch.equalsIgnoreCase("x86") || osArch.equalsIgnoreCase("i386");
        if (debug != null) {
            System.err.println("os.arch: " + osArch + ", is32bit: " + is32bit);
        }
        isWin = osName.indexOf("win") >= 0;
        isSolaris = (osName.indexOf("solaris") >= 0) ? true : false;
    }

    /**
     * NativeLibraryLoader factory.
     *
     * @param name
     *            loader identification name
     */
    public static synchronized NativeLibraryLoader getInstance(final String name) throws IOException {
        if (debug != null) {
            System.err.println("getInstance, name: " + name + ", force shared: " + FORCE_SHARED_MODE);
        }
        NativeLibraryLoader nll = null;
        // A null name yields null, not a loader.
        if (name == null) {
            return nll;
        }
        // An existing loader with the same name is returned as is, so later calls never switch
        // mode or create a second temp directory for that name.
        for (final NativeLibraryLoader next : instances) {
            if (next.getName().equals(name)) {
                nll = next;
                break;
            }
        }
        if (nll != null) {
            return nll;
        }
        // The shared loader wins whenever the property forces it; otherwise the nll.mode resource
        // decides, and a missing resource means embedded.
        if ((FORCE_SHARED_MODE) || (isShared())) {
            nll = new SharedNativeLibraryLoader(name);
        } else {
            nll = new EmbeddedResourceNativeLibraryLoader(name);
        }

        // Registered only after construction succeeded, so a constructor IOException leaves
        // nothing behind in the registry.
        instances.add(nll);
        return nll;
    }

    /**
     * A missing /META-INF/nll.mode gives false. Otherwise its trimmed contents must equal "shared"
     * or "embedded" in any letter case, so " Shared\n" gives true, and anything else raises
     * ProviderException.
     */
    private static boolean isShared() {
        // check the mode meta file, if present
        final InputStream is = NativeLibraryLoader.class
            .getResourceAsStream("/META-INF/nll.mode");
        if (is == null) {
            return false;
        }
        final String mode = NativeLibraryLoader
            .loadString(new BufferedReader(new InputStreamReader(is)));
        if (debug != null) {
            System.err.println("isShared, mode: " + mode);
        }
        final String s = mode.trim();
        if (!(s.equalsIgnoreCase("shared") || s.equalsIgnoreCase("embedded"))) {
            throw new ProviderException(
                "unsupported nll.mode meta file contents "
                    + "(only 'shared' or 'embedded' modes supported): '" + s + "'");
        }
        return s.equalsIgnoreCase("shared");
    }

    /**
     * Reads to end of stream in 1024-char chunks, then closes the reader; on a read error it
     * prints the trace and returns whatever was read up to that point.
     */
    private static String loadString(final BufferedReader rdr) {
        final StringBuilder buf = new StringBuilder();
        try {
            char[] buffer = new char[1024];
            int i;
            while ((i = rdr.read(buffer, 0, buffer.length)) != -1) {
                buf.append(buffer, 0, i);
            }
            rdr.close();
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return buf.toString();
    }

    /**
     * Treats libname as a base name, so platform prefixes and suffixes are added by
     * getOSSpecificLibraryNames.
     */
    public String loadLibrary(final String libname) throws IOException {
        return loadLibrary(libname, false);
    }

    public final String getName() {
        return name;
    }

    public String getGeneratedName() {
        return generatedName;
    }

    /**
     * Does nothing in the base class; the embedded loader overrides it to release its directory
     * lock.
     */
    public void close() {
    }

    public boolean isWin() {
        return this.isWin;
    }

    public boolean isSolaris() {
        return this.isSolaris;
    }

    /**
     * Candidate names are tried in this order and the first match wins. For "foo", Windows gives
     * "foo.dll" then "libfoo.dll", and every other OS gives "libfoo.so" then "libfoo.so.0".
     */
    protected String[] getOSSpecificLibraryNames(final String libname) {
        final ArrayList<String> names = new ArrayList<String>(4);
        if (isWin) {
            names.add(libname + LIB_SUFFIX_WIN);
            names.add(LIB_PREFIX + libname + LIB_SUFFIX_WIN);
        } else {
            names.add(LIB_PREFIX + libname + LIB_SUFFIX_LINUX);
            names.add(LIB_PREFIX + libname + LIB_SUFFIX_LINUX0);
        }
        return names.toArray(new String[0]);
    }

    /**
     * Builds the OS prefix plus bitness, e.g. "win32" on 32-bit Windows or "linux64" on a 64-bit
     * system. Any OS that is neither Windows nor Solaris gets the "linux" prefix.
     */
    protected String getOSFolderName() {
        final StringBuilder sb = new StringBuilder();
        if (isWin) {
            sb.append(PREFIX_WIN);
        } else if (isSolaris) {
            sb.append(PREFIX_SOLARIS);
        } else {
            sb.append(PREFIX_LINUX);
        }
        if (is32bit) {
            sb.append(POSTFIX_32);
        } else {
            sb.append(POSTFIX_64);
        }
        return sb.toString();
    }

    /**
     * When isOSDependentName is true, libname is used as the exact file name with no prefix or
     * suffix added.
     */
    public abstract String loadLibrary(String libname, boolean isOSDependentName) throws IOException;

    public abstract String loadResource(String path) throws IOException;

    /**
     * Loads a separate copy of the library even when this loader already loaded one; only
     * meaningful when isUniqueSupported returns true.
     */
    public abstract String loadLibraryUniquely(String libname) throws IOException;

    public abstract boolean isUniqueSupported();

    /**
     * Records path the first time it is seen, then calls System.load on every call, cached or not;
     * the cache tells callers what was loaded but never skips a load.
     */
    protected String loadCached(final String path) {
        // check if the library has already been loaded
        if (!cache.contains(path)) {
            if (debug != null) {
                System.err.println("library was not cached");
            }
            cache.add(path);
        } else if (debug != null) {
            System.err.println("library already cached");
        }
        if (debug != null) {
            System.err.println("invoking native loader");
        }
        System.load(path);
        if (debug != null) {
            System.err.println("library loaded successfully");
        }
        return path;
    }

    /**
     * Extracts libraries from classpath resources under /<osFolder>/ into the locked temp
     * directory and loads the extracted copy.
     */
    private static class EmbeddedResourceNativeLibraryLoader extends NativeLibraryLoader {

        /**
         * When this property is exactly "true", resources are looked up under a /debug/ prefix
         * instead.
         */
        private static final boolean DEBUG_MODE = "true"
            .equals(System.getProperty("by.peltelin.loader.embedded.alwaysDebug"));

        private final File directory;

        /**
         * The lock and its file stay held for the loader's lifetime, so another process using the
         * same name ends up in a different directory.
         */
        private FileLock lock;

        private RandomAccessFile lockFile;

        protected EmbeddedResourceNativeLibraryLoader(final String name) throws IOException {
            super(name);
            this.directory = getTempDirectory();
            if (debug != null) {
                System.err.println("native libraries directory: " + directory.getAbsolutePath());
                System.err.println("native libraries directory exists: " + directory.exists());
            }
            // The directory is registered before any file inside it, and the JVM deletes
            // registered files in reverse order, so it is attempted after its extracted files.
            directory.deleteOnExit();
        }

        @Override
        public synchronized String loadLibrary(final String libname,
                                               final boolean isOSDependentName) throws IOException {
            if (debug != null) {
                System.err.println("loading library: " + libname + ", isOSDependentName: "
                    + isOSDependentName);
            }
            String[] libraryNames;
            if (isOSDependentName) {
                libraryNames = new String[]{libname};
            } else {
                libraryNames = getOSSpecificLibraryNames(libname);
            }
            // Candidates are tried in order; missing resources are skipped, and the first one
            // found is extracted and loaded.
            for (final String libraryName : libraryNames) {
                // look for the named library
                String resource = getResource(libraryName);
                if (debug != null) {
                    System.err.println("looking for resource: " + resource);
                }
                final URL resourceURL = this.getClass().getResource(resource);
                if (debug != null) {
                    System.err.println("resource URL: " + resourceURL);
                }
                final InputStream is = this.getClass().getResourceAsStream(resource);
                if (is == null) {
                    continue;
                }
                // extract the library to a temporary file
                final File tempNativeLib = getTempFile(libraryName);
                final String destinationLibrary = tempNativeLib.getAbsolutePath();
                if (debug != null) {
                    System.err.println("destination library file: " + destinationLibrary);
                }
                // check if the library has already been extracted
                if (cache.contains(destinationLibrary) && tempNativeLib.exists()) {
                    if (debug != null) {
                        System.err.println("library already extracted");
                    }
                } else {
                    if (debug != null) {
                        System.err.println("library was not extracted");
                    }
                    final FileOutputStream os = new FileOutputStream(tempNativeLib);
                    copyAndClose(is, os);
                }
                // Going through loadCached records the temp path, which is what lets a later call
                // reuse the extracted file.
                return loadCached(destinationLibrary);
            }
            // Reached only when no candidate name exists as a classpath resource.
            throw new IOException("could not load library: " + libname);
        }

        /**
         * For "libfoo.so" on 64-bit Linux this gives "/linux64/libfoo.so", or
         * "/debug/linux64/libfoo.so" when DEBUG_MODE is set.
         */
        private String getResource(final String libraryName) {
            final StringBuilder sb = new StringBuilder("/");
            if (DEBUG_MODE) {
                sb.append("debug/");
            }
            sb.append(getOSFolderName());
            sb.append("/").append(libraryName);
            return sb.toString();
        }

        private File getTempDirectory() throws IOException {
            String tempRoot = System.getProperty("java.io.tmpdir");
            // The first choice is <tmpdir>/<name>; lockDirectory switches to suffixed names when
            // that is taken.
            final File commonDirectory = new File(tempRoot, getName());
            return lockDirectory(commonDirectory);
        }

        /**
         * Uses <tmpdir>/<name> when it is newly created and its "lock" file can be locked. Otherwise it recurses with
         * <name>-<8 hex chars> until a lock is obtained. The lock and file stay held until close
         * or finalize, and generatedName records the directory actually used.
         */
        private File lockDirectory(final File dir) throws FileNotFoundException, IOException {
            // mkdir also fails when the directory already exists; only a directory that can be
            // neither made nor found is fatal.
            if (!dir.mkdir()) {
                if (!dir.exists()) {
                    throw new IOException("Could not create temp directory " + dir.getAbsolutePath());
                }
                return lockDirectory(new File(System.getProperty("java.io.tmpdir"),
                    getName() + "-" + generateUniqueString()));
            }
            // The lock file lives inside the directory, so holding its lock marks the whole
            // directory as in use.
            final File file = new File(dir, "lock");
            if (!file.exists() && !file.createNewFile()) {
                throw new IOException("Could not create lock file " + dir.getAbsolutePath());
            }
            lockFile = new RandomAccessFile(file, "rw");
            final FileChannel channel = lockFile.getChannel();
            // tryLock returns null instead of blocking when another process holds the lock, which
            // sends the search to a new random directory.
            lock = channel.tryLock();
            if (lock != null) {
                // The lock and lockFile fields now describe this directory, and generatedName
                // exposes its final name.
                generatedName = dir.getName();
                return dir;
            } else {
                final String tempRoot = System.getProperty("java.io.tmpdir");
                String hexString = generateUniqueString();
                final String dirName = getName() + "-" + hexString;
                return lockDirectory(new File(tempRoot, dirName));
            }
        }

        /**
         * Failures while releasing or closing are swallowed, so close and finalize never throw
         * from here.
         */
        private void unlock() {
            if (lock != null) {
                try {
                    lock.release();
                } catch (IOException e) {
                    if (debug != null) {
                        System.err.println("error releasing NLL lock");
                        e.printStackTrace();
                    }
                }
            }
            if (lockFile != null) {
                try {
                    lockFile.close();
                } catch (IOException e) {
                    if (debug != null) {
                        System.err.println("error closing NLL lock file");
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected void finalize() throws Throwable {
            System.out.println("[FIN] " + TraceUtil.getStackTraceString());
            try {
                unlock();
            } finally {
                super.finalize();
            }
        }

        /**
         * Only the lock is released; extracted files stay until the JVM deletes them at exit.
         */
        @Override
        public void close() {
            super.close();
            unlock();
        }

        /**
         * Suffix for directory and file names, built from four random bytes formatted by
         * ByteArrayUtil.toHexString.
         */
        private String generateUniqueString() {
            SecureRandom secureRandom = new SecureRandom();
            final byte[] bs = new byte[4];
            secureRandom.nextBytes(bs);
            String hexString = ByteArrayUtil.toHexString(bs);
            return hexString;
        }

        @Override
        public String loadResource(final String path) throws IOException {
            // A single leading slash is stripped, so "/a/b.txt" and "a/b.txt" resolve to the same
            // resource and to the same file <directory>/a/b.txt.
            if (path == null) {
                throw new IllegalArgumentException("path should not be null");
            }
            String actualPath = path;
            if (actualPath.startsWith("/")) {
                actualPath = actualPath.substring(1);
            }
            if (debug != null) {
                System.err.println("loading resource: " + actualPath);
            }
            final URL resourceURL = this.getClass().getResource("/" + actualPath);
            if (debug != null) {
                System.err.println("resource URL: " + resourceURL);
            }
            final InputStream is = this.getClass().getResourceAsStream("/" + actualPath);
            if (is == null) {
                throw new IOException("could not find resource: " + actualPath);
            }
            // extract the resource to a temporary file
            final File tempResource = getTempFile(actualPath);
            final String destination = tempResource.getAbsolutePath();
            if (debug != null) {
                System.err.println("extracting to file: " + destination);
            }
            // check if the resource has already been extracted
            // create it if necessary
            if (!tempResource.exists()) {
                if (debug != null) {
                    System.err.println("resource file does not exist");
                }
                final FileOutputStream os = new FileOutputStream(tempResource);
                copyAndClose(is, os);
            } else if (debug != null) {
                System.err.println("resource file already exists");
            }
            return destination;
        }

        /**
         * Copies in 1024-byte blocks until read returns -1, then closes the input before the
         * output.
         */
        private void copyAndClose(final InputStream is, final OutputStream os) throws IOException {
            final byte[] buffer = new byte[1024];
            long count = 0;
            int len;
            while (true) {
                len = is.read(buffer);
                if (len < 0) {
                    break;
                }
                os.write(buffer, 0, len);
                count += len;
            }
            if (debug != null) {
                System.err.println("extracted bytes: " + count);
            }
            is.close();
            os.close();
        }

        /**
         * Inserts the random suffix before the last dot, so "libfoo.so" becomes "libfoo-<hex>.so"
         * and "libfoo.so.0" becomes "libfoo.so-<hex>.0". The name must contain a dot, which every
         * name from getOSSpecificLibraryNames does.
         */
        File getUniqueTempFile(final String path) throws IOException {
            final int indexOf = path.lastIndexOf('.');
            final String tempName = path.substring(0, indexOf) + "-" + generateUniqueString()
                + path.substring(indexOf);
            final File result = createTempFile(tempName);
            result.deleteOnExit();
            return result;
        }

        File getTempFile(final String path) throws IOException {
            final File result = createTempFile(path);
            result.deleteOnExit();
            return result;
        }

        /**
         * Only resolves the path under directory and creates missing parent folders; the file
         * itself is created later by the FileOutputStream that writes it.
         */
        private File createTempFile(final String tempName) throws IOException {
            final File result = new File(directory, tempName);
            final File parentFile = result.getParentFile();
            if (!parentFile.exists()) {
                if (!parentFile.mkdirs()) {
                    throw new IOException("Could not create temp directory "
                        + parentFile.getAbsolutePath());
                }
            }
            return result;
        }

        @Override
        public String loadLibraryUniquely(final String libname) throws IOException {
            if (debug != null) {
                System.err.println("loading library uniquely: " + libname);
            }
            for (final String libraryName : getOSSpecificLibraryNames(libname)) {
                String resource = getResource(libraryName);
                if (debug != null) {
                    System.err.println("looking for resource: " + resource);
                }
                final URL resourceURL = this.getClass().getResource(resource);
                if (debug != null) {
                    System.err.println("resource URL: " + resourceURL);
                }
                final InputStream is = this.getClass().getResourceAsStream(resource);
                if (is == null) {
                    continue;
                }
                File tempNativeLib;
                String destinationLibrary;
                // The first pass tries the plain name, and each later pass draws a new random
                // name. The loop ends at the first path this loader has not yet loaded.
                boolean tryNonUnique = true;
                do {
                    // extract the library to a temporary file
                    if (tryNonUnique) {
                        tempNativeLib = getTempFile(libraryName);
                    } else {
                        tempNativeLib = getUniqueTempFile(libraryName);
                    }
                    tryNonUnique = false;
                    destinationLibrary = tempNativeLib.getAbsolutePath();
                    if (debug != null) {
                        System.err.println("destination library file: " + destinationLibrary);
                    }
                    // check if the library has already been extracted
                    if (!cache.contains(destinationLibrary)) {
                        // library has to be extracted again
                        break;
                    }
                    if (debug != null) {
                        System.err.println("library already extracted, trying again");
                    }
                } while (true);
                if (debug != null) {
                    System.err.println("library was not extracted");
                }
                // Unlike loadLibrary, extraction always happens here, so the chosen file is
                // overwritten even when it already exists.
                final FileOutputStream os = new FileOutputStream(tempNativeLib);
                copyAndClose(is, os);
                return loadCached(destinationLibrary);
            }
            throw new IOException("could not load library: " + libname);
        }

        @Override
        public boolean isUniqueSupported() {
            return true;
        }
    }

    /**
     * Searches existing directories for the library file and loads it where it lies; nothing is
     * copied, so loadResource returns null and unique loading is refused.
     */
    private static class SharedNativeLibraryLoader extends NativeLibraryLoader {

        protected SharedNativeLibraryLoader(final String name) throws IOException {
            super(name);
            // There is no temp directory in this mode, so the generated name is just the loader
            // name.
            generatedName = name;
        }

        @Override
        public synchronized String loadLibrary(final String libname,
                                               final boolean isOSDependentName) throws IOException {
            if (debug != null) {
                System.err.println("loading library: " + libname + ", isOSDependentName: "
                    + isOSDependentName);
            }
            String result = null;
            // Search order is the jar folder plus the OS folder, the jar folder plus "native",
            // java.library.path, sun.boot.library.path, then PATH on Windows or LD_LIBRARY_PATH
            // elsewhere. The first existing file wins.
            final CodeSource codeSource = getClass().getProtectionDomain().getCodeSource();
            if (codeSource != null) {
                try {
                    // If the code location is not a file URI, building the File throws; the catch
                    // below lets the search continue with the path lists.
                    final File file = new File(codeSource.getLocation().toURI());
                    if (debug != null) {
                        System.err.println("CodeSource path: " + file.getAbsolutePath());
                    }
                    // try "$jarFolder/<os-specific>/"
                    final File libDir = new File(file.getParentFile(), getOSFolderName());
                    // try "$jarFolder/native/"
                    final File genericDir = new File(file.getParentFile(), PREFIX_GENERIC);
                    result = tryPaths(
                        new String[]{libDir.getAbsolutePath(), genericDir.getAbsolutePath()},
                        libname, isOSDependentName);
                } catch (final Exception e) {
                    if (debug != null) {
                        System.err.println("failed to determine relative lib path:");
                        e.printStackTrace();
                    }
                }
            } else if (debug != null) {
                System.err.println("CodeSource path is null, checking variable pathes");
            }
            // Both property lists are split even when the jar-relative search already succeeded;
            // an unset property yields a single empty entry.
            String[] usrPaths = initializePath(System.getProperty("java.library.path", ""));
            String[] sysPaths = initializePath(System.getProperty("sun.boot.library.path", ""));
            // try java.library.path directories
            if (result == null) {
                result = tryPaths(usrPaths, libname, isOSDependentName);
            }
            // the same, but system paths
            if (result == null) {
                result = tryPaths(sysPaths, libname, isOSDependentName);
            }
            // try PATH or LD_LIBRARY_PATH directories
            if (result == null) {
                // Any Error raised here is swallowed, including one from System.load on a found
                // file. That leaves result null and produces the IOException below.
                try {
                    String osPath = System.getenv(isWin ? "PATH" : "LD_LIBRARY_PATH");
                    if (osPath != null) {
                        String[] osPaths = initializePath(osPath);
                        result = tryPaths(osPaths, libname, isOSDependentName);
                    }
                } catch (Error ignore) {

                }
            }
            if (result == null) {
                throw new IOException("could not load library: " + libname);
            }
            return result;

        }

        /**
         * Only checks that the file exists before handing it to loadCached. All candidate names
         * are tried in one directory before moving on to the next.
         */
        private String tryPaths(final String[] paths, final String libname,
                                final boolean isOSDependentName) {
            String[] names;
            if (isOSDependentName) {
                names = new String[]{libname};
            } else {
                names = getOSSpecificLibraryNames(libname);
            }
            for (final String path : paths) {
                for (final String libFileName : names) {
                    final File localFile = new File(path, libFileName);
                    if (debug != null) {
                        System.err
                            .println("looking for library at: " + localFile.getAbsolutePath());
                    }
                    if (localFile.exists()) {
                        return loadCached(localFile.getAbsolutePath());
                    }
                }
            }
            return null;
        }

        @Override
        public String loadResource(final String path) throws IOException {
            return null;
        }

        /**
         * Splits a path list on File.pathSeparator and turns empty segments between separators
         * into ".". With ":" as the separator, "a::b" counts two separators, allocates three slots
         * and yields "a", ".", "b".
         */
        private static String[] initializePath(final String ldpath) {
            final String ps = File.pathSeparator;
            final int ldlen = ldpath.length();
            int i;
            int j;
            int n;
            // Count the separators in the path
            i = ldpath.indexOf(ps);
            n = 0;
            while (i >= 0) {
                n++;
                i = ldpath.indexOf(ps, i + 1);
            }
            // allocate the array of paths - n :'s = n + 1 path elements
            final String[] paths = new String[n + 1];
            // Fill the array with paths from the ldpath
            n = i = 0;
            j = ldpath.indexOf(ps);
            while (j >= 0) {
                // j - i is zero only for an empty segment, such as a leading separator or two in a
                // row.
                if (j - i > 0) {
                    paths[n++] = ldpath.substring(i, j);
                } else if (j - i == 0) {
                    paths[n++] = ".";
                }
                i = j + 1;
                j = ldpath.indexOf(ps, i);
            }
            // The text after the last separator is always added, even when empty, so "a:" ends
            // with an empty string.
            paths[n] = ldpath.substring(i, ldlen);
            return paths;
        }

        @Override
        public String loadLibraryUniquely(final String libname) throws IOException {
            // Always refuses, matching isUniqueSupported returning false.
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isUniqueSupported() {
            return false;
        }

    }
}
