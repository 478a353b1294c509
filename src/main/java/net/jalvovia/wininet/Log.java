/*
 * Provides one shared logging front end that forwards messages, warnings and stack traces to the
 * first backend it can set up. getInstance() creates the single Log lazily under a lock. Its
 * constructor tries the static methods of utils.log.Log, then install.Reporter, then System.err.
 * Every static call goes through getInstance() and throws IllegalStateException until
 * startReporting() has been called on that instance, so startup must call it before any logging.
 * Reflection failures while logging are printed to System.err and not rethrown.
 */
package net.jalvovia.wininet;

import java.lang.reflect.Method;

public final class Log
/*
    Finds the logging framework by reflection so there is no compile-time
    dependency on it; falls back to System.err.
 */

{

    public static void println(String s) {
        getInstance().println0(s);
    }
    public static void printStackTrace(Throwable t) {
        getInstance().printStackTrace0(t);
    }
    public static void warning(String s, Object o) {
        getInstance().warning0(s, o);
    }

    private void printStackTrace0(Throwable t) {
        if (!started_) {
            throw new IllegalStateException(
                "Call startReporting before trying to print a stack.");
        }
        imp_.printStackTrace(t);
    }

    /**
     * A missing utils.log.Log class falls through quietly, while a class lacking one of the
     * methods prints its trace first. Any exception from the second attempt, including
     * ClassNotFoundException, selects the System.err backend.
     */
    private Log() {
        try {
            imp_ = new UtilsLogger();
            return;
        }
        catch (java.lang.NoSuchMethodException e) {
            e.printStackTrace(System.err);
        }
        catch (ClassNotFoundException e) {}

        try {
            imp_ = new SCLogger();
            return;
        }
        catch (Exception e) {
            e.printStackTrace(System.err);
            imp_ = new SystemErrLogger();
            return;
        }
    }

    public static void main(String[] args)
    {
        getInstance().startReporting();
        println("Hi There!");
    }

    public void startReporting()
    {
        started_ = true;
    }

    private void warning0(String s, Object o) {
        if (!started_) {
            throw new IllegalStateException(
                "Call startReporting before issuing a warning.");
        }
        imp_.warning(s, o);
    }

    private void println0(String s)
    {
        if (!started_)
        {
            throw new IllegalStateException(
                "Call startReporting before trying to print a message.");
        }
        imp_.println(s);
    }

    public static Log getInstance()
    {
        // Unlocked fast path. instance_ is volatile, so a thread that sees it non-null also sees
        // the fully constructed Log.
        if (instance_ != null)
        {
            return instance_;
        }

        synchronized (lock)
        {
            // Checked again under the lock, so two racing first callers still build only one Log.
            if (instance_ == null)
            {
                instance_ = new Log();
            }

            return instance_;
        }
    }

    private static volatile Log instance_;
    private Logger imp_;
    /**
     * Starts false; startReporting() is the only place that sets it, and nothing resets it.
     */
    private boolean started_;
    private static Object lock = new Object();



    static interface Logger {
        public void warning(String s, Object o);
        public void println(String s);

        public void printStackTrace(Throwable t);
    };

    /**
     * Calls static methods of utils.log.Log, so invoke gets a null target; all three lookups
     * happen once, in the constructor.
     */
    class UtilsLogger implements Logger {
        public void printStackTrace(Throwable t) {
            Object[] args = { t };
            try {
                print_stack_trace_.invoke(null, args);
            }
            catch (Exception e) {
                e.printStackTrace(System.err);
            }
        }

        public void warning(String s, Object o) {
            Object[] args = new Object[] { s, o };
            try {
                warning_.invoke(null, args);
            }
            catch (Exception e) {
                e.printStackTrace(System.err);
            }
        }

        UtilsLogger()
                throws ClassNotFoundException, NoSuchMethodException
        {
            Class c = Class.forName("utils.log.Log");
            // Looked up with an Object parameter, so println(String) below passes its String as
            // that Object.
            println_ = c.getMethod("println", new Class[] {
                Object.class });
            warning_ =
                c.getMethod("warning", new Class[] {
                    String.class,
                    Object.class});

            print_stack_trace_ =
                c.getMethod("printStackTrace", new Class[] {
                    Throwable.class });
        }

        public void println(String s) {
            Object[] args = { s };
            try {
                println_.invoke(null, args);
            }
            catch (Exception e) {
                e.printStackTrace(System.err);
            }
        }
        Method println_;
        Method warning_;
        Method print_stack_trace_;
    }

    /**
     * Routes messages and warnings to reportStatus, and stack traces to reportException, on the
     * object returned by install.Reporter.getInstance().
     */
    class SCLogger implements Logger
    {
        public void printStackTrace(Throwable t) {
            Object[] args = { t };
            try {
                report_exception_.invoke(reporter_instance_, args);
            }
            catch (Exception e) {
                e.printStackTrace(System.err);
            }
        }

        public void warning(String s, Object o) {
            // o must not be null, since getClass() is called on it. A warning from the adapter
            // becomes [net.jalvovia.wininet.JNIWinInetAdapter] followed by the text.
            String[] args =
                new String[] { "[" + o.getClass().getName() + "] " + s };
            try {
                report_status_.invoke(reporter_instance_, args);
            }
            catch (Exception e) {
                e.printStackTrace(System.err);
            }
        }

        SCLogger() throws ClassNotFoundException, NoSuchMethodException {
            Class c = Class.forName("install.Reporter");
            Method get_instance = c.getMethod("getInstance", new Class[0]);
            try {
                // If this invocation fails, the trace is printed and reporter_instance_ stays
                // null; the method lookups below still run.
                reporter_instance_ = get_instance.invoke(null, new Object[0]);
            }
            catch (Exception e) {
                e.printStackTrace(System.err);
            }

            report_status_ = c.getMethod("reportStatus",
                                         new Class[]
                                         { String.class });
            report_exception_ =
                c.getMethod("reportException",
                            new Class[]
                            { Throwable.class });
        }

        public void println(String s) {
            // A String[] is an Object[], so invoke takes it as the argument list and passes a
            // single String.
            String[] args = { s };
            try {
                report_status_.invoke(reporter_instance_, args);
            }
            catch (Exception e) {
                e.printStackTrace(System.err);
            }
        }

        private Object reporter_instance_;
        private Method report_status_;
        private Method report_exception_;
    }

    class SystemErrLogger implements Logger{
        public void printStackTrace(Throwable t) {
            t.printStackTrace(System.err);
        }

        public void warning(String s, Object o) {
            // Uses the same class-name prefix as SCLogger, and likewise needs a non-null o.
            System.err.println("[" + o.getClass().getName() + "] " + s );
        }

        public void println(String s) {
            System.err.println(s);
        }
    }

}
