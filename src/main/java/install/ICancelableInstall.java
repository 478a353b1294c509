/*
 * Mode codes, plus completion, error and cancel calls for a cancelable install.
 */
package install;

interface ICancelableInstall {
    int INSTALL = 1;
    int UPDATE = 2;
    int UNINSTALL = 3;

    public int getInstallMode();
    
    public void done();
    
    public String[] getErrors();
    
    public void cancel();
    
}
