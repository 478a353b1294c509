package COM.garmelix.client;

import java.io.File;
import java.io.PrintWriter;

/**
 * The client that the tests' packages carry: it writes what it was started with to
 * <symposium.home>/launched.txt.
 */
public class Symposium {
    public static void main(String[] args) throws Exception {
        File file = new File(System.getProperty("symposium.home"), "launched.txt");
        PrintWriter out = new PrintWriter(file + ".new");
        out.println(args[0]);
        out.println(System.getProperty("java.class.path"));
        out.close();
        new File(file + ".new").renameTo(file);
        System.out.println("Client started.");
    }
}
