/*
 * A SecurityManager whose check methods all return without throwing, so none of the checks
 * overridden here ever refuses an operation. A SecurityManager refuses an operation only by
 * throwing SecurityException. The standard checks also route through checkPermission, and both
 * checkPermission forms are empty here, so checks reached that way pass too.
 */
package install;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.security.Permission;

/**
 * A security manager that permits every operation.
 */
public final class AllAccessSecurityManager extends SecurityManager
{

    public void checkAccept(String host, int port) { }
    
    public void checkAccess(Thread g) { }
    
    public void checkAccess(ThreadGroup g) { }
    
    public void checkAwtEventQueueAccess() { }
    
    public void checkConnect(String host, int port) { }
    
    public void checkConnect(String host, int port, Object context) { }
    
    public void checkCreateClassLoader() { }
    
    public void checkDelete(String file) { }
    
    public void checkExec(String cmd) { }
    
    public void checkExit(int status) { }
    
    public void checkLink(String lib) { }
    
    public void checkListen(int port) { }
    
    public void checkMemberAccess(Class clazz, int which) { }
    
    public void checkMulticast(InetAddress maddr) { }
    
    public void checkMulticast(InetAddress maddr, byte ttl) { }
    
    public void checkPackageAccess(String pkg) { }
    
    /**
     * An empty body grants the permission, since only a thrown SecurityException denies it.
     */
    public void checkPermission(Permission perm) { }
    
    public void checkPermission(Permission perm, Object context) { }
    
    public void checkPackageDefinition(String pkg) { }
    
    public void checkPrintJobAccess() { }
    
    public void checkPropertiesAccess() { }
    
    public void checkPropertyAccess(String key) { }
    
    public void checkPropertyAccess(String key, String context) { }
    
    public void checkRead(FileDescriptor fd) { }
    
    public void checkRead(String file) { }
    
    public void checkRead(String file, Object context) { }
    
    public void checkSecurityAccess(String target) { }
    
    public void checkSetFactory() { }
    
    public void checkSystemClipboardAccess() { }
    
    /**
     * The one check that answers with a value; returning true lets every top-level window show
     * without a warning banner.
     */
    public boolean checkTopLevelWindow(Object window) { return true; }
    
    public void checkWrite(FileDescriptor fd) { }
    
    public void checkWrite(String file) { }

}
