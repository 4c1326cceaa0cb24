/*
 * Starts the MIDlet once in MicroEmulator's headless mode, takes the class loader of the running
 * MIDlet, and reloads each test class by name through it so tests and game share one set of
 * classes. The constructor keeps the public no-argument methods whose names start with "test",
 * sorted by name, as the suite's children. Each run makes a fresh instance per test, calls setUp
 * when present, then the test, and reports failures to JUnit. The loader is static, so every test
 * class in the JVM runs against the same started MIDlet.
 */
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.runner.Description;
import org.junit.runner.Runner;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test run in MicroEmulator's headless device, and runs each test class
 * as loaded by the class loader MicroEmulator gives the MIDlet, so the tests reach its objects and
 * its resources load as on the device. That loader keeps no annotations: a test is a public method
 * whose name starts with "test", and a public setUp method runs before each.
 */
public class EmulatorRunner extends Runner {
    private static ClassLoader loader;
    /**
     * The class from the MIDlet's loader, distinct from the one JUnit passed in, so its static
     * fields are separate too; it is reached only by reflection.
     */
    private final Class testClass;
    private final Description description;

    public EmulatorRunner(Class shell) throws Exception {
        testClass = loader().loadClass(shell.getName());
        description = Description.createSuiteDescription(shell);
        ArrayList names = new ArrayList();
        Method[] methods = testClass.getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().startsWith("test") && methods[i].getParameterTypes().length == 0) {
                names.add(methods[i].getName());
            }
        }
        // getMethods gives no fixed order, so sorting makes tests run alphabetically.
        Collections.sort(names);
        for (int i = 0; i < names.size(); i++) {
            description.addChild(Description.createTestDescription(shell, (String) names.get(i)));
        }
    }

    static synchronized ClassLoader loader() {
        if (loader == null) {
            System.setProperty("sms.spool", "target/sms");
            // Empties this spool folder so messages from an earlier run are gone; list() returns
            // null if the folder does not exist, which the loop guard handles.
            String[] left = new java.io.File("target/sms/15550000/5432").list();
            for (int i = 0; left != null && i < left.length; i++) {
                new java.io.File("target/sms/15550000/5432", left[i]).delete();
            }
            // Test classes go on the app classpath so the MIDlet's loader can load Emulator and
            // the test classes.
            Headless.main(new String[] { "--appclasspath", "target/classes" + java.io.File.pathSeparator
                    + "target/test-classes", "--propertiesjad", "src/main/jad/dice.jad", "--impl",
                    "org.microemu.cldc.sms.SmsPushRegistry", "Dice" });
            loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            try {
                // Emulator is set through the MIDlet's loader because the Emulator this runner
                // could see directly would be another class.
                loader.loadClass("Emulator").getField("dice").set(null, MIDletBridge.getCurrentMIDlet());
            } catch (Exception e) {
                throw new IllegalStateException(e.toString());
            }
        }
        return loader;
    }

    public Description getDescription() {
        return description;
    }

    public void run(RunNotifier notifier) {
        for (int i = 0; i < description.getChildren().size(); i++) {
            Description test = (Description) description.getChildren().get(i);
            notifier.fireTestStarted(test);
            try {
                Object instance = testClass.newInstance();
                try {
                    // A missing setUp is skipped; if setUp throws, that arrives as
                    // InvocationTargetException and the test fails without running.
                    testClass.getMethod("setUp").invoke(instance);
                } catch (NoSuchMethodException e) {
                }
                testClass.getMethod(test.getMethodName()).invoke(instance);
            } catch (InvocationTargetException e) {
                // Unwraps the reflection wrapper so the test's own assertion error is reported.
                notifier.fireTestFailure(new Failure(test, e.getCause()));
            } catch (Exception e) {
                notifier.fireTestFailure(new Failure(test, e));
            }
            // Fired whether the test passed or failed.
            notifier.fireTestFinished(test);
        }
    }
}
