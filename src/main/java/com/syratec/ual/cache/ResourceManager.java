/*
 * Keeps a map from each configured resource to its local cached path, where null means the
 * resource must still be downloaded. The constructor parses the configuration, fills the map,
 * picks the application main class and deletes force-updated files. update hands the null-path
 * resources to DownloadManager. Each downloaded file comes back through the listener into
 * saveResource, which moves or unpacks it under ROOTDIR and records it in cache.xml while holding
 * an inter-process file lock. When all downloads finish, older versions are pruned and listeners
 * are told through proxy().
 */
package com.syratec.ual.cache;

import com.syratec.ual.ElementUtils;
import com.syratec.ual.InvalidDocumentException;
import com.syratec.ual.Listenable;
import com.syratec.ual.StringConstants;
import com.syratec.ual.Tag;
import com.syratec.ual.UALException;
import com.syratec.ual.Validator;
import com.syratec.ual.VersionUtils;
import com.syratec.ual.downloader.DownloadListener;
import com.syratec.ual.downloader.DownloadManager;
import com.syratec.ual.launcher.LaunchManager;
import com.syratec.ual.launcher.Properties;
import com.syratec.ual.launcher.Utils;
import com.syratec.ual.progressdialog.ProgressDialog;
import com.syratec.util.LaunchUtils;
import com.syratec.util.Logger;
import com.syratec.util.xml.XmlUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ResourceManager extends Listenable<ResourceManagerListener> {

    private static final Logger LOG = new Logger(ResourceManager.class);
    public static final String ROOT_RESOURCE_DIR;
    private static final File CACHE_FILE;
    private static final boolean FORCE_UPDATE;
    private static final int MAX_NUMBER_OF_RESOURCE_VERSIONS;
    public static final File ROOTDIR;

    static {
        // The resource root is the launch directory from LaunchUtils plus a UAL subfolder. It is
        // created when the class loads, before any instance exists.
        ROOT_RESOURCE_DIR = LaunchUtils.FIVE9_DIR + "UAL" + File.separator;
        CACHE_FILE = new File(ROOT_RESOURCE_DIR + "cache.xml");
        // When true, configured resources flagged for update are fetched again even though a local
        // copy exists.
        FORCE_UPDATE = Utils.getPropertyValue(Properties.PROP_UPDATE_RESOURCES);
        // Number of versions per resource name that removeOldResources keeps; 2 is the default
        // passed to the property lookup.
        MAX_NUMBER_OF_RESOURCE_VERSIONS = Utils.getPropertyValue(Properties.PROP_MAX_RESOURCE_VERSION_COUNT, 2);

        ROOTDIR = new File(ROOT_RESOURCE_DIR);
        ROOTDIR.mkdirs();
    }
    private final DocumentBuilder documentBuilder;
    private final DownloadManager downloadManager;
    /**
     * Insertion-ordered, so downloads and getResources follow configuration order. Filled by
     * updateConfiguration and updated by saveResource once a file is installed.
     */
    private final Map<Resource, String> configResources = new LinkedHashMap<Resource, String>();
    /**
     * Compares file contents, not only metadata, so an identical download does not replace the
     * installed file.
     */
    private final FileComparator comparator = new DeepFileComparator();
    /**
     * Guards reads and writes of cache.xml by every process that opens the same lock file in the
     * temp directory.
     */
    private final FileLock cacheLock;
    private String appMainClass = null;

    /**
     * Order matters here: documentBuilder and cacheLock must exist before updateConfiguration,
     * because force-update removal reads and writes the cache document under the lock. The
     * download manager is created only after the configuration is accepted. Any setup failure
     * surfaces as UALException.
     */
    public ResourceManager(Document configDocument, ProgressDialog progressDialog) throws UALException {
        super(ResourceManagerListener.class);
        LOG.entering("<init>", "Update option: " + FORCE_UPDATE);
        try {
            documentBuilder = XmlUtils.getDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new UALException(StringConstants.MSG_ERROR_GET_XML_BUILDER);
        }
        final File lockFile = new File(System.getProperty("java.io.tmpdir"), "five9_ual.lck");
        try {
            this.cacheLock = new FileLock(lockFile);
        } catch (FileNotFoundException e) {
            throw new UALException("Configure lock file " + lockFile.getAbsolutePath() + " cannot be created.", e);
        }
        updateConfiguration(configDocument);
        downloadManager = new DownloadManager(progressDialog);
        // Each finished file is installed immediately. Completion first prunes old versions and
        // then reports success. A failure reports only the exception message.
        downloadManager.addListener(new DownloadListener() {

            public void onResourceDownloaded(Resource resource, File cachedFile) {
                LOG.entering("onResourceDownloaded", resource, cachedFile);
                saveResource(resource, cachedFile);
            }

            public void onDownloadCompleted() {
                LOG.entering("onDownloadCompleted");
                removeOldResources();
                proxy().onSuccessUpdate();
            }

            public void onDownloadFailed(Resource resource, Throwable ex) {
                LOG.entering("onDownloadFailed", resource, ex);
                proxy().onFailedUpdate(ex.getMessage());
            }
        });
    }

    public String getApplicationMainClass() {
        return appMainClass;
    }

    /**
     * Listeners receive the number of missing resources before any download starts; an empty
     * collection still goes through the download manager.
     */
    public void update() {
        LOG.entering("update");
        Collection<Resource> toDownloadResources = getToDownloadResources();
        proxy().onStartUpdate(toDownloadResources.size());
        downloadManager.download(toDownloadResources);
    }

    public void cancel() {
        LOG.entering("cancel");
        downloadManager.cancel();
    }

    /**
     * Unzips an archive into the given directory; if fileNameToUnzip is not null,
     * only entries whose name ends with it are extracted.
     */
    public static void unzip(File from, String to, String fileNameToUnzip) throws IOException {
        LOG.entering("unzip", from, to, fileNameToUnzip);
        ZipFile zip = new ZipFile(from);
        try {
            // The trailing separator keeps a sibling directory that shares a name prefix out of
            // the check. For example, target /a/b/ does not match /a/bc/x.
            String targetDir = new File(to).getCanonicalPath() + File.separator;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();
                // Matching is by name suffix, so "lib/x.dll" matches filter "x.dll", and so would
                // "lib/ax.dll".
                if (fileNameToUnzip != null && !entryName.endsWith(fileNameToUnzip)) {
                    continue;
                }
                // skip entries that would be extracted outside the target directory
                if (!new File(to + File.separator + entryName).getCanonicalPath().startsWith(targetDir)) {
                    LOG.warn("Skipping zip entry outside of target dir: " + entryName);
                    continue;
                }
                BufferedInputStream in = null;
                try {
                    in = new BufferedInputStream(zip.getInputStream(entry));
                    unzipFile(in, to + File.separator + entryName);
                } finally {
                    // Each entry stream is closed before the next entry. The archive itself is
                    // closed in the outer finally even when extraction fails.
                    close(in);
                }
            }
        } finally {
            zip.close();
        }
    }

    /**
     * Collects resources whose path is still null, in configuration order.
     */
    private Collection<Resource> getToDownloadResources() {
        LOG.entering("getToDownloadResources");
        ArrayList<Resource> list = new ArrayList<Resource>();
        for (Map.Entry<Resource, String> entry : configResources.entrySet()) {
            if (entry.getValue() == null) {
                list.add(entry.getKey());
            }
        }
        return list;
    }

    /**
     * Returns only resources already present locally that the validator accepts. The result is a
     * new ordered map, so the caller cannot alter configResources through it.
     */
    public Map<Resource, String> getResources(Validator<Resource> validator) {
        LOG.entering("getResources", "validator");
        Map<Resource, String> map = new LinkedHashMap<Resource, String>();
        for (Map.Entry<Resource, String> entry : configResources.entrySet()) {
            Resource resource = entry.getKey();
            String path = entry.getValue();
            if (path != null && validator.validate(resource)) {
                map.put(resource, path);
            }
        }
        return map;
    }

    /**
     * Runs once per downloaded file, holding cacheLock. If cache.xml does not already list the
     * resource (per Resource.equals), the file is installed: native libraries and security
     * properties are unzipped into a directory, and everything else is moved into place. The entry
     * is then added and the document saved. In both cases the resource's path is recorded in
     * configResources. Any failure cancels the remaining downloads and reports it. Release sits in
     * a finally block so lock and release stay balanced.
     */
    private void saveResource(Resource resource, File file) {
        LOG.entering("saveResource", resource, file);
        try {
            cacheLock.lock();
            try {
                Document cacheDocument = getCacheDocument();
                Collection<Resource> localResources = getResources(cacheDocument);
                if (!localResources.contains(resource)) {
                    if (resource.getType() == ResourceType.NTLIB || resource.getType() == ResourceType.SECURITY_PROPS) {
                        updateLibrary(resource, file);
                    } else {
                        updateApplication(resource, file);
                    }
                    addResource(cacheDocument, resource);
                    saveCacheDocument(cacheDocument);
                }
                File resourceFile = Resource.getResourceFile(resource, ROOTDIR);
                configResources.put(resource, resourceFile.getPath());
            } finally {
                cacheLock.release();
            }
        } catch (IOException e) {
            LOG.error("saveResource failed: Problems with Cache Lock file opening/closing.", e);
            downloadManager.cancel();
            proxy().onFailedUpdate(e.getMessage());
        } catch (UALException e) {
            LOG.error("saveResource failed: ", e);
            downloadManager.cancel();
            proxy().onFailedUpdate(e.getMessage());
        } catch (InvalidDocumentException e) {
            LOG.error("saveResource failed: ", e);
            downloadManager.cancel();
            proxy().onFailedUpdate(StringConstants.MSG_ERROR_CACHE_INCORRECT);
        } finally {
            LOG.exiting("saveResource");
        }
    }

    /**
     * Loops until a document is parsed or created. A missing file leaves in null, so a new file
     * with a cache root and root-path element is created, saved and returned. If another process
     * created the file first, the loop tries to open it again. An unparsable file is deleted and
     * recreated. If recreation then finds the file already exists, in is non-null, so the loop
     * ends and the cache-incorrect error is thrown.
     */
    private synchronized Document getCacheDocument() throws UALException {
        LOG.entering("getCacheDocument");
        FileInputStream in = null;
        while (in == null) {
            try {
                in = new FileInputStream(CACHE_FILE);
                try {
                    return documentBuilder.parse(in);
                } catch (Exception e) {
                    LOG.error("Couldn't parse cache file. Deleting of cache file...", e);
                    // Closed before deleting, since an open stream can block deletion on some
                    // platforms.
                    close(in);
                    if (!CACHE_FILE.delete()) {
                        throw new UALException("Impossible to delete cache file.");
                    }
                } finally {
                    close(in);
                }
            } catch (FileNotFoundException e) {
                LOG.info("Cache file does not exist.");
            }
            LOG.entering("parseCache", "Creating of cache file...");
            try {
                if (CACHE_FILE.createNewFile()) {
                    Document doc = documentBuilder.newDocument();
                    //create root element
                    Element cacheElement = doc.createElement(Tag.CACHE);
                    doc.appendChild(cacheElement);
                    Element rootPath = doc.createElement(Tag.ROOT);
                    rootPath.setAttribute(Tag.PATH, ROOT_RESOURCE_DIR);
                    cacheElement.appendChild(rootPath);
                    saveCacheDocument(doc);
                    return doc;
                }
            } catch (IOException e1) {
                throw new UALException("Creating of cache file is failed.", e1);
            }
        }
        throw new UALException(StringConstants.MSG_ERROR_CACHE_INCORRECT);
    }

    /**
     * Replaces the installed file only when it is missing or its content differs. The old file or
     * directory is deleted first; deleteFile treats a missing target as success. Missing parent
     * directories are then created and the download is moved in. Identical content leaves the
     * downloaded file where it is.
     */
    private void updateApplication(Resource resource, File file) throws UALException {
        LOG.entering("updateApplication", resource, file);
        File resourceFile = Resource.getResourceFile(resource, ROOTDIR);
        if (!resourceFile.exists() || !comparator.equals(file, resourceFile)) {
            if (!deleteFile(resourceFile)) {
                throw new UALException(StringConstants.MSG_ERROR_DELETE_RESOURCE);
            }
            File parentDir = resourceFile.getParentFile();
            if (!parentDir.exists() && !parentDir.mkdirs()) {
                throw new UALException(StringConstants.MSG_ERROR_SAVE_RESOURCE);
            }
            if (!Utils.moveFile(file, resourceFile)) {
                LOG.error("Couldn't rename file \"" + file + "\" to  \"" + resourceFile + "\"");
                throw new UALException(StringConstants.MSG_ERROR_SAVE_RESOURCE);
            }
        }
    }

    /**
     * Builds configResources from the configuration document. With a valid launcher version, any
     * APP resource with a main class sets appMainClass, and a second one is rejected. Otherwise,
     * the first UAL resource supplies it and the loop stops. In that mode getResources already
     * returns only that resource. A configuration without any main class is rejected.
     * Force-updated files are deleted last, and failure to delete them is only logged.
     */
    private void updateConfiguration(Document configDocument) throws UALException {
        LOG.entering("updateConfiguration");
        Collection<Resource> resources;
        // Existing files of resources that are force updated; they are removed before download.
        Set<File> forceUpdatedResourceFiles = new HashSet<File>();
        try {
            resources = getResources(configDocument);
        } catch (InvalidDocumentException e) {
            LOG.error("updateConfiguration failed: ", e);
            throw new UALException(StringConstants.MSG_ERROR_CONFIG_INCORRECT);
        }
        for (Resource resource : resources) {
            LOG.debug(resource);
            File resourceFile = Resource.getResourceFile(resource, ROOTDIR);
            // Example: with FORCE_UPDATE true, a resource flagged for update whose file exists
            // gets a null path and its file is queued for deletion. The same resource without the
            // flag keeps its existing path.
            if (FORCE_UPDATE && resource.isUpdate() && resourceFile.exists()) {
                forceUpdatedResourceFiles.add(resourceFile);
                // Store null path for configuration resource to let downloader download it.
                configResources.put(resource, null);
            } else {
                configResources.put(resource, resourceFile.exists() ? resourceFile.getPath() : null);
            }
            if (LaunchManager.isValidVersion()) {
                if (resource.getType() == ResourceType.APP && resource.getMainClass() != null) {
                    if (appMainClass != null) {
                        throw new UALException("There are some main application classes in configuration file.");
                    }
                    appMainClass = resource.getMainClass();
                }
            } else {
                if (resource.getType() == ResourceType.UAL) {
                    appMainClass = resource.getMainClass();
                    break;
                }
            }
        }
        if (appMainClass == null) {
            throw new UALException("There are no resources with main class in configuration file.");
        }
        if (!forceUpdatedResourceFiles.isEmpty()) {
            LOG.info("Removing of force updated resources...");
            boolean removed = removeResources(forceUpdatedResourceFiles);
            if (!removed) {
                LOG.error("Couldn't remove force updated files");
            }
        }
        LOG.exiting("updateConfiguration");
    }

    /**
     * The target is a directory: any existing one is removed recursively, every archive entry is
     * extracted into it, and the archive file is then deleted.
     */
    private void updateLibrary(Resource resource, File file) throws UALException {
        LOG.entering("updateLibrary", resource, file);
        File resourceDir = Resource.getResourceFile(resource, ROOTDIR);
        if (resourceDir.exists() && !deleteDirectory(resourceDir)) {
            throw new UALException(StringConstants.MSG_ERROR_DELETE_RESOURCE);
        }
        try {
            unzip(file, resourceDir.getPath());
            file.delete();
        } catch (IOException e) {
            LOG.error("Couldn't extract files from arhive \"" + file + "\" to dir \"" + resourceDir + "\"", e);
            throw new UALException(StringConstants.MSG_ERROR_SAVE_RESOURCE);
        }
    }

    private static void addResource(Document cacheDocument, Resource resource) {
        LOG.entering("addResource", resource);
        Element element = Resource.resource2Element(cacheDocument, resource);
        cacheDocument.getDocumentElement().appendChild(element);
    }

    /**
     * Removes only the first res element whose parsed resource equals the argument. Elements are
     * parsed against ROOT_RESOURCE_DIR, and DOM errors are rethrown as InvalidDocumentException.
     */
    private static void removeResource(Document cacheDocument, Resource resource) throws InvalidDocumentException {
        LOG.entering("removeResource", resource);
        Element cacheElement = cacheDocument.getDocumentElement();
        Collection<Element> elements = ElementUtils.getItems(cacheElement, Tag.RES);
        for (Element element : elements) {
            try {
                if (resource.equals(Resource.element2Resource(element, ROOT_RESOURCE_DIR))) {
                    cacheElement.removeChild(element);
                    return;
                }
            } catch (DOMException e) {
                throw new InvalidDocumentException(e);
            }
        }
    }

    /**
     * Files are sorted newest first. The counter restarts each time the major name part changes,
     * and from the (MAX_NUMBER_OF_RESOURCE_VERSIONS+1)-th file of a name onward each file is
     * marked for removal. The loop only counts consecutive files, so it depends on the sort
     * placing files of one name next to each other. The result of removal is ignored.
     */
    private void removeOldResources() {
        LOG.entering("removeOldResources");
        // Files that are candidates to be removed are those which have different version and the same name.
        // Versions like (this is a list of files in dir): 'file-1.jar', 'file-2.jar', 'file-3.jar', 'file-4.jar',
        // 'some_file-1.jar', 'some_file-2.jar' will reduce to 'file-{3,4}.jar' and 'some_file-{1,2}.jar'
        List<File> listFiles = Arrays.asList(ROOTDIR.listFiles(VersionUtils.FIVE9_RESOURCE_FILE_FILTER));
        Collections.sort(listFiles, Collections.reverseOrder(VersionUtils.FIVE9_RESOURCE_FILE_COMPARATOR));
        Set<File> filesToRemove = new HashSet<File>();
        String lastNamePart = "";
        int count = 0;
        for (File file : listFiles) {
            String namePart = VersionUtils.getMajorResourceFileNamePart(file.getName());
            if (!namePart.equals(lastNamePart)) {
                lastNamePart = namePart;
                count = 1;
            } else {
                count++;
                if (count > MAX_NUMBER_OF_RESOURCE_VERSIONS) {
                    filesToRemove.add(file);
                }
            }
        }
        removeResources(filesToRemove);
        LOG.exiting("removeOldResources");
    }

    /**
     * Returns true at once for an empty set, without touching the lock. Otherwise, each file is
     * deleted and, if a cached resource matches it, that resource's element is removed. The
     * document is saved in a finally block, so deletions already made are recorded even if a later
     * step throws. Returns false if any deletion failed or any exception occurred, and exceptions
     * are only logged.
     */
    private boolean removeResources(Set<File> files) {
        LOG.entering("removeResources", files.size());
        if (files.isEmpty()) {
            return true;
        }
        try {
            this.cacheLock.lock();
            boolean result = true;
            try {
                Document cacheDocument = getCacheDocument();
                Collection<Resource> resources = getResources(cacheDocument);
                try {
                    for (File file : files) {
                        if (deleteFile(file)) {
                            Resource resource = getResourceByFile(resources, file);
                            if (resource != null) {
                                removeResource(cacheDocument, resource);
                            }
                        } else {
                            result = false;
                        }
                    }
                } finally {
                    saveCacheDocument(cacheDocument);
                }
            } finally {
                this.cacheLock.release();
            }
            return result;
        } catch (IOException e) {
            LOG.error("Problems with Cache Lock file opening/closing.", e);
        } catch (Exception e) {
            LOG.error("Removing of old resources", e);
        }
        return false;
    }

    /**
     * Matches on the path part of the resource URL and skips an empty path. Returns the first
     * match, or null when none matches.
     */
    private Resource getResourceByFile(Collection<Resource> resources, File file) {
        for (Resource resource : resources) {
            String fileName = resource.getURL().getFile();
            if (!"".equals(fileName) && file.equals(new File(fileName))) {
                return resource;
            }
        }
        return null;
    }

    /**
     * Accepts null and logs close errors instead of throwing, so it can be used inside finally
     * blocks.
     */
    private static void close(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                LOG.error("exception during close stream", e);
            }
        }
    }

    /**
     * A path that does not exist counts as deleted. Directories are removed recursively through
     * deleteDirectory.
     */
    private static boolean deleteFile(File file) {
        LOG.entering("deleteFile", file);
        //  exists or not
        if (!file.exists()) {
            return true;
        }
        //  a file or a directory
        if (file.isFile()) {
            if (file.delete()) {
                return true;
            } else {
                LOG.error("Couldn't delete file: " + file);
                return false;
            }
        } else {
            return deleteDirectory(file);
        }
    }

    /**
     * Deletes depth first and stops at the first failure, which can leave a partly emptied
     * directory. Anything that is not an existing directory counts as success.
     */
    private static boolean deleteDirectory(File dir) {
        LOG.entering("deleteDirectory", dir);
        if (dir.exists() && dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                if (!deleteFile(file)) {
                    return false;
                }
            }
            if (!dir.delete()) {
                LOG.error("Couldn't delete dir: " + dir);
                return false;
            }
        }
        return true;
    }

    /**
     * Resource paths are resolved against the PATH attribute of the document's ROOT element.
     * Elements that do not convert are skipped with a warning, and each remaining resource is
     * verified. With an invalid launcher version, only the first UAL resource is returned.
     */
    private Collection<Resource> getResources(Document document) throws InvalidDocumentException {
        LOG.entering("getResources", document);
        String rootPath = ElementUtils.getTagAttributeValue(document.getDocumentElement(), Tag.ROOT, Tag.PATH);
        Collection<Resource> resources = new ArrayList<Resource>();
        Collection<Element> items = ElementUtils.getItems(document.getDocumentElement(), Tag.RES);
        for (Element resourceElement : items) {
            Resource resource = Resource.element2Resource(resourceElement, rootPath);
            if (resource == null) {
                LOG.warn("Null resource for element: " + resourceElement);
                continue;
            }

            if (LaunchManager.isValidVersion()) {
                verifyResource(resource);
                resources.add(resource);
            } else {
                if (resource.getType() == ResourceType.UAL) {
                    verifyResource(resource);
                    resources.add(resource);
                    break;
                }
            }
        }
        return resources;
    }

    /**
     * Overwrites cache.xml with indented XML, then strips the blank lines the indenting
     * transformer can leave behind. A transform failure becomes UALException.
     */
    private static void saveCacheDocument(Document doc) throws UALException {
        LOG.entering("saveCacheDocument");
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(CACHE_FILE);
            //prepare transformer
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty(OutputKeys.METHOD, "xml");
            t.setOutputProperty(OutputKeys.MEDIA_TYPE, "text/xml");
            t.transform(new DOMSource(doc), new StreamResult(os));
        } catch (Exception e) {
            LOG.error("Couldn't save cache file", e);
            throw new UALException(StringConstants.MSG_ERROR_SAVE_CACHE, e);
        } finally {
            close(os);
        }
        removeEmptyLinesFromFile(CACHE_FILE);
    }

    /**
     * Copies non-blank lines to a .tmp file; for example, a line of only spaces trims to length 0
     * and is dropped. The original is then deleted and replaced by the temp file. A failed delete
     * only prints a message and returns. A failed move throws UALException. Other I/O errors are
     * printed and not rethrown.
     */
    private static void removeEmptyLinesFromFile(File inFile) throws UALException {
        BufferedReader br = null;
        PrintWriter pw = null;
        try {
            File tempFile = new File(inFile.getAbsolutePath() + ".tmp");
            try {
                br = new BufferedReader(new FileReader(inFile));
                pw = new PrintWriter(new FileWriter(tempFile));
                String line = null;
                while ((line = br.readLine()) != null) {
                    if (line.trim().length() > 0) {
                        pw.println(line);
                    }
                }
                pw.flush();
            } finally {
                ResourceManager.close(pw);
                ResourceManager.close(br);
            }

            // Delete the original file
            if (!inFile.delete()) {
                System.out.println("Could not delete file");
                return;
            }

            // Rename the new file to the filename the original file had.
            if (!Utils.moveFile(tempFile, inFile)) {
                System.out.println("Could not rename file");
                throw new UALException(StringConstants.MSG_ERROR_SAVE_CACHE);
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Extracts every entry, since a null filter matches all names.
     */
    private static void unzip(File from, String to) throws IOException {
        LOG.entering("unzip", from, to);
        unzip(from, to, null);
    }

    /**
     * Names ending in "/" are directory entries and only create that directory. Otherwise the
     * parent is made from the last "/" or, failing that, the last "\". For example,
     * ".../lib/win/x.dll" creates ".../lib/win". Data is copied in 1024-byte chunks, and the
     * caller closes the input stream.
     */
    private static void unzipFile(BufferedInputStream in, String name) throws IOException {
        LOG.entering("unzipFile", in, name);
        File file = new File(name);
        if (name.endsWith("/")) {
            file.mkdirs();
            return;
        }
        int lastDirIndex = name.lastIndexOf("/");
        lastDirIndex = lastDirIndex == -1 ? name.lastIndexOf("\\") : lastDirIndex;
        if (lastDirIndex != -1) {
            File dir = new File(name.substring(0, lastDirIndex));
            dir.mkdirs();
        }
        byte[] buffer = new byte[1024];
        int number;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            while ((number = in.read(buffer)) != -1) {
                out.write(buffer, 0, number);
            }
        } finally {
            close(out);
        }
    }

    /**
     * Rejects a null resource, and an extension or UAL resource with no main class, as invalid
     * document content.
     */
    private static void verifyResource(Resource resource) throws InvalidDocumentException {
        LOG.getImpl().trace("verifyResource: " + resource);
        if (resource == null) {
            throw new InvalidDocumentException("Resource is NULL");
        }
        if (resource.getType() == ResourceType.EXT && resource.getMainClass() == null) {
            throw new InvalidDocumentException(StringConstants.MSG_ERROR_EXTENSION_MAIN_CLASS_EMPTY);
        }
        if (resource.getType() == ResourceType.UAL && resource.getMainClass() == null) {
            throw new InvalidDocumentException(StringConstants.MSG_ERROR_UAL_MAIN_CLASS_EMPTY);
        }
    }
}
