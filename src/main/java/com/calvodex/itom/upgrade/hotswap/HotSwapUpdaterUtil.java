package com.calvodex.itom.upgrade.hotswap;

import com.calvodex.itom.upgrade.handlers.UpgradeManagerUtil;
import com.zoho.toolkit.commons.file.FileHandler;
import com.zoho.toolkit.commons.file.NIOHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javassist.ClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;
import javassist.NotFoundException;
import javassist.util.HotSwapAgent;

/**
 * Redefines classes that are already loaded in the running JVM with the bytecode from .fjar files,
 * and restores them from backed-up originals. Public entry points are synchronized on the class,
 * so an apply and a revert never run at the same time.
 */
public class HotSwapUpdaterUtil {

    private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");
    private static final FileHandler HANDLER = new NIOHandler();


    /**
     * Loads/Redefines classes present in all .fjar files of <i>hotswapDirectory</i> into the live
     * JVM. This method can redefine only classes that are already loaded and cannot add new
     * classes. Unless reloading, the existing classes are backed up as <b>xx.class</b> files into
     * <i>${hotswapDirectory}/original/</i> directory
     *
     * @param reload           true if the patch is being reloaded, in which case the existing
     *                         classes are not backed up
     * @param hotswapDirectory directory containing the .fjar files of classes to be hotswapped
     */
    private static synchronized void loadPatches(boolean reload, Path hotswapDirectory) throws Exception {

        if (!Files.isDirectory(hotswapDirectory)) {
            LOGGER.log(Level.SEVERE, "Directory {0} does not exists.", hotswapDirectory);
            return;
        }

        final List<Path> fjars;
        // Files.list holds a directory stream open, so it is closed by try-with-resources.
        try (Stream<Path> fileStream = Files.list(hotswapDirectory)) {
            // Only regular files ending in .fjar are taken, so the "original" backup subdirectory
            // and other entries are ignored.
            fjars = fileStream.filter(candidate -> Files.isRegularFile(candidate))
                    .filter(jarPath -> jarPath.toString().endsWith(".fjar"))
                    .collect(Collectors.toList());
        }

        if (fjars.isEmpty()) {
            LOGGER.log(Level.SEVERE, "No fjars to load.");
            return;
        }

        LOGGER.log(Level.INFO, "Going to update jars {0}.", fjars);
        Path originalClassesDir = hotswapDirectory.resolve("original");
        // createDirectory does not create parents; this works because hotswapDirectory was checked
        // to be a directory above.
        if (!Files.exists(originalClassesDir)) {
            Files.createDirectory(originalClassesDir);
        }
        String classCopyDir = originalClassesDir.toAbsolutePath().toString();

        // This pool reads the bytecode of the currently loaded classes for the backup. It searches
        // the default pool and the context classloader.
        ClassPool currentClassPool = new ClassPool(ClassPool.getDefault());
        currentClassPool.appendClassPath(new LoaderClassPath(Thread.currentThread().getContextClassLoader()));
        // This pool has no system path. It only sees classes appended from the fjars, so
        // classPool.get returns the patched bytecode rather than the loaded one.
        ClassPool classPool = new ClassPool();
        // If same class is present in more than one jar use the latest
        Map<String, JarEntry> classMap = new HashMap<>();
        boolean isTomcatClassSkipped = false;

        Map<String, Set<String>> classVsPath = new HashMap<>();
        for (Path fjar : fjars) {
            File fjarFile = fjar.toFile();
            classPool.appendClassPath(new JarClassPath(fjarFile));
            try (JarFile jarfile = new JarFile(fjarFile)) {
                Enumeration<JarEntry> iterator = jarfile.entries();

                while (iterator.hasMoreElements()) {
                    JarEntry entry = iterator.nextElement();
                    String className = entry.getName();
                    if (isClass(className)) {
                        className = mapToClassName(className);
                        // Only the file name is kept (e.g. core.fjar), because it is matched
                        // against jar names in web application directories.
                        Path fJarPath = fjarFile.toPath().getFileName();
                        // isTomcatClassLoaded throws if the class cannot be loaded anywhere. A
                        // false result, meaning skip the class, occurs only on an old-FO secondary
                        // while tomcat is down.
                        if (!isTomcatClassLoaded(fJarPath, className, classVsPath)) {
                            isTomcatClassSkipped = true;
                            LOGGER.log(Level.INFO, "Tomcat Class {0} is not found.", className);
                            continue;
                        }
                        if (!classMap.containsKey(className)) {
                            classMap.put(className, entry);
                        } else if (entry.getLastModifiedTime().compareTo(classMap.get(className).getLastModifiedTime()) > 0) {
                            classMap.replace(className, entry);
                        }
                    }
                }
            }
        }
        Path touchFile = Paths.get(hotswapDirectory.toString(), "tomcat_class_hotswap.status");
        // Removes the status from an earlier run. The file is written again only when a class was
        // skipped in this run.
        Files.deleteIfExists(touchFile);
        LOGGER.log(Level.INFO, "Tomcat skipped touch file status {0}",Files.exists(touchFile));
        LOGGER.log(Level.INFO, "Redefining {0} class(es) in the live JVM.", classMap.size());
        for (String className : classMap.keySet()) {
            if(!classVsPath.isEmpty()){
                for(String classPath:classVsPath.keySet()){
                    // Makes classes defined by the registered web application classloaders
                    // readable by the backup lookup.
                    currentClassPool.appendClassPath(new LoaderClassPath(DAHotSwapContextListener.classLoaders.get(classPath)));
                }
            }
            ClassLoader classLoader = getClassLoader(className, classVsPath, currentClassPool);
            try {
                LOGGER.log(Level.INFO, "Redefining class {0} via classloader {1}.", new Object[]{className, classLoader});
                // The class is loaded through the same loader that defined it, so the redefinition
                // targets that Class object.
                Class<?> currentClass = classLoader.loadClass(className);
                if (currentClass == null) {
                    throw new RuntimeException("Unable to fetch class :: " + className + " from the JVM.");
                }
                // On a reload no backup is written, so an earlier backup kept by reloadPatches
                // cannot be overwritten with patched code.
                if (!reload) {
                    // Backup the original profile of the class
                    getOriginalClass(currentClassPool, currentClass, className).writeFile(classCopyDir);
                }
                // JVM redefinition cannot change a class's shape (fields, methods, hierarchy).
                // Such a change fails here and stops the whole apply.
                HotSwapAgent.redefine(currentClass, classPool.get(className));
                LOGGER.log(Level.INFO, "Redefined class {0} successfully.", className);
            } catch (Throwable t) {
                LOGGER.log(Level.SEVERE, "Failed to hotswap class " + className + " via classloader " + classLoader + ".", t);
                // Classes redefined earlier in this loop stay redefined, and their backups stay in
                // the original directory for a revert.
                throw t;
            }
        }
        LOGGER.log(Level.INFO, "All {0} class(es) redefined successfully.", classMap.size());
        if (isTomcatClassSkipped) {
            Properties  hotSwapProps = new Properties();
            // SKIPPED means no class was redefined at all. PARTIAL means some were redefined while
            // others were skipped.
            hotSwapProps.setProperty("hotswap", classMap.isEmpty() ? String.valueOf(HotSwapStatus.SKIPPED) : String.valueOf(HotSwapStatus.PARTIAL));
            LOGGER.log(Level.INFO, "Creating tomcat class skipped touch file :: {0}",touchFile.toFile().createNewFile());
            // newOutputStream truncates the file created above before the properties are written.
            try (OutputStream fos = Files.newOutputStream(touchFile)) {
                hotSwapProps.store(fos, "Touch file with hotswap property");
            }
        }
    }

