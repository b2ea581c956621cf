/*
 * Carries the result of one file-system command to listeners: the object it concerns, an action
 * code from the constants, whether it succeeded, and a status text.
 */
package zalderex.transfer.client.explorer.core;

public class TFileSystemEvent {

    public static int UNKNOWN = -1;
    public static int LISTSTARTED = 1;
    public static int LISTCOMPLETED = 2;
    public static int MKDIR = 3;
    public static int RENAME = 4;
    public static int DELETE = 5;
    public static int DEFAULTDIR = 6;
    public static int CHANGEDIR = 7;
    public static int CHMOD = 8;
    public static int CUSTOM = 9;
    public static int EXT = 10;
    public static int COPY = 11;
    public static int LISTPERMISSION = 12;
    public static int INFO = 13;

    private Object source = null;
    private int action = UNKNOWN;
    private boolean success = false;
    private String status = null;

    /**
     * All four values are fixed at construction and there are no setters, so a listener sees
     * exactly what the creator passed, including a null status.
     */
    public TFileSystemEvent(Object source, int action, boolean success, String status) {
        this.source = source;
        this.action = action;
        this.success = success;
        this.status = status;
    }

    public int getAction() {
        return action;
    }

    public Object getSource() {
        return source;
    }

    public String getStatus() {
        return status;
    }

    public boolean isSuccess() {
        return success;
    }
}
