/*
 * Keeps an in-memory list of CRL entries, one per file in a directory, and refreshes it from a
 * daemon thread. The constructor loads the directory once and then starts LoadRunner. LoadRunner
 * polls the directory's modification time every refreshTime milliseconds and rebuilds the whole
 * list on a change. loadLock stops a reload and updateCRL from running at the same time; lock
 * guards only the swap of the entries reference. Readers iterate the list returned by getEntries
 * outside the lock, which works because each list is fully built before it is published.
 * stopThread interrupts the poller.
 */
package by.peltelin.crypto.conscrypt.x509;

import java.io.File;
import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.CRLSelector;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class X509CRLDirEntry extends FileEntry {
    private List<X509CRLEntry> entries;
    private Lock loadLock;
    private Lock lock;
    LoadRunner runner;
    private Thread t = null;
    long refreshTime;

    public X509CRLDirEntry(File file, long refreshTime) throws CertificateException, CRLException, IOException {
        super(file, true);
        this.refreshTime = refreshTime;
        initLoadThread();
    }
    
    public X509CRLDirEntry(File file, boolean shouldExist, long refreshTime) throws CertificateException, CRLException, IOException {
        super(file, shouldExist);
        this.refreshTime = refreshTime;
        initLoadThread();
    }

    public X509CRLDirEntry(String filePath, long refreshTime) throws CertificateException, IOException, CRLException {
        super(filePath, true);
        this.refreshTime = refreshTime;
        initLoadThread();
    }
    
	/**
	 * Load failures here, including a missing required directory, are printed and leave entries as
	 * the empty list created above. Construction still succeeds and the thread still starts.
	 */
	private void initLoadThread() {
		lock = new ReentrantLock();
		loadLock = new ReentrantLock();
		entries = new LinkedList<X509CRLEntry>();
		try {
			load(true);
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (CRLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
    	runner = new LoadRunner(refreshTime); 
    	t = new Thread(runner);
        t.setDaemon(true);
        t.setName("CRLLoaderRunnerThread");
        t.start();
	}

	class LoadRunner implements Runnable {
        long msPause;
        
        LoadRunner(long msPause) {
        	this.msPause = msPause;
        }
        
    	@Override
    	public void run() {
    		// An interrupt that arrives during sleep is caught and the interrupt flag is restored,
    		// so the loop ends after it.
    		while (!Thread.currentThread().isInterrupted()) {
    			if (isModified()) {
					try {
						load(false);
					} catch (CertificateException e) {
						e.printStackTrace();
					} catch (CRLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();   
					}
    			}
    			try {
					Thread.sleep(msPause);
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
				}
    		}
    	}
    }
    
    /**
     * reloadModifiedCRL is passed to every entry built. It is true for the first load, so those
     * entries re-read their file when it changes, and false for reloads from the thread. An absent
     * directory that is not required empties the list. A file that fails to parse aborts the
     * reload and keeps the previous list. Subdirectories become entries with a null CRL.
     */
    private void load(boolean reloadModifiedCRL) throws CertificateException, IOException, CRLException {
    	if(!isDirectoryExists()) {
    		if(isShouldExist()) {
    			throw new IOException("File " + file + " does not exist or is not a directory.");
    		}
    		else {
    			try {
    				lock.lock();
    				entries = Collections.emptyList();
    			}
    			finally {
    				lock.unlock();
    			}
    		}
    		return;
    	}
    	else {
            List<X509CRLEntry> result = new LinkedList<X509CRLEntry>();

            try {
            	loadLock.lock();
            	
            	File[] files = file.listFiles();
            	for (File crlFile: files) {
            		result.add(new X509CRLEntry(crlFile, reloadModifiedCRL));
            	}
            	try {
            		lock.lock();
            		entries = result;
            	}
            	finally {
            		lock.unlock();
            	}
            }
            finally {
            	loadLock.unlock();
            }
    	}
    }
    
    private synchronized List<X509CRLEntry> getEntries() throws CertificateException, IOException, CRLException {
    	try {
    		lock.lock();
        	return entries;
    	}
    	finally {
    		lock.unlock();
    	}
    }
    
    /**
     * Entries with no CRL, such as one whose file has gone, are skipped.
     */
    public List<X509CRL> getCRLs() throws CertificateException, IOException, CRLException {
    	List<X509CRL> result = new LinkedList<X509CRL>();
    	for (X509CRLEntry x509crlEntry : getEntries()) {
    		X509CRL crl = x509crlEntry.getCRL();
    		if(crl != null) {
    			result.add(crl);
    		}
		}
	    return result;
    }
    
	/**
	 * A null selector returns every CRL.
	 */
	public List<X509CRL> getCRLs(CRLSelector crlselector) throws CertificateException,CRLException, IOException {
    	if(crlselector == null) {
    		return getCRLs();
    	}
    	
    	List<X509CRL> result = new LinkedList<X509CRL>();
    	for (X509CRLEntry x509crlEntry : getEntries()) {
    		X509CRL crl = x509crlEntry.getCRL();
    		if(crl != null) {
    			boolean match = (crlselector).match(crl);
    			if(match) {
    				result.add(crl);
    			}
    		}
		}
	    return result;
	}

	public void stopThread() {
		if(t != null && runner != null) {
			t.interrupt();
		}
	}

	/**
	 * Compares issuer DN strings and returns the first entry whose CRL has the same issuer, or
	 * null. crl must not be null.
	 */
	public X509CRLEntry findEntry(X509CRL crl) throws CertificateException, CRLException, IOException {
    	for (X509CRLEntry entry : getEntries()) {
    		X509CRL entryCrl = entry.getCRL();
			if (entryCrl != null && entryCrl.getIssuerDN().toString().equals(crl.getIssuerDN().toString())) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Writes the CRL's encoding to fileName inside the directory, replacing any file of that name,
	 * then publishes a copy of the list. A new entry is added only when no entry had that file.
	 * The new entry holds the given CRL directly and has reloading off. An existing entry keeps
	 * its object and re-reads the file only if it was created with reloading on.
	 */
	public void updateCRL(X509CRL crl, String fileName) throws CRLException, IOException, CertificateException {
		X509CRLEntry found = null;
		File targetFile = new File(file, fileName);
		List<X509CRLEntry> newEntries = new LinkedList<X509CRLEntry>(getEntries());
		for (X509CRLEntry entry : newEntries) {
			if (entry.getFile().equals(targetFile)) {
				found = entry;
				break;
			}
		}
		
		try {
			loadLock.lock();
			
			X509CRLEntry.saveCRL(targetFile, crl);
			
			if (found == null) {
				found = new X509CRLEntry(targetFile, false, crl);
				// This adds to a copy of the list returned by getEntries, so it becomes visible only
				// with the swap below.
				newEntries.add(found);
			}
			
            try {
            	lock.lock();
				entries = newEntries;
			}
			finally {
				lock.unlock();
			}
		} finally {
			loadLock.unlock();
		}
	}
	
}
