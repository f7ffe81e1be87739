/*
 * Stand-in for the host operating system of the DirectShow (Windows) and CoreVideo (Mac OS X)
 * peers, whose providers answer only where os.name names their system. The JDK takes some of its
 * own classes by os.name too, so its desktop and network parts are started first, under the real
 * os.name; then the os.name given is set and the main class runs with the rest of the arguments.
 * It runs in java's source-file mode:
 *
 *     java ... stubs/hostos/HostOs.java "Windows XP" com.sun.media.jmc.example.Play file:///movie.avi
 */
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import javax.swing.UIManager;

public class HostOs {

    public static void main(String[] args) throws Throwable {
        Toolkit.getDefaultToolkit();
        GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
        UIManager.getLookAndFeel();
        Class.forName("jdk.net.ExtendedSocketOptions");
        System.setProperty("os.name", args[0]);
        try {
            Class.forName(args[1]).getMethod("main", String[].class)
                    .invoke(null, (Object) Arrays.copyOfRange(args, 2, args.length));
        } catch (InvocationTargetException ex) {
            throw ex.getCause();
        }
    }
}
