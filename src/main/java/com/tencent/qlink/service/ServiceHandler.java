package com.tencent.qlink.service;

import com.tencent.qlink.app.QlinkAppInterface;

import cooperation.qlink.QlAndQQInterface;
import cooperation.qlink.SendMsg;

/**
 * Target for ServiceCmd-annotated public methods. Each command the host sends is raised on the
 * running app's QlinkLoyalObs as its observer type.
 */
public class ServiceHandler {

    @ServiceCmd("qlink.userinfo")
    public void onUserInfo(SendMsg msg) {
        QlinkAppInterface.instance.getLoyalObs().notifyEvent(2, msg.extraData.getSerializable(QlAndQQInterface.DATA_KEY));
    }

    @ServiceCmd("qlink.dialogclick")
    public void onDialogClick(SendMsg msg) {
        QlinkAppInterface.instance.getLoyalObs().notifyEvent(3, msg.extraData.getSerializable(QlAndQQInterface.DATA_KEY));
    }

    @ServiceCmd("qlink.count")
    public void onCountChanged(SendMsg msg) {
        QlinkAppInterface.instance.getLoyalObs().notifyEvent(10, msg.extraData.getInt(QlAndQQInterface.DATA_KEY));
    }
}
