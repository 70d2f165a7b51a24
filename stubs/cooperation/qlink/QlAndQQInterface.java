/* Stand-in for the host app's class: the types the plug-in and the host exchange. */
package cooperation.qlink;

import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class QlAndQQInterface {

    /** Bundle key of every payload passed between the plug-in and the host. */
    public static final String DATA_KEY = "qlink_data";

    /** What the plug-in tells the host. */
    public interface Ql2QQ {
        void insertFMFile(InsertFMFileInfo info);

        void notifyQlinkStart();

        void notifyStatusCode(int statusCode);

        void notifyPeerState(int state);

        void reportAction(String actionName, int result);

        void reportPerformance(String moduleName, String operationName, boolean isSuccess, long costTime, long size, HashMap<String, String> reportTable);

        void notifyQlinkStop();

        void notifyQlinkPause();

        void sendBundleEvent(Bundle data);
    }

    public static class WorkState implements Serializable {
        public boolean mWorking;
        public int mState;
        public String mPeerUin;
        public String mPeerNick;
        public int mMode;
        public int mTransferingCount;
        public boolean mForIphone;

        public WorkState(boolean mWorking, int mState, String mPeerUin, String mPeerNick, int mMode, int mTransferingCount, boolean mForIphone) {
            this.mWorking = mWorking;
            this.mState = mState;
            this.mPeerUin = mPeerUin;
            this.mPeerNick = mPeerNick;
            this.mMode = mMode;
            this.mTransferingCount = mTransferingCount;
            this.mForIphone = mForIphone;
        }
    }

    public static class SendFileInfo implements Serializable {
        public long sessionid;
        public String filePath;
        public long fileSize;
    }

    public static class SendFileInfos implements Serializable {
        public String strUin;
        public ArrayList<SendFileInfo> infos = new ArrayList<SendFileInfo>();
    }

    public static class InsertFMFileInfo implements Serializable {
        public String peerUin;
        public boolean bSend;
        public long sessionId;
        public String filePath;
        public String thumbPath;
        public long time;
        public int fileType;

        public InsertFMFileInfo(String peerUin, boolean bSend, long sessionId, String filePath, String thumbPath, long time) {
            this.peerUin = peerUin;
            this.bSend = bSend;
            this.sessionId = sessionId;
            this.filePath = filePath;
            this.thumbPath = thumbPath;
            this.time = time;
        }
    }

    public static class UserInfo implements Serializable {
        public String uin;
        public String nick;
    }

    public static class DailogClickInfo implements Serializable {
        public int type;
    }

    public static class ReportPerformanceInfo implements Serializable {
        public String moduleName;
        public String operationName;
        public boolean isSuccess;
        public long costTime;
        public long size;
        public HashMap<String, String> reportTable;

        public ReportPerformanceInfo(String moduleName, String operationName, boolean isSuccess, long costTime, long size, HashMap<String, String> reportTable) {
            this.moduleName = moduleName;
            this.operationName = operationName;
            this.isSuccess = isSuccess;
            this.costTime = costTime;
            this.size = size;
            this.reportTable = reportTable;
        }
    }

    public static class ReportInfo implements Serializable {
        public ReportPerformanceInfo data;
    }
}
