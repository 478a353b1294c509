/*
 * Builds and starts the command that runs the client class in a new JVM. launch moves the
 * installer jar to the end of the classpath and puts the extensions folder, with its jar and zip
 * files, in front. It picks one of two launch styles from the "jvm" property and whether the
 * bundled runtime is present, then adds proxy, PAC file, user-agent and credential system
 * properties in that style's option syntax. Arguments are joined with newlines and split again
 * before exec, and a separate log message shows asterisks in place of the credential.
 */
package install;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

final class Launcher {

  private static final String
    SMARTCLIENT_JAR_FILE_NAME = "installer.jar"; // name of our jar file
	  
  private static final String
    SMARTCLIENT_RESOURCES_FILE_PREFIX = "installerresouces"; // name of the smartclient resource jar file prefix


  private Reporter reporter;
  private String sympHome;

  Launcher() {
    reporter=Reporter.getInstance();
    sympHome=System.getProperty("symposium.home");
  }


  /** Executes file **/

  void launch(String smartClientClass,
                     String propFilePath,
                     String classPath) {
    // Reorders first, so the installer jar is last in the classpath that follows the extensions.
    String cp=adjustOrder(classPath);

    StringBuffer newCP=new StringBuffer();

    // The extensions folder comes first, followed by each .jar or .zip file in it (any case), then
    // the adjusted classpath. For example, folder ext holding a.jar, with classpath c, gives ext,
    // ext/a.jar, c, joined by the path separator.
    String extensionsDirName=sympHome+File.separator+"extensions";
    File extensionsDir=new File(extensionsDirName);
    if (extensionsDir.exists()) {
		newCP.append(extensionsDirName);    
      String files[]=extensionsDir.list();      
      for (int i=0;i<files.length;i++) {
        String fileName=files[i].toLowerCase();
		if (fileName.endsWith(".jar") || fileName.endsWith(".zip")) {
	      newCP.append(File.pathSeparator+extensionsDirName+File.separator+files[i]);
		}
      }
      // A separator is added only when a classpath follows.
      if (!cp.equals("")) newCP.append(File.pathSeparator);
    }
    newCP.append(cp);


    // The arguments are parted by '\n', not by spaces, so that a home or a value with spaces stays
    // one argument.
    String command1="";
    String command2="" ;
    String pw = "********";
    boolean msVM = false;

    String proxySet=System.getProperty("http.proxySet");
    String proxyHost=System.getProperty("http.proxyHost");
    String proxyCredential=System.getProperty("http.proxyCredential");
    String pacFile = System.getProperty("http.PACfile");
          //  Prepend the default protocol when the PACfile has none.
         if (pacFile != null && pacFile.indexOf("://") == -1) {
            StringBuffer pac = new StringBuffer(pacFile);
            pac.insert(0, "http://");   // must use default protocol
            pacFile = pac.toString(); 
         }


          //   Read jvm type from properties
         Properties properties = new Properties();
         // A missing or unreadable properties file is ignored, leaving "jvm" unset.
         try {
            FileInputStream fis=new FileInputStream(propFilePath);
            try {
               properties.load(fis);
            }
            finally {
               fis.close();
            }
         }
         catch (Exception e) {
         }        
         String jvmVer=properties.getProperty("jvm");
		 // The second style is chosen when "jvm" is "ms" or the runtime executable under jre/bin
		 // is absent. It starts through bin/launcher and writes options as /d: instead of -D.
		 if ((jvmVer!=null && jvmVer.trim().toLowerCase().equalsIgnoreCase("ms")) || 
         	!new File(sympHome+File.separator+"jre"+File.separator+"bin"+File.separator+"jrew.exe").exists()) {
			msVM = true;
         }
		 
		 if (!msVM) {
		 	command1=sympHome+File.separator+"jre"+File.separator+"bin"+File.separator+"jrew.exe\n-Dsymposium.home="+sympHome;	 
		 }
		 else {
            command1 = sympHome + File.separator + "bin" + File.separator + "launcher\n/jview\n/d:symposium.home="+sympHome;
		 }
          
          if (proxySet!=null && proxySet.equalsIgnoreCase("true") && 
            proxyHost!=null && !proxyHost.equals("")) {

            // The port defaults to -1 when http.proxyPort is unset or not an integer.
            int proxyPort=Integer.getInteger("http.proxyPort", -1).intValue();
            if (!msVM) {	 
          
              command1=command1+ "\n-Dhttp.proxySet=true"+
              "\n-Dhttp.proxyHost=" + proxyHost.trim() +
              "\n-Dhttp.proxyPort=" + proxyPort;
            }
            else {
              command1=command1+ "\n/d:http.proxySet=true"+
              "\n/d:http.proxyHost=" + proxyHost.trim() +
              "\n/d:http.proxyPort=" + proxyPort;
            
            }
            String nonProxyHosts=System.getProperty("http.nonProxyHosts");
            if (nonProxyHosts!=null) {
              if (!msVM) {	 
               command1=command1+"\n-Dhttp.nonProxyHosts="+nonProxyHosts;
              }
              else {
               command1=command1+"\n/d:http.nonProxyHosts="+nonProxyHosts;
              
              }
            }
          }
          else if (pacFile != null) {
            // use pac file only if there is no host & port
            if (!msVM) {
             // The PAC file is passed only when no proxy host was usable.
             command1=command1+"\n-Dhttp.PACfile="+pacFile;
            }
            else {
              command1=command1+"\n/d:http.PACfile="+pacFile;
            }
          } // use of PAC file instead of proxySet & Host

         String useragent = System.getProperty("ctrainet.useragent");

          // command1 carries the real credential for execution, while command2 gets the same
          // options with asterisks for the log. When there is no credential, command2 simply
          // copies command1.
          if (useragent != null) {
            if (System.getProperty("http.proxyCredential") != null) {
              String cmd = command1;
              if (!msVM) {	 
               command1=command1+ "\n-Dctrainet.useragent="+useragent+
                "\n-Dhttp.proxyCredential="+proxyCredential;
               command2 = cmd + "\n-Dctrainet.useragent="+useragent+
                "\n-Dhttp.proxyCredential="+pw;
              }
              else {
               command1=command1+ "\n/d:ctrainet.useragent="+useragent+
                "\n/d:http.proxyCredential="+proxyCredential;
               command2 = cmd + "\n/d:ctrainet.useragent="+useragent+
                "\n/d:http.proxyCredential="+pw;
              
              }
            }  
            else {
              if (!msVM) {	 
               command1=command1+ "\n-Dctrainet.useragent="+useragent;
              }
              else {
               command1=command1+ "\n/d:ctrainet.useragent="+useragent;
              }
              command2 = command1;
            }
          }
          else if (System.getProperty("http.proxyCredential") != null) {
            String cmd = command1;
              if (!msVM) {	 
            command1=command1+ "\n-Dhttp.proxyCredential="+proxyCredential;
            command2 = cmd + "\n-Dhttp.proxyCredential="+pw;
              }
              else {
            command1=command1+ "\n/d:http.proxyCredential="+proxyCredential;
            command2 = cmd + "\n/d:http.proxyCredential="+pw;
              
              }
          }
		String command;
		if (!msVM) {	 

          // Each "\n" marks an argument boundary, so the classpath, class name and properties path
          // each become one argument.
          command=command1 + "\n-cp\n"+newCP+"\n"+
        smartClientClass+"\n"+
        propFilePath;
		}
		else {
          command=command1 + "\n/cp\n"+newCP+"\n"+
        smartClientClass+"\n"+
        propFilePath;
		}
          String message;
          
		if (!msVM) {	 
          message = command2 + " -cp "+newCP+" "+
        smartClientClass+" "+
        propFilePath;
		}
		else {
          message = command2 + " /cp "+newCP+" "+
        smartClientClass+" "+
        propFilePath;
		}
          // Without a credential, the shown message is the executed command itself. The log shows
          // spaces where the arguments are parted.
          if (System.getProperty("http.proxyCredential") == null) {
            message = command;
          }
          message = message.replace('\n', ' ');
        reporter.reportStatus(Reporter.LAUNCH_COMMAND, new String[]{message});
    
        try {
          // Splitting on "\n" rebuilds the argument array; if starting fails, the error is
          // reported with the log message rather than the real command.
          SystemTools.exec(command.split("\n"),false);
        }
        catch (IOException e) {
          reporter.reportError(Reporter.UNABLE_TO_LAUNCH,new String[]{message});
        }
  }

