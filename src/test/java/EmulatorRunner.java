import java.io.File;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class the way the phone runs the game: MicroEmulator starts CMIDlet headless on a
 * 128 x 160 screen through its MIDlet class loader, and the test class is loaded by that same
 * loader, so it reads and drives the game's own statics. Each test class runs in a fresh JVM.
 */
public final class EmulatorRunner extends BlockJUnit4ClassRunner {

    private static final String[] SHARED = {"EmulatorRunner", "org.junit.Test", "org.junit.Test$None", "org.junit.Assert",
        "org.junit.runner.RunWith", "org.junit.FixMethodOrder", "org.junit.runners.MethodSorters"};

    public EmulatorRunner(Class<?> testClass) throws InitializationError {
        super(load(testClass.getName()));
    }

    private static Class<?> load(String name) throws InitializationError {
        try {
            Headless.main(new String[] {"--appclasspath", new File("target/classes").getAbsolutePath(), "--appclasspath",
                    new File("target/test-classes").getAbsolutePath(), "--resizableDevice", "128", "160", "CMIDlet"});
            long end = System.currentTimeMillis() + 20000;
            MIDlet midlet;
            while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || !midlet.getClass().getName().equals("CMIDlet")) {
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("CMIDlet did not start");
                }
                Thread.sleep(50);
            }
            MIDletClassLoader loader = (MIDletClassLoader) midlet.getClass().getClassLoader();
            // JUnit's own classes must stay the ones the runner uses, so the MIDlet loader hands
            // these names to its parent.
            for (int index = 0; index < SHARED.length; index++) {
                loader.disableClassPreporcessing(SHARED[index]);
            }
            return loader.loadClass(name);
        } catch (Exception exception) {
            throw new InitializationError(exception);
        }
    }
}
