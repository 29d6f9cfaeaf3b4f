package com.calvodex.itom.upgrade.hotswap;

import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.HotSwapHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Facade over {@link HotSwapInstaller} which manages the hotswap of the patches.
 * The {@link HotSwapHandler} is invoked before and after the hotswap so that it can
 * perform any pre/post hotswap activities, and is asked to revert them on failure.
 */
public final class HotswapEngine {

    private static final Logger LOGGER = Logger.getLogger("itom.upgrade.manager");

    /** FQN of the default (product) hotswap handler */
    public static final String HANDLER_FQN = HotSwapHandlerImpl.class.getName();

    /**
     * Message prefix of the exception thrown when the product handler rejects the patch.
     */
    public static final String PATCH_VALIDATION_DENIED = "Patch validation denied hotswap";

    private HotswapEngine() {
    }

    /**
     * Applies hotswap of the patch ( xxx.ppm ). The patch is validated by the product
     * handler, then PreInvoke / PostInvoke are invoked around the hotswap by the handler
     * (default {@link HotSwapHandlerImpl}, patch specific otherwise).
     * Any exception while invoking the PostInvoke triggers a revert to the pre-hotswap
     * state - hotswapped classes are reverted and PreInvoke is reverted.
     *
     * @param ppmFile the patch file (including the install path)
     * @return list of classes hotswapped
     */
    public static List<String> apply(File ppmFile) throws Exception {

        // Created before the try, so cleanup runs on every path once construction succeeds.
        HotSwapInstaller patchInstallerImpl = new HotSwapInstaller(HotswapEnv.server_home, ppmFile);
        try {
            String handlerFqn = getHandlerFqn(ppmFile);
            LOGGER.log(Level.INFO, "Initiating hotswap for the patch : {0} using handler [ {1} ].",
                    new Object[]{ppmFile.getName(), handlerFqn});

            // Makes the patch handler (if present in it) available before it is loaded via
            // the context classloader
            patchInstallerImpl.loadHotSwapHandlerClassFromPatch(ppmFile.getName());
            HotSwapHandler hotSwapHandler = loadHandler(handlerFqn);
            LOGGER.log(Level.INFO, "Loaded hotswap handler [ {0} ] for the patch : {1}.",
                    new Object[]{handlerFqn, ppmFile.getName()});

            // Patch validation is always performed by the product handler. Reuse the
            // loaded instance if it is the product handler
            HotSwapHandler gateHandler = HANDLER_FQN.equals(handlerFqn) ? hotSwapHandler : loadHandler(HANDLER_FQN);
            // Validation runs before preInvoke, so a denied patch causes no handler side effects
            // and needs no revert.
            if (!gateHandler.allowPatchUpgrade(UpdateManagerUtil.getInfXmlData(ppmFile.toString()))) {
                throw new Exception(PATCH_VALIDATION_DENIED + " for the patch : " + ppmFile.getName());
            }

            try {
                hotSwapHandler.preInvoke();
            } catch (Throwable t) {
                LOGGER.log(Level.SEVERE, "preInvoke failed for the patch : " + ppmFile.getName() + ". Reverting preInvoke.", t);
                // revertPreInvoke receives the cause so the handler can undo whatever part of
                // preInvoke completed.
                hotSwapHandler.revertPreInvoke(t);
                throw new Exception("Error occurred when performing PreInvoke for the patch : " + ppmFile.getName(), t);
            }

            // List of classes (FQN) hotswapped so that the revert is able to identify classes
            // to be reverted
            final List<String> hotSwappedClasses;
            try {
                hotSwappedClasses = patchInstallerImpl.applyHotswap();
            } catch (Exception | NoClassDefFoundError e) {
                // preInvoke has already succeeded and has to be reverted
                LOGGER.log(Level.SEVERE, "Hotswap apply failed for the patch : " + ppmFile.getName() + ". Reverting preInvoke.", e);
                hotSwapHandler.revertPreInvoke(e);
                throw new Exception("Error occurred when HotSwapping the patch : " + ppmFile.getName(), e);
            }

            try {
                hotSwapHandler.postInvoke();
            } catch (Throwable t) {
                LOGGER.log(Level.SEVERE, "postInvoke failed for the patch : " + ppmFile.getName()
                        + ". Reverting hotswapped classes and preInvoke.", t);
                // Undo runs in reverse order of apply: postInvoke effects, then the redefined
                // classes, then preInvoke.
                hotSwapHandler.revertPostInvoke(t);
                patchInstallerImpl.revert(hotSwappedClasses);
                hotSwapHandler.revertPreInvoke(t);
                throw new Exception("Error occurred when performing PostInvoke for the patch : " + ppmFile.getName(), t);
            }

            LOGGER.log(Level.INFO, "Patch : {0} hotswapped successfully ({1} class(es) redefined).", new Object[]{ppmFile.getName(), hotSwappedClasses.size()});
            return hotSwappedClasses;
        } finally {
            // Runs after success and after every failure, including a denied validation.
            patchInstallerImpl.cleanup();
        }
    }