  /**
   * Keeps only the last token that contains installer.jar and moves it to the end. When no token
   * matches, lib/installer.jar under the home folder is used instead. Tokens are split on the
   * platform separator but joined again with ";". For example, installer.jar;a.jar becomes
   * a.jar;installer.jar.
   */
  String adjustOrder(String classPath) {
    StringTokenizer tok=new StringTokenizer(classPath,File.pathSeparator);
    Vector v=new Vector();
    String installerJarPath= null;

    while (tok.hasMoreTokens()) {
      String token=tok.nextToken();

      // A substring match, so any token whose path contains the jar name counts, such as a folder
      // path that includes it.
      if (token.indexOf(SMARTCLIENT_JAR_FILE_NAME) > -1) {
        installerJarPath = token;
      }
      else
        v.addElement(token);
    }
    // if the installer jar is not in the classpath, append it.
    if (installerJarPath == null) {
        installerJarPath = System.getProperty("symposium.home") + File.separatorChar + "lib" +
                          File.separatorChar + SMARTCLIENT_JAR_FILE_NAME;
    }

    v.addElement(installerJarPath);
    int size = v.size();
    StringBuffer cp=new StringBuffer();
    if (size > 0) {
      cp.append(v.elementAt(0));

      for (int i=1; i<size; i++)
        cp.append(";" + v.elementAt(i));
    }
    
    return cp.toString();
  }
  }
