/*
 * Backs the file-transfer list with one row per QlinkMessage. The constructor seeds a set of
 * session ids, and addMessages checks new messages against it before putting them at the front.
 * getView inflates a row or reuses one through ItemViewHolder, picks a thumbnail route from the
 * file type, and sets status text from the message state. The holder is stored on the row's
 * clickable container, so the shared click listener can read the message that row is showing.
 */
package com.tencent.qlink.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.mobileqq.filemanager.util.FileManagerUtil;
import com.tencent.mobileqq.filemanager.widget.AsyncImageView;
import com.tencent.mobileqq.utils.FileUtils;
import com.tencent.qlink.activity.QlinkTransferActivity;
import com.tencent.qlink.core.QlinkMessage;
import com.tencent.qlink.util.QlinkAppUtil;
import com.tencent.qlink.util.QlinkUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Lists file-transfer messages. The list passed in is used directly, not copied: addMessages
 * changes it and getMessages returns it. Entries are kept unique by session id.
 */
public class QlinkTransferFilesAdapter extends BaseAdapter {

    private static String TAG = QlinkTransferFilesAdapter.class.getSimpleName();
    private LayoutInflater inflater;
    private QlinkTransferActivity activity;
    /**
     * May be null from the constructor; getCount, getItem and getView use it directly, so it must
     * be non-null once the list is shown.
     */
    private List<QlinkMessage> messages;
    /**
     * A single listener set on every row's container; the container's tag is the row's
     * ItemViewHolder.
     */
    private View.OnClickListener clickListener;
    /**
     * Chooses between the sender and receiver wording for the state codes that differ.
     */
    private boolean isSender;
    private HashSet<Long> msgIds;