    /**
     * Reverts the hotswap of the patch file xxx.ppm
     *
     * @param ppmFile the patch file for which the hotswap is to be reverted
     * @param hotSwappedClasses the classes that are already hotswapped
     * @return list of classes failed to revert
     */
    public static List<String> revert(File ppmFile, List<String> hotSwappedClasses) {

        // Nothing to revert: an empty list is returned and no installer is created.
        if (ppmFile == null || hotSwappedClasses == null || hotSwappedClasses.isEmpty()) {
            LOGGER.log(Level.INFO, "HotswapEngine.revert() :: no hotswapped classes recorded for [ {0} ]. ", ppmFile == null ? "null" : ppmFile.getName());
            return new ArrayList<>();
        }

        LOGGER.log(Level.INFO, "HotswapEngine.revert() :: reverting {0} hotswapped class(es) for [ {1} ].", new Object[]{hotSwappedClasses.size(), ppmFile.getName()});
        HotSwapInstaller patchInstallerImpl = new HotSwapInstaller(HotswapEnv.server_home, ppmFile);
        // Returns the classes that could not be reverted. An empty list means every class was
        // restored.
        return patchInstallerImpl.revert(hotSwappedClasses);
    }

    /**
     * Resolves the FQN of the hotswap handler declared by the patch, or the product
     * handler if none is declared.
     *
     * @param ppmFile the patch file
     * @return the FQN of the hotswap handler - never null
     */
    public static String getHandlerFqn(File ppmFile) {

        String handlerFqn = HANDLER_FQN;
        try {
            String declaredHandler = UpdateManagerUtil.getInfXmlData(ppmFile.toString()).getHotSwapHandler();
            if (declaredHandler != null && !declaredHandler.trim().isEmpty()) {
                // Accept both the FQN and the class file form of the handler
                handlerFqn = declaredHandler.trim().replaceAll("\\.class$", "").replace('/', '.');
            }
        } catch (Exception e) {
            // Any failure reading the patch metadata falls back to the product handler instead of
            // failing the hotswap.
            LOGGER.log(Level.SEVERE, "HotswapEngine.getHandlerFqn() :: Unable to read the hotswap handler declared in the patch [ " + ppmFile.getName() + " ]. Hence using the product handler.", e);
        }
        LOGGER.log(Level.INFO, "HotswapEngine.getHandlerFqn() :: patch [ {0} ] handler [ {1} ]", new Object[]{ppmFile.getName(), handlerFqn});
        return handlerFqn;
    }

    /**
     * Loads the hotswap handler by its FQN.
     *
     * @param handlerFqn the FQN of the handler to be loaded
     * @return the loaded handler instance
     */
    private static HotSwapHandler loadHandler(String handlerFqn) throws Exception {
        // The handler needs an accessible no-argument constructor, and a new instance is created
        // on every call.
        return (HotSwapHandler) Thread.currentThread().getContextClassLoader().loadClass(handlerFqn).getDeclaredConstructor().newInstance();
    }

}
