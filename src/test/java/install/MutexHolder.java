package install;

/**
 * Holds the named mutex for the given milliseconds in a process of its own, for SystemToolsTest.
 */
class MutexHolder {
    public static void main(String[] args) throws Exception {
        SystemTools.acquireMutex(args[0]);
        System.out.println("held");
        Thread.sleep(Long.parseLong(args[1]));
    }
}
