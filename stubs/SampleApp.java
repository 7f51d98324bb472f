// Stand-in for the application that the launcher starts (the real one is not part of this project):
// it sets up its logging as a launched application does, prints the JVM options and -D properties
// that the launcher passed, and tells the launcher it has started.
import com.syratec.cc.ui.logging.LoggerInitializer;
import com.syratec.ual.launcher.Launcher;

import java.lang.management.ManagementFactory;

public class SampleApp {
    public static void main(String[] args) {
        LoggerInitializer.configureDefaultLogging();
        System.out.println("SampleApp started with " + ManagementFactory.getRuntimeMXBean().getInputArguments());
        Launcher.started();
    }
}
