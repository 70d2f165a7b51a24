/*
 * Groups empty public static nested classes under one holder class; each is named for a category
 * such as network type, Wi-Fi status, message status or time-out values, but declares no fields or
 * methods, so none holds a value or behavior here.
 */
package com.tencent.qlink.data;

/**
 * qlink常量类
 *
 */
public class QlinkConstants
{
    public static class NetworkErrcode
    {
    }
    
    public static class NetworkType
    {
    }
    
    public static class NetworkStatus
    {
    }
    
    public static class NetWorkChangeType
    {
    }
    
    public static class WifiStatus
    {
    }
    
    public static class GpsType
    {
    }
    
    public static class MessageStatus
    {
    }
    
    public static class JudgeResult
    {
    }
    
    public static class ContactLstUpdateNotifyType
    {
    }

    public static class ContactUpdateType
    {
    }

    public static class SendPrepare
    {
    }
    
    public static class FileStateSync
    {
    }

    public static class GetUserListResult
    {
    }
    
    public static class WifiWorkStatus
    {
    }
    
    public static class TimeOutConstValue
    {
    }
}