    /**
     * Returns the loader of the first directory, in map iteration order, whose recorded set holds
     * the class. Otherwise it returns the context classloader.
     */
    private static ClassLoader getClassLoader(String className, Map<String, Set<String>> classVsPath, ClassPool currentClassPool) {
        if(!classVsPath.isEmpty()){
            for(String key: classVsPath.keySet()) {
                Set<String> classes = classVsPath.get(key);
                if (classes.contains(className)) {
                    return DAHotSwapContextListener.classLoaders.get(key);
                }
            }
        }
        return Thread.currentThread().getContextClassLoader();
    }

    /**
     * Resolves the original (pre-hotswap) state of the class in order to back it up. The
     * original state is first read through the given classpool. If the class cannot be
     * read that way (NotFoundException), it is read from the local code source of the
     * loaded class, e.g. the jar file on disk it was loaded from.
     *
     * @param currentClassPool the classpool to resolve the original from the classloader
     * @param currentClass     the currently loaded class
     * @param className        fully qualified name of the class
     * @return the original of the class
     * @throws Exception if the original cannot be resolved from either the classloader or
     *                   the code source of the class
     */
    private static CtClass getOriginalClass(ClassPool currentClassPool, Class<?> currentClass, String className) throws Exception {
        try {
            return currentClassPool.get(className);
        } catch (NotFoundException notReadable) {
            LOGGER.log(Level.INFO, "Original of class {0} is not readable through its "
                    + "classloader. Going to read it from the code source of the "
                    + "loaded class.", className);

            String location = getLocalCodeSource(currentClass);
            if (location == null) {
                LOGGER.log(Level.SEVERE, "Original of class {0} cannot be backed up as it has "
                        + "no local code source. Hence the hotswap cannot proceed.", className);
                throw notReadable;
            }

            LOGGER.log(Level.INFO, "Reading the original of class {0} from its code source {1}.", new Object[]{className, location});
            // ClassPool(false) has no system path, so only the code source is searched, not the
            // pools that already failed.
            ClassPool definingPool = new ClassPool(false);
            // appendClassPath accepts either a jar file or a class directory path.
            definingPool.appendClassPath(location);
            try {
                CtClass originalClass = definingPool.get(className);
                LOGGER.log(Level.INFO, "Original of class {0} is read from {1} successfully.", new Object[]{className, location});
                return originalClass;
            } catch (NotFoundException notInCodeSource) {
                LOGGER.log(Level.SEVERE, "Original of class {0} is not present in its code source {1}. Hence the hotswap cannot proceed.", new Object[]{className, location});
                throw notInCodeSource;
            }
        }
    }

