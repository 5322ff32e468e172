/*
 * Sets the icon for a file entry. It first applies a type-based default drawable, then asks
 * FileIconLoader for a real icon or thumbnail for APK, picture and video files. The singleton's
 * constructor registers its loader as a listener of DownloadThumbnailMultithreading. Loader
 * results return through the IconLoadFinishListener methods and are forwarded to the one
 * IconLoadFinish callback set by setIconLoadCallback. imageFrames holds the frame view for each
 * pending image so the frame can be shown when a thumbnail arrives. Entries are removed on finish
 * or failure, and clear empties the map along with the loader.
 */
package com.nornevik.wp.localfile;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.nornevik.lib.downloadthumbnail.DownloadThumbnailMultithreading;
import com.nornevik.wp.Nornevik;
import com.nornevik.wp.util.FileType;
import com.samsung.multidevicecloud.R;

import java.util.HashMap;

public class FileIconHelper implements FileIconLoader.IconLoadFinishListener {
  private static final String TAG = "FileIconHelper";
  private FileIconLoader mIconLoader;
  private IconLoadFinish mCallBack;
  private static FileIconHelper mInstance;
  /**
   * Shared static map from an image view to its frame view. It is filled only while a callback is
   * set, and read in onIconLoadFinished to reveal the frame.
   */
  private static HashMap<ImageView, ImageView> imageFrames = new HashMap<ImageView, ImageView>();

  public interface IconLoadFinish {
    void onIconLoadFinish(final ImageView imageView, final long dbid);

    void onIconLoadFailure(final ImageView imageView, final long dbid);
  }

  public static synchronized FileIconHelper getInstance() {
    if (mInstance == null) {
      mInstance = new FileIconHelper();
    }
    return mInstance;
  }

  private FileIconHelper() {
    Context context = Nornevik.getInstance().getApplicationContext();
    // The loader reports its results back through this object, which implements
    // IconLoadFinishListener.
    mIconLoader = new FileIconLoader(context, this);
    DownloadThumbnailMultithreading thumbnail = DownloadThumbnailMultithreading.getInstance();
    thumbnail.addListener(mIconLoader);
  }

  public void setIconLoadCallback(final IconLoadFinish iconloadCallback) {
    mCallBack = iconloadCallback;
  }

  public void cancelRequest(ImageView view) {
    mIconLoader.cancelRequest(view);
  }

  public void setIcon(LoadIconFileInfo fileInfo, ImageView fileImage, ImageView fileImageFrame) {
    String filePath = fileInfo.filePath;
    long fileId = fileInfo.dbId;
    int type = fileInfo.type;
    // When gcid is null, the file path is passed in its place.
    String gcid = (fileInfo.gcid == null) ? fileInfo.filePath : fileInfo.gcid;
    String djangoId = fileInfo.djangoId;

    FileCategoryHelper.FileCategory fc = FileCategoryHelper.getCategoryFromPath(filePath);

    // The frame starts hidden and is shown only after a picture or video thumbnail has been set.
    if (fileImageFrame != null) {
      fileImageFrame.setVisibility(View.GONE);
    }
    // Type 1 directories get a folder drawable chosen by dirType: 0, 1 and 2 each have their own
    // drawable, and any other value falls back to the icon for the file name.
    if (fileInfo.type == 1 && fileInfo.IsDir) {
      // 文件夹
      switch (fileInfo.dirType) {
        case 0:
          fileImage.setImageResource(R.drawable.kb_ic_folder);
          break;
        case 1:
          fileImage.setImageResource(R.drawable.folder_share);
          break;
        case 2:
          fileImage.setImageResource(R.drawable.folder_back);
          break;
        default:
          int id = FileType.getIconFromFileName(filePath);
          fileImage.setImageResource(id);
          break;
      }
    } else if (fileInfo.type == 1
        || fileInfo.type == 0) {
      int id = FileType.getIconFromFileName(filePath);
      fileImage.setImageResource(id);
    }
    // Drops any earlier request still pending for this view before a new one may be made.
    mIconLoader.cancelRequest(fileImage);

    boolean set = false;
    // set image
    switch (fc) {
      case Apk:
        set = mIconLoader.loadIcon(fileImage, filePath, fileId, type, gcid, fc, fileInfo.hostId,
            djangoId);
        break;
      case Picture:
      case Video:
        // if mycloud video, not show thumbnail
        if (fc == FileCategoryHelper.FileCategory.Video
            && type == 1) {
          set = true;
          break;
        }
        if (mCallBack != null) {
          imageFrames.put(fileImage, fileImageFrame);
        }
        set = mIconLoader.loadIcon(fileImage, filePath, fileId, type, gcid, fc, fileInfo.hostId,
            djangoId);
        // A true result from loadIcon counts as the icon already being set, so the frame is shown
        // and the callback fires right away. On false, a placeholder is chosen by type: picture or
        // video drawables for type 1, album drawables for types 3 and 4, and the earlier icon for
        // other types. set then becomes true.
        if (set) {
          if (fileImageFrame != null) {
            fileImageFrame.setVisibility(View.VISIBLE);
          }
          onIconLoadFinish(fileImage, fileId);
        } else {
          if (fileInfo.type == 1) {
            fileImage.setImageResource(fc == FileCategoryHelper.FileCategory.Picture ? R.drawable.image
                : R.drawable.video);
          } else if (fileInfo.type == 3) {
            fileImage.setImageResource(R.drawable.album_image);
          } else if (fileInfo.type == 4) {
            fileImage.setImageResource(R.drawable.album_cover_image);
          }

          set = true;
        }
        break;
      default:
        set = true;
        break;
    }
    // set can only be false here when the Apk load returned false, and in that case the icon for
    // the file name is applied.
    if (!set) {
      // show a default icon;
      int id = FileType.getIconFromFileName(filePath);
      fileImage.setImageResource(id);
    }
  }

  @Override
  public void onIconLoadFinished(ImageView view, FileIconLoader.FileId fileId) {
    // The frame is shown if one was stored, then the shared finish path removes the entry and
    // notifies the callback.
    ImageView fileImageFrame = imageFrames.get(view);
    if (fileImageFrame != null) {
      fileImageFrame.setVisibility(View.VISIBLE);
    }
    onIconLoadFinish(view, fileId.mId);
  }

  @Override
  public void onIconLoadFailure(ImageView view, FileIconLoader.FileId fileId) {
    // On failure the entry is dropped without revealing the frame.
    imageFrames.remove(view);
    if (mCallBack != null) {
      mCallBack.onIconLoadFailure(view, fileId.mId);
    }
  }

  private void onIconLoadFinish(ImageView view, long dbid) {
    imageFrames.remove(view);
    if (mCallBack != null) {
      mCallBack.onIconLoadFinish(view, dbid);
    }
  }

  public void clear() {
    imageFrames.clear();
    mIconLoader.clear();
  }

  public void pause() {
    mIconLoader.pause();
  }

  public void resume() {
    mIconLoader.resume();
  }
}
