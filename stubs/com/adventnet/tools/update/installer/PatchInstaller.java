// Stand-in for the patch installer: with -Dserver.home, runs the post-processors that the install properties
// file (argument 1) names under "postprocessors" (class names, comma-separated) in order; when one fails it
// reverts those that ran, the last first. Exits with 0 when all gave 1, else with the failed one's result.
package com.adventnet.tools.update.installer;

import com.adventnet.tools.update.PrePostProcessInterface;

import java.io.FileInputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Properties;

public class PatchInstaller {

    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(args[0])) {
            props.load(in);
        }
        String home = System.getProperty("server.home");
        System.setProperty("server.dir", home);
        props.putIfAbsent("home", home);
        int status = 1;
        Deque<PrePostProcessInterface> done = new ArrayDeque<>();
        for (String className : props.getProperty("postprocessors").split(",")) {
            PrePostProcessInterface processor = (PrePostProcessInterface) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
            done.push(processor);
            status = processor.install(props);
            ConsoleOut.println(className.trim() + ".install :: " + status);
            if (status != 1) {
                ConsoleOut.println(processor.getErrorMsg());
                while (!done.isEmpty()) {
                    PrePostProcessInterface reverted = done.pop();
                    ConsoleOut.println(reverted.getClass().getName() + ".revert :: " + reverted.revert(props));
                }
                break;
            }
        }
        System.exit(status == 1 ? 0 : status);
    }
}