    /**
     * Resolves the local file system location of the code source of the class - e.g. the
     * jar file on disk behind a jar: URL. Returns null when the class has no code source,
     * when the code source is not a local file, or when it cannot be resolved.
     *
     * @param currentClass the class whose code source to be resolved
     * @return the local file system location of the code source, or null if it cannot be
     *         resolved to a local file
     */
    private static String getLocalCodeSource(Class<?> currentClass) {
        try {
            CodeSource codeSource = currentClass.getProtectionDomain().getCodeSource();
            if (codeSource == null || codeSource.getLocation() == null) {
                LOGGER.log(Level.INFO, "Code source is not available for the class {0}.", currentClass.getName());
                return null;
            }
            String url = codeSource.getLocation().toString();
            LOGGER.log(Level.INFO, "Code source of the class {0} is {1}.", new Object[]{currentClass.getName(), url});
            if (url.startsWith("jar:")) {
                // e.g. "jar:file:/opt/app/lib/a.jar!/" becomes "file:/opt/app/lib/a.jar". Without
                // "!/", everything after "jar:" is kept.
                int entrySeparator = url.indexOf("!/");
                url = url.substring("jar:".length(), entrySeparator == -1 ? url.length() : entrySeparator);
            }
            URI uri = new URI(url);
            if (!"file".equalsIgnoreCase(uri.getScheme())) {
                LOGGER.log(Level.INFO, "Code source {0} of the class {1} is not a local file.", new Object[]{url, currentClass.getName()});
                return null;
            }
            // Paths.get(URI) decodes percent escapes, e.g. "%20" becomes a space.
            return Paths.get(uri).toString();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while resolving the code source of the class " + currentClass.getName() + ".", e);
            return null;
        }
    }

