import java.lang.reflect.InvocationTargetException;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs each test the way MicroEmulator runs the game: a fresh headless emulator starts the
// GameMain MIDlet, and the test class is loaded through that MIDlet's class loader, so that the
// game's resource calls find /bin/... and the test drives the running game's own classes.
public class HostRunner extends BlockJUnit4ClassRunner {
    public HostRunner(Class<?> klass) throws InitializationError {
        super(klass);
    }

    protected Object createTest() throws Exception {
        // The folder or jar the test classes come from becomes the emulator's app classpath.
        String classes = getTestClass().getJavaClass().getProtectionDomain().getCodeSource().getLocation().getPath();
        Headless.main(new String[] {"--appclasspath", classes, "GameMain"});
        // The class loader of the MIDlet that has just started.
        ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // A test class loaded through that loader shares the game's statics, such as
        // GameMain.actorList. It needs a public no-argument constructor.
        return Class.forName(getTestClass().getName(), true, loader).newInstance();
    }

    protected Statement methodInvoker(final FrameworkMethod method, final Object test) {
        return new Statement() {
            public void evaluate() throws Throwable {
                try {
                    // Looked up by name, because the FrameworkMethod belongs to the class JUnit
                    // loaded, not to this one.
                    test.getClass().getMethod(method.getName()).invoke(test);
                } catch (InvocationTargetException e) {
                    // Unwrapped so that a failed assert shows as itself.
                    throw e.getTargetException();
                }
            }
        };
    }
}
