/*
 * Builds patch zips on disk and applies them with HotswapEngine to redefine classes live in this
 * JVM, checking the result by calling the changed greet() method. javassist makes the changed
 * bytecode; patch() packs inf.xml, a jar holding the handler class and a ujar holding the changed
 * class. RecordingHandler's static call list and failure flag are shared by the tests, so each
 * test that uses them resets them first. HotswapEnv.server_home is set once to a temporary folder
 * before any test; the engine keeps its patch folders under patches/hotswap there.
 */
package com.calvodex.itom.upgrade.hotswap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.tools.update.XmlData;
import com.adventnet.tools.update.installer.HotSwapHandler;
import com.calvodex.itom.webserver.TestServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtNewMethod;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Live class hotswap of patch zips (inf.xml, the handler's dependents, the ujars) in this JVM. */
public class HotswapJobsTest {

    /** A class of the running JVM that the patches change. */
    static class Target {
        /**
         * Its body is what each patch replaces; the tests compare its return value with the text
         * they patched in.
         */
        static String greet() {
            return "original";
        }
    }

    /** A patch's own handler; it records its calls and fails its postInvoke when told to. */
    public static class RecordingHandler implements HotSwapHandler {
        /**
         * Static, so the list the test reads is the one the handler's calls fill; tests clear it
         * before use.
         */
        static final List<String> calls = new ArrayList<>();
        /**
         * When true, postInvoke throws after recording its call, which drives the engine into its
         * revert path.
         */
        static boolean failPostInvoke;

        public void preInvoke() {
            calls.add("preInvoke");
        }

        public void postInvoke() {
            calls.add("postInvoke");
            if (failPostInvoke) {
                throw new IllegalStateException("postInvoke failed");
            }
        }

        public void revertPreInvoke(Throwable throwable) {
            calls.add("revertPreInvoke");
        }

        public void revertPostInvoke(Throwable throwable) {
            calls.add("revertPostInvoke");
        }

        /**
         * Never refuses, so the swap always goes ahead.
         */
        public boolean allowPatchUpgrade(XmlData xmlData) {
            return true;
        }
    }

    @BeforeAll
    static void home() throws Exception {
        // Set before any test runs, since apply writes its backups and patch folders under this
        // home.
        HotswapEnv.server_home = Files.createTempDirectory("hotswap+home").toString();
    }

    private static byte[] classBytes(Class<?> type) throws Exception {
        // The resource name is the simple binary name relative to the class's package, so for the
        // nested handler it is HotswapJobsTest$RecordingHandler.class.
        try (InputStream in = type.getResourceAsStream(type.getName().substring(type.getName().lastIndexOf('.') + 1) + ".class")) {
            return in.readAllBytes();
        }
    }

    /** The class with greet() returning the given text, made by javassist. */
    public static byte[] changed(String className, String text) throws Exception {
        // The pool sees the system path, and the appended loader path lets it find this test's own
        // classes.
        ClassPool pool = new ClassPool(true);
        pool.appendClassPath(new javassist.LoaderClassPath(HotswapJobsTest.class.getClassLoader()));
        CtClass ctClass = pool.get(className);
        // The text is spliced into Java source, so it must not contain a double quote or
        // backslash.
        ctClass.getDeclaredMethod("greet").setBody("return \"" + text + "\";");
        // toBytecode freezes the CtClass; changing it again needs defrost(), as
        // webAppClassIsSwappedInItsLoader does.
        return ctClass.toBytecode();
    }

    /**
     * Builds an in-memory jar holding the single given entry.
     */
    private static byte[] jar(String entry, byte[] content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content);
        }
        return bytes.toByteArray();
    }

    /** A patch: inf.xml (handler, dependents), the dependents' jar holding the handler, and the ujar with the changed class. */
    public static File patch(String name, String handler, boolean dependents, String ujar, String className, byte[] changedClass) throws Exception {
        // A named handler packs RecordingHandler into handler.jar; otherwise the product's
        // HotSwapHandlerImpl is packed.
        Class<?> handlerClass = handler == null ? HotSwapHandlerImpl.class : RecordingHandler.class;
        File ppm = Files.createTempDirectory("hotswappatch").resolve(name).toFile();
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(ppm.toPath()))) {
            zip.putNextEntry(new ZipEntry("inf.xml"));
            // For handler null and dependents true this writes <Patch
            // PatchVersion="1"><HotSwapHandlerDependent>hotswap/handler.jar</HotSwapHandlerDependent></Patch>.
            zip.write(("<Patch PatchVersion=\"1\"" + (handler == null ? "" : " HotSwapHandler=\"" + handler + "\"") + ">"
                    + (dependents ? "<HotSwapHandlerDependent>hotswap/handler.jar</HotSwapHandlerDependent>" : "") + "</Patch>").getBytes());
            // The handler jar is always written, so a patch without dependents differs from the
            // others only in inf.xml.
            zip.putNextEntry(new ZipEntry("hotswap/handler.jar"));
            zip.write(jar(handlerClass.getName().replace('.', '/') + ".class", classBytes(handlerClass)));
            zip.putNextEntry(new ZipEntry(ujar));
            zip.write(jar(className.replace('.', '/') + ".class", changedClass));
        }
        return ppm;
    }

    /** The changed class runs after apply, its original is backed up, and revert puts it back. */
    @Test
    void patchIsHotswappedAndReverted() throws Exception {
        // Makes sure Target is loaded in this JVM before the patch is applied.
        Target.greet();
        File ppm = patch("apply.ppm", null, true, "core.ujar", Target.class.getName(), changed(Target.class.getName(), "patched"));
        // apply returns the paths of the backed-up original class files; revert takes them back.
        List<String> classes = HotswapEngine.apply(ppm);
        assertEquals("patched", Target.greet());
        assertEquals(1, classes.size());
        assertTrue(new File(classes.get(0)).isFile());
        // The backup sits under an original folder, ending in the class's package path plus
        // HotswapJobsTest$Target.class.
        assertTrue(classes.get(0).endsWith("original" + File.separator + Target.class.getName().replace('.', File.separatorChar) + ".class"));

        // the patch reloaded keeps the backups, so the revert still restores the original
        Path hotswapDir = Paths.get(HotswapEnv.server_home, "patches", "hotswap", ppm.getName());
        // A new changed class is written as core.fjar into the patch's hotswap folder, the folder
        // that reloadPatches reads.
        Files.write(hotswapDir.resolve("core.fjar"), jar(Target.class.getName().replace('.', '/') + ".class", changed(Target.class.getName(), "reloaded")));
        HotSwapUpdaterUtil.reloadPatches(hotswapDir);
        assertEquals("reloaded", Target.greet());
        // revert gives an empty list when every class is restored.
        assertEquals(List.of(), HotswapEngine.revert(ppm, classes));
        assertEquals("original", Target.greet());
    }

    /** A class of the started web app's loader is found through the listener's map and swapped there. */
    @Test
    void webAppClassIsSwappedInItsLoader() throws Exception {
        ClassPool pool = new ClassPool(true);
        // The class is built only in memory and then shipped only in the web jar, so it can be
        // loaded only through the web app's loader.
        CtClass web = pool.makeClass("webtest.WebGreeting");
        web.addMethod(CtNewMethod.make("public static String greet() { return \"web\"; }", web));
        byte[] original = web.toBytecode();
        // toBytecode froze the class; defrost allows the body change for the patched version.
        web.defrost();
        web.getDeclaredMethod("greet").setBody("return \"web patched\";");
        File lib = new File("src/main/webapp/WEB-INF/lib");
        lib.mkdirs();
        File webJar = new File(lib, "webgreeting.jar");
        Files.write(webJar.toPath(), jar("webtest/WebGreeting.class", original));
        // Emptied so the entry read below is the one made when this server starts.
        DAHotSwapContextListener.classLoaders.clear();
        TestServer server = new TestServer();
        try {
            ClassLoader webLoader = DAHotSwapContextListener.classLoaders.get(lib.getAbsolutePath());
            File ppm = patch("web.ppm", null, true, "webgreeting.ujar", "webtest.WebGreeting", web.toBytecode());
            List<String> classes = HotswapEngine.apply(ppm);
            // Loaded through the web app's loader, so the swapped definition is the one in that
            // loader.
            assertEquals("web patched", Class.forName("webtest.WebGreeting", true, webLoader).getMethod("greet").invoke(null));
            assertEquals(List.of(), HotswapEngine.revert(ppm, classes));
            assertEquals("web", Class.forName("webtest.WebGreeting", true, webLoader).getMethod("greet").invoke(null));
        } finally {
            server.stop();
            DAHotSwapContextListener.classLoaders.clear();
            Files.delete(webJar.toPath());
            // Deletes the lib folder only when nothing else is left in it.
            lib.delete();
        }
    }

    /** The handler named in inf.xml runs around the swap; without a name the product handler is used. */
    @Test
    void handlerIsTakenFromInfXmlOrTheDefault() throws Exception {
        Target.greet();
        RecordingHandler.calls.clear();
        RecordingHandler.failPostInvoke = false;
        File ppm = patch("handler.ppm", RecordingHandler.class.getName(), true, "core.ujar", Target.class.getName(), changed(Target.class.getName(), "by handler"));
        List<String> classes = HotswapEngine.apply(ppm);
        assertEquals(List.of("preInvoke", "postInvoke"), RecordingHandler.calls);
        assertEquals("by handler", Target.greet());
        // Restores Target so the next patch and the later tests start from the original text.
        HotswapEngine.revert(ppm, classes);

        File plain = patch("plain.ppm", null, true, "core.ujar", Target.class.getName(), changed(Target.class.getName(), "x"));
        // With no HotSwapHandler attribute in inf.xml, getHandlerFqn falls back to the engine's
        // HANDLER_FQN.
        assertEquals(HotswapEngine.HANDLER_FQN, HotswapEngine.getHandlerFqn(plain));
    }

    /** A failing postInvoke undoes the swap and both invokes; a patch without dependents is refused (restart needed). */
    @Test
    void failedApplyIsRevertedAndPatchWithoutDependentsIsRefused() throws Exception {
        Target.greet();
        RecordingHandler.calls.clear();
        // Reset in finally, so a failure here does not make later handler tests fail too.
        RecordingHandler.failPostInvoke = true;
        try {
            File ppm = patch("failing.ppm", RecordingHandler.class.getName(), true, "core.ujar", Target.class.getName(), changed(Target.class.getName(), "failing"));
            assertThrows(Exception.class, () -> HotswapEngine.apply(ppm));
        } finally {
            RecordingHandler.failPostInvoke = false;
        }
        // The reverts run in the reverse order of the invokes, after the failing postInvoke.
        assertEquals(List.of("preInvoke", "postInvoke", "revertPostInvoke", "revertPreInvoke"), RecordingHandler.calls);
        assertEquals("original", Target.greet());

        // Without the dependents element, apply refuses with a message naming inf.xml and leaves
        // Target unchanged.
        File bare = patch("bare.ppm", null, false, "core.ujar", Target.class.getName(), changed(Target.class.getName(), "bare"));
        Exception refused = assertThrows(Exception.class, () -> HotswapEngine.apply(bare));
        assertTrue(refused.getMessage().contains("inf.xml"));
        assertEquals("original", Target.greet());
    }
}