    /**
     * Loads the class to be reverted by the context classloader, falling back to the
     * registered web application classloaders when the context classloader cannot
     * resolve it.
     *
     * @param className the fully qualified name of the class to be reverted
     * @return the loaded class
     * @throws ClassNotFoundException if the class cannot be resolved via any of the classloaders
     */
    private static Class<?> loadClassForRevert(String className) throws ClassNotFoundException {
        try {
            return Thread.currentThread().getContextClassLoader().loadClass(className);
        } catch (ClassNotFoundException notInContext) {
            // The first web application loader that resolves the class wins. A loader that cannot
            // resolve it is logged and the next one is tried.
            for (ClassLoader webappLoader : DAHotSwapContextListener.classLoaders.values()) {
                try {
                    return webappLoader.loadClass(className);
                } catch (ClassNotFoundException ex) {
                    LOGGER.log(Level.SEVERE, "loadClassForRevert() :: Exception while trying to revert. ", ex);
                }
            }
            // The context loader's exception is rethrown once no web application loader could
            // resolve the class.
            throw notInContext;
        }
    }

    /**
     * Checks whether the class to be hotswapped is loadable in the current JVM - only
     * those can be hotswapped. For each registered web application directory holding a
     * jar matching the fjar name, the class is tried via that directory's classloader and,
     * if found, recorded in <i>classVsPath</i>. Otherwise the context classloader is tried.
     *
     * @param fJar        file name of the fjar containing the class
     * @param className   fully qualified name of the class to be hotswapped
     * @param classVsPath map of directory to the classes resolved through its classloader
     * @return true if the class is loaded, false if it is to be skipped
     * @throws Exception if the class is not loaded in any classloader of the current JVM
     */
    private static boolean isTomcatClassLoaded(Path fJar, String className, Map<String, Set<String>> classVsPath) throws Exception {

        Map<String, ClassLoader> classLoaderMap = DAHotSwapContextListener.classLoaders;
        LOGGER.log(Level.FINE, "ClassLoaderMap :: {0}", classLoaderMap);
        for (String path : classLoaderMap.keySet()) {
            Path jarFile = Paths.get(path);
            if (Files.exists(jarFile) && Files.isDirectory(jarFile)) {
                File[] jars = jarFile.toFile().listFiles((File dir, String name) -> name.endsWith(".jar"));
                if (jars != null) {
                    for (File file : jars) {
                        // Matches the fjar to a deployed jar by name, e.g. core.fjar to core.jar.
                        if (file.getName().equals(fJar.toString().replace(".fjar", ".jar"))) {
                            // This attempt initializes the class, so its static initializers run
                            // here if they have not run yet.
                            if (loadClass(className, jarFile.toString())) {
                                // The directory is recorded so getClassLoader and the backup pool
                                // later use the same loader that resolved the class.
                                classVsPath.computeIfAbsent(jarFile.toString(), key -> new HashSet<>()).add(className);
                                return true;
                            }
                        }
                    }
                }
            }
        }
        // Fall back to the context classloader
        if (tryLoadingClass(className, Thread.currentThread().getContextClassLoader(), false)) {
            return true;
        }
        // On the old-FO secondary with tomcat down, skip the class instead of failing the hotswap
        if (UpgradeManagerUtil.getInstance().isOldFOSecondary() && HotswapEnv.isTomcatDown()) {
            return false;
        }
        throw new Exception("Class " + className + " is not loaded in this service. Hence the hotswap cannot proceed.");
    }

    /**
     * Attempts to load the class by the classloader registered for {@code classpath}.
     *
     * @param className fully qualified name of the class to be tried
     * @param classpath the path whose registered classloader to be tried
     * @return true if the class is loaded successfully, false otherwise
     */
    private static boolean loadClass(String className, String classpath) {
        return tryLoadingClass(className, DAHotSwapContextListener.classLoaders.get(classpath), true);
    }

