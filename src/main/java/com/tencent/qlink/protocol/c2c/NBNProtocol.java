/*
 * Declares the protobuf messages carried as nearby command bodies, each built on MessageMicro with
 * one public field per tag. MsgBody is the envelope, holding the sender's uin beside nested
 * sections for an advertisement, an exit notice, a file sync result, offered files and raw scan
 * bytes. NBNFileMessage ties a session id to an original file and its thumbnail, both NBNFile.
 */
package com.tencent.qlink.protocol.c2c;

import com.tencent.mobileqq.pb.MessageMicro;
import com.tencent.mobileqq.pb.PBBytesField;
import com.tencent.mobileqq.pb.PBInt32Field;
import com.tencent.mobileqq.pb.PBInt64Field;
import com.tencent.mobileqq.pb.PBRepeatMessageField;
import com.tencent.mobileqq.pb.PBStringField;
import com.tencent.mobileqq.pb.PBUInt64Field;

/**
 * Bodies of the nearby commands that QlinkNearbyCmdChannel builds and parses. Field numbers run
 * 1, 2, 3... in each message.
 */
public final class NBNProtocol {

    public static final class MsgBody extends MessageMicro<MsgBody> {
        /**
         * The tag and name arrays are matched by position, and each name is that of the public
         * field below; a new field needs its tag, name and field added together.
         */
        static final MessageMicro.FieldMap __fieldMap__ = MessageMicro.initFieldMap(
                new int[] {1, 2, 3, 4, 5, 6},
                new String[] {"int64_from_uin", "msg_advert_info", "msg_exit_info", "msg_file_sync",
                        "rpt_msg_files", "bytes_scan_data"}, MsgBody.class);
        public final PBInt64Field int64_from_uin = new PBInt64Field();
        public final NBNAdvert msg_advert_info = new NBNAdvert();
        public final NBNExit msg_exit_info = new NBNExit();
        public final NBNFileSync msg_file_sync = new NBNFileSync();
        /**
         * Repeated: any number of files, each with its own session id.
         */
        public final PBRepeatMessageField<NBNFileMessage> rpt_msg_files =
                new PBRepeatMessageField<NBNFileMessage>(NBNFileMessage.class);
        /**
         * Raw bytes, not parsed by this type.
         */
        public final PBBytesField bytes_scan_data = new PBBytesField();
    }

    public static final class NBNAdvert extends MessageMicro<NBNAdvert> {
        static final MessageMicro.FieldMap __fieldMap__ = MessageMicro.initFieldMap(
                new int[] {1, 2, 3}, new String[] {"int32_mode", "user", "int32_pair_key"}, NBNAdvert.class);
        public final PBInt32Field int32_mode = new PBInt32Field();
        /**
         * A nested message whose values are set on its own fields, as in
         * msg_advert_info.user.str_nick.
         */
        public final NBNUser user = new NBNUser();
        public final PBInt32Field int32_pair_key = new PBInt32Field();
    }

    public static final class NBNUser extends MessageMicro<NBNUser> {
        static final MessageMicro.FieldMap __fieldMap__ = MessageMicro.initFieldMap(
                new int[] {1, 2, 3, 4, 5},
                new String[] {"int32_sys_qlver", "int32_sys_term", "int32_sys_app", "int32_web_port", "str_nick"},
                NBNUser.class);
        public final PBInt32Field int32_sys_qlver = new PBInt32Field();
        public final PBInt32Field int32_sys_term = new PBInt32Field();
        public final PBInt32Field int32_sys_app = new PBInt32Field();
        public final PBInt32Field int32_web_port = new PBInt32Field();
        public final PBStringField str_nick = new PBStringField();
    }

    public static final class NBNExit extends MessageMicro<NBNExit> {
        static final MessageMicro.FieldMap __fieldMap__ = MessageMicro.initFieldMap(
                new int[] {1}, new String[] {"int32_type"}, NBNExit.class);
        public final PBInt32Field int32_type = new PBInt32Field();
    }

    public static final class NBNFileMessage extends MessageMicro<NBNFileMessage> {
        static final MessageMicro.FieldMap __fieldMap__ = MessageMicro.initFieldMap(
                new int[] {1, 2, 3}, new String[] {"uint64_session_id", "msg_org", "msg_thumb"}, NBNFileMessage.class);
        /**
         * uint64 on the wire but a Java long here, so ids above Long.MAX_VALUE read as negative.
         */
        public final PBUInt64Field uint64_session_id = new PBUInt64Field();
        public final NBNFile msg_org = new NBNFile();
        /**
         * Same type as msg_org, so a thumbnail has the size and name fields too, even when they
         * are not set.
         */
        public final NBNFile msg_thumb = new NBNFile();
    }

    /**
     * A thumbnail carries only md5 and url.
     */
    public static final class NBNFile extends MessageMicro<NBNFile> {
        static final MessageMicro.FieldMap __fieldMap__ = MessageMicro.initFieldMap(
                new int[] {1, 2, 3, 4}, new String[] {"int64_size", "str_name", "str_md5", "str_url"}, NBNFile.class);
        /**
         * Signed int64, unlike the unsigned session ids.
         */
        public final PBInt64Field int64_size = new PBInt64Field();
        public final PBStringField str_name = new PBStringField();
        public final PBStringField str_md5 = new PBStringField();
        public final PBStringField str_url = new PBStringField();
    }

    /**
     * op: 1 received, 2 failed.
     */
    public static final class NBNFileSync extends MessageMicro<NBNFileSync> {
        static final MessageMicro.FieldMap __fieldMap__ = MessageMicro.initFieldMap(
                new int[] {1, 2, 3}, new String[] {"uint64_session_id", "op", "int32_error_code"}, NBNFileSync.class);
        /**
         * Same uint64 type as NBNFileMessage.uint64_session_id.
         */
        public final PBUInt64Field uint64_session_id = new PBUInt64Field();
        public final PBInt32Field op = new PBInt32Field();
        public final PBInt32Field int32_error_code = new PBInt32Field();
    }
}