    public QlinkTransferFilesAdapter(QlinkTransferActivity activity, boolean isSender, List<QlinkMessage> msgs, View.OnClickListener clickListener) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.messages = msgs;
        this.clickListener = clickListener;
        this.isSender = isSender;
        if (messages != null) {
            QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: QlinkTransferFilesAdapter<init>: size:" + messages.size());
        } else {
            QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: QlinkTransferFilesAdapter<init>: mData=null");
        }
        // Holds the session id of every message in the list. It must be updated with every insert,
        // or duplicates slip through.
        msgIds = new HashSet<>();
        if (messages != null) {
            for (QlinkMessage msg : messages) {
                msgIds.add(msg.getSessionId());
            }
        }
    }

    private boolean containsMessage(QlinkMessage msg) {
        // A null message counts as already present, so addMessages skips nulls instead of
        // inserting them.
        if (msg == null) {
            return true;
        } else {
            return msgIds.contains(msg.getSessionId());
        }
    }

    /**
     * Each new message is inserted at index 0, so the batch ends up reversed ahead of the old
     * items: adding [a, b] to [x] gives [b, a, x]. A session repeated within one batch is kept only
     * once. The list from the constructor must be non-null. Nothing is refreshed here; the caller
     * must notify the view.
     */
    public void addMessages(ArrayList<QlinkMessage> msgs) {
        // msgs must be non-null; entries are checked one at a time, so a session id added earlier
        // in the batch blocks a later copy.
        for (QlinkMessage msg : msgs) {

            if (containsMessage(msg)) {
                // Logs the peer uin of the skipped message, or "-1" when the entry is null.
                QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: AddMsg. is exsited msg:" + (msg != null ? msg.getPeerUin() : "-1"));
            } else {
                messages.add(0, msg);
                msgIds.add(msg.getSessionId());
            }
        }
        QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.levelVerbose, "UI_LOG: AddMsg. size" + msgs.size() + " allsize:" + messages.size());
    }

    public List<QlinkMessage> getMessages() {
        return this.messages;
    }

    /**
     * Inside this adapter it is only called from the fileType 0 branch of getView, so the H1 route
     * is the one used here.
     */
    public void loadFileImage(AsyncImageView thumbnail, String uuid, int fileType) {
        if (fileType == 5) {
            FileManagerUtil.F1(thumbnail, uuid, 5);
        } else {
            FileManagerUtil.H1(thumbnail, uuid, true);
        }
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids move whenever addMessages prepends and are not stable.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        QlinkMessage msg = messages.get(position);
        if (msg == null) {
            return null;
        }
        View mView = convertView;
        try {
            AsyncImageView thumbnail;
            ImageView icon;
            TextView statusText, nameText, sizeText;
            ProgressBar progressBar;
            ItemViewHolder holder;
            RelativeLayout container;
            // A new row is inflated, tagged with a fresh holder, and gets the click listener once.
            // A recycled row reads its views back from the holder without looking them up again.
            if (mView == null) {
                holder = new ItemViewHolder();
                mView = inflater.inflate(2131494333, parent, false);
                mView.setTag(holder);
                thumbnail = mView.findViewById(2131299244);
                icon = mView.findViewById(2131299291);
                statusText = mView.findViewById(2131299292);
                nameText = mView.findViewById(2131299281);
                sizeText = mView.findViewById(2131299293);
                progressBar = mView.findViewById(2131299256);
                container = mView.findViewById(2131299282);
                container.setOnClickListener(clickListener);
                holder.thumbnail = thumbnail;
                holder.icon = icon;
                holder.statusText = statusText;
                holder.nameText = nameText;
                holder.sizeText = sizeText;
                holder.progressBar = progressBar;
                holder.container = container;
            } else {
                holder = (ItemViewHolder) mView.getTag();
                thumbnail = holder.thumbnail;
                icon = holder.icon;
                statusText = holder.statusText;
                nameText = holder.nameText;
                sizeText = holder.sizeText;
                progressBar = holder.progressBar;
                container = holder.container;
            }

            // Rebound on every call and the container is tagged again, so a click on a recycled
            // row gives the message now shown, not the one from inflation.
            holder.message = msg;
            container.setTag(holder);
            QlinkMessage.NBFileSendInfo fileInfo = msg.getFileInfo();
            // With no file info the row keeps the image and text from its last binding.
            if (fileInfo != null) {
                // The value returned for the send name picks the thumbnail route: 0, 5 and 2 have
                // their own branches, and any other value uses E1 with the name.
                int fileType = FileManagerUtil.d(fileInfo.getSendName());
                if (fileType == 0) {
                    // When FileUtils.w accepts the receive md5, a default image is set and the md5
                    // is loaded asynchronously. Otherwise a non-empty send md5 is used, and
                    // failing that the send name.
                    if (FileUtils.w(fileInfo.getRecvMd5())) {
                        holder.thumbnail.setDefaultImage(2131232614);
                        holder.thumbnail.setAsyncImage(fileInfo.getRecvMd5());
                    } else if (fileInfo.getSendMd5() != null && fileInfo.getSendMd5().length() > 0) {
                        loadFileImage(holder.thumbnail, fileInfo.getSendMd5(), fileType);
                    } else {
                        loadFileImage(holder.thumbnail, fileInfo.getSendName(), fileType);
                    }
                } else if (fileType == 5) {
                    // Type 5 uses F1 with the send md5 when w accepts it, else E1 with the send
                    // name.
                    if (FileUtils.w(fileInfo.getSendMd5())) {
                        FileManagerUtil.F1(holder.thumbnail, fileInfo.getSendMd5(), fileType);
                    } else {
                        FileManagerUtil.E1(holder.thumbnail, fileInfo.getSendName());
                    }
                } else if (fileType == 2) {
                    // Same as type 0 with a different default image, but falls back to E1 with the
                    // send name.
                    if (FileUtils.w(fileInfo.getRecvMd5())) {
                        holder.thumbnail.setDefaultImage(2131232619);
                        holder.thumbnail.setAsyncImage(fileInfo.getRecvMd5());
                    } else {
                        FileManagerUtil.E1(holder.thumbnail, fileInfo.getSendName());
                    }
                } else {
                    FileManagerUtil.E1(holder.thumbnail, fileInfo.getSendName());
                }
                holder.nameText.setText(fileInfo.getSendName());
                // The size shown is always the sender's size, formatted by QlinkUtil.
                holder.sizeText.setText(QlinkUtil.formatFileSize(fileInfo.getSendSize()));

                // The status text is chosen by msg.getState(). Codes with no case, and 105 on the
                // receiving side, leave whatever text a recycled row already had. For 111 and 112
                // the status is shown as a percentage: 42 becomes "42%".
                switch (msg.getState()) {
                    // 116 and 123 show one string on both sides.
                    case 116:
                    case 123:
                        holder.statusText.setText(2131763767);
                        break;
                    case 122:
                        if (isSender) {
                            holder.statusText.setText(2131763720);
                        } else {
                            holder.statusText.setText(2131763697);
                        }
                        break;
                    case 103:
                        if (isSender) {
                            holder.statusText.setText(2131763651);
                        } else {
                            holder.statusText.setText(2131763650);
                        }
                        break;
                    case 105:
                        if (isSender) {
                            holder.statusText.setText("99.9%");
                        }
                        break;
                    case 111:
                    case 112:
                        int status = msg.getProgress();
                        holder.statusText.setText(status + "%");
                        break;
                    case 101:
                        holder.statusText.setText(2131763693);
                        break;
                    // On the sending side 104 shows the same string as 101.
                    case 104:
                        if (isSender) {
                            holder.statusText.setText(2131763693);
                        } else {
                            holder.statusText.setText(2131763692);
                        }
                        break;
                    default:
                        break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mView;
    }

    /**
     * One per inflated row, set as the tag of both the row and its container.
     */
    public static class ItemViewHolder {
        public AsyncImageView thumbnail;
        public ImageView icon;
        public TextView statusText;
        public TextView nameText;
        public TextView sizeText;
        public ProgressBar progressBar;
        public QlinkMessage message;
        public RelativeLayout container;
    }
}
