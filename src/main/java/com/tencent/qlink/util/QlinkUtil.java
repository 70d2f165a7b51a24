/*
 * Static helpers for a file-transfer feature, grouped by task: registering transferred images and
 * videos with the system media store, exchanging avatar requests and responses over broadcasts,
 * formatting sizes, checking ringer, volume and GPS state, picking non-clashing file paths,
 * showing toasts on the main thread, making thumbnails and installing a launcher shortcut. Avatars
 * work in two steps: a caller first keeps the receiver returned by registerHeadReceiver, then
 * calls requestHeads, and the matching response broadcast is fanned out to the callback one entry
 * at a time. encodeId and decodeId apply the same XOR transform, so each undoes the other. The
 * class holds no state; every method is static.
 */
package com.tencent.qlink.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.dataline.util.file.MediaStoreUtil;
import com.tencent.mobileqq.R;
import com.tencent.mobileqq.activity.JumpActivity;
import com.tencent.mobileqq.filemanager.settings.FMSettings;
import com.tencent.mobileqq.filemanager.util.FileManagerUtil;
import com.tencent.mobileqq.filemanager.util.FileUtil;
import com.tencent.mobileqq.gesturelock.GesturePWDUtils;
import com.tencent.mobileqq.transfile.filebrowser.MimeTypesTools;
import com.tencent.mobileqq.util.Utils;
import com.tencent.mobileqq.utils.DisplayUtils;
import com.tencent.mobileqq.utils.ShortcutUtils;
import com.tencent.mobileqq.utils.kapalaiadapter.KapalaiAdapterUtil;
import com.tencent.mobileqq.utils.kapalaiadapter.MobileIssueSettings;
import com.tencent.mobileqq.widget.QQToast;
import com.tencent.qlink.app.QlinkAppInterface;
import com.tencent.qphone.base.util.BaseApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Random;

public class QlinkUtil {

   /**
    * Sends nothing when the action is null or empty; otherwise copies any extras onto the intent
    * and passes the permission to sendBroadcast, so only receivers holding that permission get it.
    */
   static void sendAppBroadcast(QlinkAppInterface app, String action,
         String permission, Bundle args) {

      if (TextUtils.isEmpty(action)) {
         return;
      }
      Intent intent = new Intent();
      intent.setAction(action);
      if (null != args) {
         intent.putExtras(args);
      }
      app.getApp().sendBroadcast(intent, permission);
   }

   /**
    * Returns true only when the file exists, the type is 0 (image) or 2 (video), and the insert
    * runs without throwing; any other type, a null context, or any Exception or OutOfMemoryError
    * yields false.
    */
   public static boolean insertMediaStore(Context context, String fileName, int fileType){
      if (null == context){
         return false;
      }
      File file = new File(fileName);
      if(!file.exists()){
         return false;
      }
      try{
         // Images also record the EXIF-style orientation from MediaStoreUtil so galleries rotate
         // them correctly; videos have no orientation column here.
         if(fileType == 0){
            String title = FileManagerUtil.getFileName(fileName);
            String mimeType = MimeTypesTools.getMimeType(context, title);            
            Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            int orientation = MediaStoreUtil.getImageOrientation(fileName);
            ContentValues values = new ContentValues(7);
            values.put(MediaStore.Images.Media.TITLE, title);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
            // lastModified is in milliseconds while the media store column expects seconds, e.g.
            // 1500000 ms becomes 1500.
            values.put(MediaStore.Images.Media.DATE_MODIFIED, file.lastModified()/ 1000);
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
            values.put(MediaStore.Images.Media.ORIENTATION, orientation);
            values.put(MediaStore.Images.Media.DATA, fileName);
            values.put(MediaStore.Images.Media.SIZE, file.length());
            context.getContentResolver().insert(imageUri, values);
            return true;
         }else if(2 == fileType){
            String title = FileManagerUtil.getFileName(fileName);
            String mimeType = MimeTypesTools.getMimeType(context, title);
            Uri video = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            ContentValues values = new ContentValues(7);
            values.put(MediaStore.Video.Media.TITLE, title);
            values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
            values.put(MediaStore.Video.Media.DATE_MODIFIED, file.lastModified()/1000);
            values.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
            values.put(MediaStore.Video.Media.DATA, fileName);
            values.put(MediaStore.Video.Media.SIZE, file.length());
            // A zero duration means it could not be read, so the column is left out rather than
            // stored as 0.
            long videoDuration = getVideoDuration(fileName);
            if(0 != videoDuration){
               values.put(MediaStore.Video.Media.DURATION, videoDuration);
            }
            context.getContentResolver().insert(video, values);
            return true;
         }
         return false;
      } catch(OutOfMemoryError err){            
          return false;    
      } catch (Exception ex) {
         return false;
      }
   }
   