    /**
     * Attempts to load the class by the given classloader via {@code Class.forName}.
     *
     * @param className the fully qualified name of the class to be loaded
     * @param loader    the classloader to be used for loading
     * @param init      whether the class is to be initialized (static blocks executed)
     * @return true if the class is loaded successfully, false otherwise
     */
    private static boolean tryLoadingClass(String className, ClassLoader loader, boolean init) {
        // A null loader, e.g. a path with no registered loader, counts as not loaded.
        if (loader != null) {
            try {
                Class.forName(className, init, loader);
                LOGGER.log(Level.INFO, "Class {0} is loaded successfully.", className);
                return true;
            } catch (ClassNotFoundException cfe) {
                LOGGER.log(Level.INFO, "Class {0} is not present.", className);
            }
        }
        return false;
    }

    private static String mapToClassName(String className) {

        // e.g. "com/a/B.class" becomes "com.a.B". Backslashes are mapped too, for Windows file
        // paths from Files.walk.
        className = isClass(className) ? className.substring(0, className.length() - ".class".length()) : className;
        className = className.replace('/', '.');
        className = className.replace('\\', '.');
        return className;
    }

    private static boolean isClass(String className) {
        return className.endsWith(".class");
    }

    /**
     * Loads the .class files present in <i>${hotswapDirectory}/original/</i> directory back to their original definition.
     * When only some classes are requested, each successfully reverted class file is deleted. The original directory
     * is deleted once all classes were reverted without failure and no class file remains.
     *
     * @param hotswapDirectory directory containing the <i>original</i> directory of backed up classes
     * @param classesToLoad    restricts the classes to be loaded to only those listed.
     *                         If empty, all the classes in the original directory are loaded
     * @return the classes that failed to be loaded into live JVM
     */
    public static synchronized List<String> loadOriginalClasses(Path hotswapDirectory, String... classesToLoad) throws Exception {

        List<String> failedClasses = new ArrayList<>();
        Path originalClassesDir = hotswapDirectory.resolve("original");
        if (!Files.isDirectory(originalClassesDir)) {
            LOGGER.log(Level.SEVERE, "Directory {0} does not exists.", originalClassesDir);
            failedClasses.addAll(Arrays.asList(classesToLoad));
            return failedClasses;
        }
        String originalDir = originalClassesDir.toAbsolutePath().toString();

        ClassPool classPool = new ClassPool(ClassPool.getDefault());
        classPool.appendClassPath(originalDir);

        // Collect classes to be reverted
        List<Path> classes = new ArrayList<>();
        boolean revertAll = false;
        if (classesToLoad.length > 0) {
            try (Stream<Path> pathStream = Files.walk(originalClassesDir)) {

                // Holds full path strings as produced by the walk. A requested entry must match
                // one of them exactly after trimming, otherwise it is silently dropped and not
                // reported as failed.
                List<String> classesInDir = pathStream.map(Path::toString)
                        .filter(s -> isClass(s.trim()))
                        .collect(Collectors.toList());

                for (String thisClass : classesToLoad) {
                    if (classesInDir.contains(thisClass.trim())) {
                        classes.add(Paths.get(thisClass.trim()));
                    }
                }
            }
        } else {
            try (Stream<Path> pathStream = Files.walk(originalClassesDir)) {
                classes.addAll(pathStream.filter(file -> isClass(file.toString().trim())).collect(Collectors.toList()));
            }
            revertAll = true;
        }

        LOGGER.log(Level.INFO, "Classes to be reverted :{0}.", classes.size());

        // Redefine the original class definition
        for (Path classFile : classes) {

            // Strips the original directory and its separator, e.g. "/h/original/com/a/B.class"
            // becomes "com/a/B.class". This relies on every walked path lying under originalDir.
            String className = classFile.toAbsolutePath().toString().substring(originalDir.length() + 1);
            className = mapToClassName(className);
            LOGGER.log(Level.INFO, "Reverting the class : {0}", className);

            try {
                Class<?> currentClass = loadClassForRevert(className);
                HotSwapAgent.redefine(currentClass, classPool.get(className));
            } catch (Exception | LinkageError e) {
                LOGGER.log(Level.SEVERE, "Failed to revert the class " + className + ". Continuing with the remaining classes.", e);
                // Failures are reported as backup file paths, not class names.
                failedClasses.add(classFile.toString());
                continue;
            }

            if (!revertAll) {
                // For a partial revert, each reverted backup is removed, so the files that remain
                // mark the classes still hotswapped.
                HANDLER.delete(classFile);
            }
        }

        // Delete the backup directory only if all classes were reverted and no backed up
        // class is still needed
        try (Stream<Path> pathStream = Files.walk(originalClassesDir)) {
            // The walk is evaluated only for a partial revert. A full revert deletes the directory
            // whenever nothing failed.
            if (failedClasses.isEmpty() && (revertAll || pathStream.noneMatch(file -> isClass(file.toString().trim())))) {
                HANDLER.delete(Paths.get(originalDir));
            }
        }
        return failedClasses;
    }

