package com.lorberix;

import android.os.Looper;

import com.lorberix.stubs.Stubs;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the stand-ins from stubs/, started once per test class.
 * The app's singletons outlive one test's Application, so they are cleared after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static Stubs sStubs;

    @BeforeClass
    public static void startStandIns() throws Exception {
        sStubs = Stubs.start(0);
    }

    @AfterClass
    public static void stopStandIns() {
        sStubs.stop();
    }

    @After
    public void clearSingletons() throws Exception {
        clear("com.lorberix.model.Persons", "mPersonsInstance");
        clear("com.lorberix.model.Groups", "sGroups");
        clear("com.lorberix.model.MatchList", "sMatchListModel");
        clear("com.lorberix.model.Filters", "mFiltersInstance");
        clear("com.lorberix.model.api.WeaveApi", "sApi");
        clear("com.lorberix.model.api.PusherAPI", "sPusherAPI");
        clear("com.lorberix.ActivityTracker", "mInstance");
        clear("de.greenrobot.event.EventBus", "defaultInstance");
        WeaveApplication.setCurrentActivity(null);
        WeaveApplication.setCurrentFragment(null);
        ImageLoader.getInstance().destroy();
        // Parse.destroy() without stopping its offline queue, which Robolectric never started.
        clear("com.parse.Parse", "eventuallyQueue");
        Object corePlugins = invoke(Class.forName("com.parse.ParseCorePlugins"), null, "getInstance");
        invoke(corePlugins.getClass(), corePlugins, "reset");
        invoke(Class.forName("com.parse.ParsePlugins"), null, "reset");
    }

    private static Object invoke(Class<?> type, Object target, String name) throws Exception {
        Method method = type.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(target);
    }

    private static void clear(String className, String fieldName) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, null);
    }

    protected static WeaveApplication app() {
        return (WeaveApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper until the condition holds; replies come from the HTTP client's threads.
     */
    protected static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
