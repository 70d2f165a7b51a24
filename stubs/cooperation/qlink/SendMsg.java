/* Stand-in for the host app's class: a command the host sends to the plug-in's QlinkService; the payload sits in extraData under QlAndQQInterface.DATA_KEY. */
package cooperation.qlink;

import android.os.Bundle;

public class SendMsg {

    public final Bundle extraData = new Bundle();

    private final String serviceCmd;

    public SendMsg(String serviceCmd) {
        this.serviceCmd = serviceCmd;
    }

    public String getServiceCmd() {
        return serviceCmd;
    }
}