    /**
     * Reloads hotswap patch by loading all the .fjar files in the directory. Ideally this
     * method is invoked if an already hotswapped patch needs to be re-applied. Any existing
     * original directory is kept and the classes are not backed up again.
     *
     * @param hotSwapDir The specified hotswap directory
     *
     */
    public static synchronized void reloadPatches(Path hotSwapDir) throws Exception {
        // Backups from an earlier apply are kept, since none are written on reload, so a later
        // loadOriginalClasses still restores the original code.
        loadPatches(true, hotSwapDir);
    }

    /**
     * Loads hotswap patch by loading all the .fjar files in the directory. Ideally this
     * method is invoked if a fresh patch needs to be hot swapped. The existing classes
     * are backed up into the original directory.
     *
     * @param hotSwapDir The specified hotswap directory
     */
    public static void loadPatches(Path hotSwapDir) throws Exception {
        loadPatches(false, hotSwapDir);
    }

    /**
     * Javassist class path over one fjar. Class entry names are captured at construction, and the
     * jar file is not kept open afterwards.
     */
    static class JarClassPath implements ClassPath {
        List<String> jarfileEntries;
        String jarfileURL;

        JarClassPath(File fjarFile) throws IOException {
            // The file URL is the base of the jar: URLs built in find.
            this.jarfileURL = fjarFile.getCanonicalFile().toURI().toURL().toExternalForm();
            try (JarFile jarfile = new JarFile(fjarFile)) {
                this.jarfileEntries = new ArrayList<String>();
                for (JarEntry je : Collections.list(jarfile.entries())) {
                    String entryName = je.getName();
                    if (isClass(entryName)) {
                        this.jarfileEntries.add(entryName);
                    }
                }
            }
        }

        @Override
        public InputStream openClassfile(String classname) throws NotFoundException {
            InputStream is = null;
            URL jarURL = this.find(classname);
            if (null != jarURL) {
                try {
                    URLConnection con = jarURL.openConnection();
                    // Disabling caches stops the JarURLConnection from serving a cached JarFile,
                    // which could hold the fjar open or return stale content.
                    con.setUseCaches(false);
                    is = con.getInputStream();
                } catch (IOException e) {
                    throw new NotFoundException("broken jar file?: " + classname);
                }
            }
            // Null means the class is not in this jar, so the pool looks in its other paths.
            return is;
        }

        @Override
        public URL find(String classname) {
            String jarname = classname.replace('.', '/') + ".class";
            // Jar entry names always use '/', so the class name is converted before the lookup.
            if (jarfileEntries.contains(jarname)) {
                try {
                    return new URL(String.format("jar:%s!/%s", this.jarfileURL, jarname));
                } catch (MalformedURLException e) {
                    LOGGER.log(Level.SEVERE, e.toString(), e);
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return null == jarfileURL ? "<null>" : jarfileURL;
        }

        public void close() {
            // No jar file or stream is held open, so nothing to close.
        }
    }
}