   /**
    * Returns the duration in milliseconds as read from the file's metadata, or 0 when the file is
    * missing, the platform is too old, or extraction or parsing fails.
    */
   static long getVideoDuration(String path) {
      if (!FileManagerUtil.fileExists(path)) {
         return 0;
      }
      // MediaMetadataRetriever is part of the public API only from GINGERBREAD_MR1 onward, so
      // earlier devices skip it.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
         return 0;
      }
      long duration = 0;
      MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
      try {
         mediaMetadataRetriever.setDataSource(path);
         String durationValue = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
         duration = Long.valueOf(durationValue).longValue();
      } catch(Exception e){
      } finally {
         // Release runs in finally so the native retriever is freed even when setDataSource or
         // parsing throws; errors from release itself are swallowed.
         try {
            mediaMetadataRetriever.release();
         } catch (Exception e) {
         }
      }
      return duration;    
   }

   /**
    * Implemented by callers of registerHeadReceiver; called once for each uin and avatar path pair
    * in a response.
    */
   public interface QlinkAvatarCallBack {
      /**
       * 收到头像回调
       * @param uin uin
       * @param headPath 头像路径
       */
      void onAvatarReceived(String uin, String headPath);
   }

   // 注册头像回调事件,调用方需调用unregisterReceiver来反注册,避免内存泄露
  public static BroadcastReceiver registerHeadReceiver(Context context, final QlinkAvatarCallBack callback) {
      // Ignores other actions and responses where either list is missing, empty, or of a different
      // length; otherwise index i of uinList is paired with index i of headPathList.
      BroadcastReceiver receiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context arg0, Intent intent) {
            if (intent == null || !"com.tencent.qqhead.getheadresp".equals(intent.getAction())) {
               return;
            }
            ArrayList<String> uinList = intent.getStringArrayListExtra("uinList");
            ArrayList<String> headPathList = intent.getStringArrayListExtra("headPathList");
            if (null == uinList || uinList.isEmpty()) {
               return;
            }
            if (null == headPathList || headPathList.isEmpty()) {
               return;
            }
            if (uinList.size() != headPathList.size()) {
               // 做个保护，否则会发生越界
               return;
            }
            int count = uinList.size();
            for (int i = 0; i < count; i++) {
               String uin = uinList.get(i);
               String headPath = headPathList.get(i);
               callback.onAvatarReceived(uin, headPath);
            }
         }
      };
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.tencent.qqhead.getheadresp");
      // Registered with a broadcast permission, so only senders holding it reach this receiver;
      // the returned instance is what the caller must later pass to unregisterReceiver.
      context.registerReceiver(receiver, filter, "com.tencent.qidian.qqhead.permission.getheadresp", null);

      return receiver;
   }

   /**
    * Answers arrive asynchronously through a receiver from registerHeadReceiver, which must
    * already be registered or the response is missed.
    */
   public static void requestHeads(QlinkAppInterface app, ArrayList<String> uinList) {
      Bundle bundle = new Bundle();
      bundle.putStringArrayList("uinList", uinList);
      sendAppBroadcast(app, "com.tencent.qqhead.getheadreq", "com.tencent.qidian.qqhead.permission.getheadresp", bundle);
   }

   /**
    * 格式化文件大小.
    * 
    * @param size 文件字节数
    * @return  以M或G为单位的数值, 如0.0
    */
   public static String formatSizeNumber(long size){
      // Below 1 GiB the value is in MiB, otherwise in GiB, always with one decimal; e.g. 1572864
      // bytes gives "1.5". getSizeUnit uses the same threshold to supply the matching unit.
      DecimalFormat df = new DecimalFormat("##0.0");
      if(size < 1024 * 1024 * 1024){
         return df.format(size / (1024 * 1024.0));
      }
      return df.format(size / (1024 * 1024 * 1024.0));
   }
   /**
    * 格式化文件大小.
    * 
    * @param size 文件字节数
    * @return  0.0 B 或 0.0 K 或0.0M或 0.0G
    */
   public static String formatFileSize(long size){
      // Chooses the largest unit the size reaches and appends its letter: 512 gives "512.0B", 1536
      // gives "1.5K", 1073741824 gives "1.0G".
      if(size<1024.0){
         return new DecimalFormat("##0.0").format(size)+"B";
      }
      else if(size<1024.0 * 1024){
         return new DecimalFormat("##0.0").format(size/1024.0)+"K";
      }
      else if(size < 1024 * 1024 * 1024){
         return new DecimalFormat("##0.0").format(size / (1024 * 1024.0))+"M";
      }
      return new DecimalFormat("##0.0").format(size / (1024 * 1024 * 1024.0))+"G";
   }
   /**
    * Matches the threshold in formatSizeNumber so a number and its unit stay consistent.
    */
   public static String getSizeUnit(long size){
      if(size < 1024 * 1024 * 1024){
         return "MB";
      }
      return "GB";
   }

   /**
   * 产生一个随机整数的绝对值
   */
   public static int randomPositiveInt(){
      // nextInt with an exclusive bound yields 0 through Integer.MAX_VALUE minus 1, so the result
      // is never negative but can be zero.
      Random ran = new Random();
      return ran.nextInt(Integer.MAX_VALUE);
   }


   /**
    * Checks only the ring stream volume, not the ringer mode; a missing AudioManager counts as not
    * muted.
    */
   public static boolean isRingVolumeMuted(Context context) {
      AudioManager audio = (AudioManager) context.
            getSystemService(Context.AUDIO_SERVICE);
      if (audio == null) {
         return false;
      }
      return audio.getStreamVolume(AudioManager.STREAM_RING) == 0;
   }

   /**
    * @param context 上下文
    * @return 是否静音模式
    */
   public static boolean isRingerSilent(Context context) {
      // Starts from normal mode so that a null AudioManager or a NullPointerException thrown
      // inside getRingerMode both report not silent.
      int ringerMode = AudioManager.RINGER_MODE_NORMAL;
      AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      try {
          ringerMode = audio != null ? audio.getRingerMode() : ringerMode;
      } catch (NullPointerException e) {
    	  ringerMode = AudioManager.RINGER_MODE_NORMAL;
          //Avoid see this exception : java.lang.NullPointerException: Attempt to read from field '...' on a null object reference
          //at android.media.AudioManager.getRingerMode
      }
      
      return ringerMode == AudioManager.RINGER_MODE_SILENT;
   }

   /**
    * Unlike isRingerSilent, exceptions from getRingerMode are not caught here.
    */
   public static boolean isVibrateMode(Context context) {
      AudioManager audio = (AudioManager) context.
            getSystemService(Context.AUDIO_SERVICE);
      if (audio == null) {
         return false;
      }
      return audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
   }

   /**
    * Splits the path into directory, base name and extension, then adds "(1)", "(2)" and so on
    * before the extension until no file exists; e.g. "/sd/a.txt" with an existing file becomes
    * "/sd/a(1).txt", then "/sd/a(2).txt".
    */
   public static String getUniqueFilePath(String path){
      int slash = path.lastIndexOf(File.separator);
      int dot = path.lastIndexOf(".");
      String dirPath = "";
      // A dot counts as an extension only when it comes after the last separator, so
      // "/sd/v1.0/file" keeps no extension.
      String prefix = dot > slash ? path.substring(0, dot) : path;
      String suffix = dot > slash ? path.substring(dot) : "";
      if(slash > 0){
         dirPath = path.substring(0, slash);
         if(dot > 0 && dot > slash){
            // The prefix starts at the separator itself, so joining dirPath and prefix restores
            // the single separator.
            prefix = path.substring(slash, dot);
            suffix = path.substring(dot);
         }else{
            prefix = path.substring(slash);
         }
      }

      File destFile = new File(path);
      int copyCount = 1;
      // Returns the input unchanged when nothing exists there; each retry rebuilds from the
      // original parts, so counters never pile up like "a(1)(2)".
      while(destFile.exists()){
         String tempPath = dirPath + prefix + "(" + copyCount + ")" + suffix;
         destFile = new File(tempPath);
         path = tempPath;
         copyCount++;
      }
      return path;
   }

   /**
    * Does nothing while the app is in the background. The toast is raised above the bottom bar by
    * its height minus 5 dp, and the duration argument is lowered by one before being passed on, so
    * long maps to 1 and short to 0.
    */
   static void showToast(QlinkAppInterface app, final int resId, final int duration) {
      if(!GesturePWDUtils.isAppOnForeground(BaseApplication.getContext())) return;
      final int bottomToastoffset = app.getApp().getResources().getDimensionPixelSize(R.dimen.aio_bottom_bar_height)
            - (int) DisplayUtils.dpToPx(BaseApplication.getContext(), 5);
      Looper mainLooper = Looper.getMainLooper();
      if(Thread.currentThread() != mainLooper.getThread()){ //如果不是UI线程将runnable抛到UI线程运行
         Handler handler = new Handler(mainLooper);
         handler.post(new Runnable() {
            @Override
            public void run() {
               QQToast.makeText(BaseApplication.getContext(), 2,
                     resId, duration - 1).show(bottomToastoffset);
            }
         });
      }else{
         QQToast.makeText(BaseApplication.getContext(), 2,
               resId, duration - 1).show(bottomToastoffset);
      }
   }
   
   /**
    * Passes 2, which showToast turns into 1 for QQToast.
    */
   public static void showLongToast(QlinkAppInterface app, final int resId) {
      showToast(app, resId, 2);
   }
   
   /**
    * Passes 1, which showToast turns into 0 for QQToast.
    */
   public static void showShortToast(QlinkAppInterface app, final int resId) {
      showToast(app, resId, 1);
   }

   /**
    * Writes each byte as two lowercase hex digits, e.g. 0x0A as "0a" and -1 as "ff"; an empty
    * array gives an empty string.
    */
   public static String bytesToHex(byte[] md5Bytes) {
      StringBuffer hexValue = new StringBuffer();
      for (int i = 0; i < md5Bytes.length; i++) {
         // Masking with 0xff turns a negative byte into 0 to 255 before formatting, avoiding
         // sign-extended output like "ffffffff".
         int val = ((int) md5Bytes[i]) & 0xff;
         String temp = Integer.toHexString(val);
         if (temp.length() == 1) {
            hexValue.append("0" + temp);
         } else{
            hexValue.append(temp);
         }
      }
      return hexValue.toString();
   }

   /**
    * Returns 0 for null or for text that does not parse as a long; otherwise reverses encodeId,
    * since XOR with the same two constants restores the original value.
    */
   public static long decodeId(String id){
      if(id == null) return 0;
      long result;
      try{
         long uin = Long.valueOf(id);
         result = uin^0x160b996a^0x0557889c;
      }catch(Exception e){
         result  = 0;
      }
      return result;
   }
   /**
    * Applying the XOR a second time gives back the input, so decodeId(encodeId(x)) equals x for
    * any long.
    */
   public static String encodeId(long id){
      return String.valueOf(id^0x160b996a^0x0557889c);
   }

   public static String getFileName(String path){
      return FileManagerUtil.getFileName(path);
   }
   public static String getFileManagerDir(){
      return FMSettings.getInstance().getFileManagerDir();
   }
   /**
    * Plain concatenation adds no separator, so the given path must start with whatever the base
    * directory needs; null stays null.
    */
   public static String resolveFileManagerPath(String path){
      if(path == null) return null;
      return getFileManagerDir() + path;
   }
   public static String getDefaultDir(){
      return FMSettings.getInstance().getDefaultDir();
   }
   /**
    * Same concatenation rule as resolveFileManagerPath, using the default directory.
    */
   public static String resolveDefaultPath(String path){
      if(path == null) return null;
      return getDefaultDir() + path;
   }


   /**
    * 把图片或视频的缩略图保存到本地，会创建文件夹
    *
    * @param filePath              图片或视频的本地路径
    */
   public static String createThumbnail(Context context, String filePath) {

      // Only type 0 (image) and 2 (video) produce a 150 by 150 bitmap; any other type, or a failed
      // decode, returns null before any file is written.
      Bitmap imageBitmap = null;
      if (FileManagerUtil.getFileType(filePath) == 0) {
         imageBitmap = MediaStoreUtil.getImageThumbnail(filePath, 150, 150);
      } else if(FileManagerUtil.getFileType(filePath) == 2){
         imageBitmap = MediaStoreUtil.getVideoThumbnail(filePath, 150, 150);
      }
      if (null == imageBitmap) {
         return null;
      }

      String outputFile = null;
      try {
         outputFile = getThumbnailPath(context, filePath);
         FileUtil.saveBitmap(imageBitmap, outputFile);
         // The bitmap is recycled right after saving; rotation is then applied to the written file
         // using the source image's orientation.
         imageBitmap.recycle();
         int rotation = MediaStoreUtil.getImageOrientation(filePath);
         MediaStoreUtil.applyOrientation(outputFile, rotation);
      } catch (FileNotFoundException e) {
         e.printStackTrace();
         QlinkAppUtil.Log.error("QlinkUtil", QlinkAppUtil.Log.levelVerbose, "createThumbnail FileNotFoundException:" + e.getMessage());
         imageBitmap.recycle();
         return null;
      } catch (IOException e) {
         e.printStackTrace();
         QlinkAppUtil.Log.error("QlinkUtil", QlinkAppUtil.Log.levelVerbose, "createThumbnail IOException:" + e.getMessage());
         imageBitmap.recycle();
         return null;
      } catch(OutOfMemoryError e){
         e.printStackTrace();
         QlinkAppUtil.Log.error("QlinkUtil", QlinkAppUtil.Log.levelVerbose, "createThumbnail OutOfMemoryError:" + e.getMessage());
         return null;
      }

      return outputFile;
   }

   /**
    * Creates the thumbnails directory when it is missing and names the output after the source
    * file name plus ".JPG", so sources with the same name in different folders share one thumbnail
    * path.
    */
   public static String getThumbnailPath(Context context, String filePath){
      File fileDir = new File(Utils.getAppDataPath(context) + "thumbnails/");
      if (!fileDir.exists())
         fileDir.mkdirs();

      final String outputFile = fileDir.getAbsolutePath() + File.separator
            + FileManagerUtil.getFileName(filePath) + ".JPG";
      return outputFile;
   }
   
   public static boolean createShortcuts(Context context, String[] keys) {
      return ShortcutUtils.createShortcuts(context, keys);
   }
   
   public static void addLauncherShortcut(Context context) {
      // The launch intent opens JumpActivity with a marker extra so the app can tell it was
      // started from this shortcut; its flags reset the task or bring an existing one forward.
      Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);    
      shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
      shortcutIntent.putExtra("_is_from_qlink_shortcut", true);
      shortcutIntent.setClassName(context, JumpActivity.class.getName());
      Intent installIntent = new Intent();
      shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
      
      installIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
      installIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.shortcut_of_qlink));
      BitmapFactory.Options option = new BitmapFactory.Options();
      option.inJustDecodeBounds = true;
      // This first pass only reads the bounds and returns no bitmap; the real decode follows at
      // sample size 1.
      BitmapFactory.decodeResource(context.getResources(), R.drawable.qlink_logo_v2, option);
      option.inSampleSize = 1;
      option.inJustDecodeBounds = false;
      Bitmap iconBitmap = null;
      try {
          iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.qlink_logo_v2, option);
      }
      catch (OutOfMemoryError e) {
          e.printStackTrace();
      }
      // When decoding runs out of memory the icon stays null and the shortcut is still sent, just
      // without an icon extra.
      if (iconBitmap != null) {
         int size = (int)DisplayUtils.getLauncherIconSize(context);
          Bitmap bitmap;
          if (iconBitmap.getWidth() != size)
          {
              // Devices flagged as lacking scaled-bitmap support go through the adapter's own
              // scaler; others use createScaledBitmap to match the launcher icon size.
              if(!MobileIssueSettings.isScaledBitmapSupported)
              {
                  bitmap = KapalaiAdapterUtil.getInstance().scaleBitmap(iconBitmap, size);
              }
              else
              {
                  bitmap = Bitmap.createScaledBitmap(iconBitmap, size, size, false);
              }
          }
          else
          {
              bitmap = iconBitmap;
          }
          installIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
      }

      //防止重复添加
      installIntent.putExtra("duplicate", false);
      
      installIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
      // Sent as an ordered broadcast with the launcher's install action; launchers that honor
      // "duplicate" set to false skip an existing shortcut of the same name.
      context.sendOrderedBroadcast(installIntent, null);
    }
   /**
    * Any Throwable from the location service, including a missing manager, is reported as GPS
    * disabled.
    */
   public static boolean isGpsEnabled(Activity pActivity) {
      boolean result = false;
      final LocationManager locationManager =
            (LocationManager) pActivity.getSystemService(Context.LOCATION_SERVICE);
      try {
         result = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
      } catch (Throwable ignore) {

      }

      return result;
   }

}
