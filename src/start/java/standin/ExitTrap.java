package standin;

import java.security.Permission;

/**
 * Catches the app's System.exit so that it ends a run or a test with a note instead of ending
 * the JVM: the status is kept, and the exit call throws instead of returning.
 */
public class ExitTrap extends SecurityManager {

    public static volatile Integer exitStatus = null;

    public static synchronized void install() {
        exitStatus = null;
        System.setSecurityManager(new ExitTrap());
    }

    /** Lets the JVM exit again, as the test runner needs at its end. */
    public static synchronized void uninstall() {
        System.setSecurityManager(null);
    }

    @Override
    public void checkExit(int status) {
        exitStatus = status;
        throw new SecurityException("app exit " + status) {
            @Override
            public synchronized Throwable fillInStackTrace() {
                return this;
            }
        };
    }

    @Override
    public void checkPermission(Permission perm) {
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
    }
}
