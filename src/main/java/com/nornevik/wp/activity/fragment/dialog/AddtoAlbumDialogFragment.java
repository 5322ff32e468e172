/*
 * Lists albums in an alert dialog so items can be added to an existing album or to a new one. The
 * caller must hand the list over through setAlbums before showing. The adapter, the click handler
 * and the saved state all read that single list, and it is parceled so a recreated dialog can
 * redraw it. Tapping index 0 dismisses the dialog and opens a rename dialog. Any other index
 * reports that album's id, name and picture count to a Callback, found by the stored tag or else
 * taken from the activity.
 */
package com.nornevik.wp.activity.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornevik.lib.provider.NornevikContent;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.localfile.FileIconHelper;
import com.nornevik.wp.localfile.LoadIconFileInfo;
import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;
import com.samsung.multidevicecloud.R;

import java.util.ArrayList;

public class AddtoAlbumDialogFragment extends DialogFragmentBase implements
        DialogInterface.OnClickListener {

    /**
     * Bundle key under which mAlbums is parceled across recreation.
     */
    private static final String KEY_ALBUMS = "KEY_ALBUMS";

    private Dialog mDialog;

    private AlbumsAdapter mAdapter;

    private Bundle args;

    private Callback mCallback;

    /**
     * Set by setAlbums or restored in onCreate. getCount reads its size, so it must be non-null by
     * the time the list is drawn.
     */
    private ArrayList<AlbumInfo> mAlbums;

    public void setAlbums(ArrayList<AlbumInfo> sAlbums) {
        mAlbums = sAlbums;
    }

    public static AddtoAlbumDialogFragment newInstance(String tag) {

        AddtoAlbumDialogFragment dialog = new AddtoAlbumDialogFragment();
        Bundle sBundle = new Bundle();
        if (tag != null) {
            sBundle.putString("tag", tag);
        }

        dialog.setArguments(sBundle);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        if (savedInstanceState == null) {
            args = getArguments();
        } else {
            // The saved bundle holds both the copied arguments and the parceled albums.
            args = savedInstanceState;
            mAlbums = savedInstanceState.getParcelableArrayList(KEY_ALBUMS);
        }

        mAdapter = new AlbumsAdapter(getActivity());

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Copies the tag forward. Albums are written only when present, so a list that was never
        // set is still null after a restore.
        outState.putAll(args);
        if (mAlbums != null) {
            outState.putParcelableArrayList(KEY_ALBUMS, mAlbums);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(
                getActivity());
        sBuilder.setAlbumItems(mAdapter, this);
        mDialog = sBuilder.create();
        return mDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 关闭对话框
        dialog.dismiss();

        // Index 0 is always handled as the create-new entry whatever it contains, so the entry
        // drawn with the add icon (dbId 0) belongs at index 0.
        if (which == 0) {
            // 新建相册
            showRenameDialog();
        } else {
            // which is both the adapter position and the list index; for example, which 2 reads
            // the third AlbumInfo.
            long albumId = mAlbums.get(which).albumsId;
            String albumName = mAlbums.get(which).albumsName;
            int picsCount = mAlbums.get(which).albumsPicCount;

            Callback sCallback = getCallBack();
            if (sCallback != null) {
                sCallback.onAddToAlbumDialogClick(dialog, which, albumId,
                        albumName, picsCount);
            }
        }

    }

    private Callback getCallBack() {

        // The lookup runs on every click. If the cast to Callback fails, the exception is caught
        // and null is returned, and the click is then dropped.
        Fragment sFragment = getFragmentManager().findFragmentByTag(
                args.getString("tag"));
        try {

            if (sFragment == null) {

                mCallback = (Callback) getActivity();
            } else {

                mCallback = (Callback) sFragment;
            }

            return mCallback;

        } catch (Exception e) {
            return null;
        }

    }

    private void showRenameDialog() {
        // Forwards this dialog's tag to the new dialog and shows it through the activity's support
        // fragment manager under "renameDialog".
        RenameDialogFragment sFragment = RenameDialogFragment.newInstance("",
                false, args.getString("tag"), true);
        sFragment.show(getActivity().getSupportFragmentManager(),
                "renameDialog");
    }

    public interface Callback {
        void onAddToAlbumDialogClick(DialogInterface dialog, int which,
                long albumsId, String albumsName, int albumsPicCount);
    }

    /**
     * Extends the file-icon info so a row can be handed straight to the icon helper's setIcon to
     * load its cover.
     */
    public static class AlbumInfo extends LoadIconFileInfo implements
            Parcelable {
        public long albumsId;

        public String albumsName;

        public int albumsPicCount;

        /**
         * Copies one database row into a new info; type is set to the fixed value 4 rather than
         * copied.
         */
        public static AlbumInfo getAlbumInfo(NornevikContent.AlbumsPic albums) {

            AlbumInfo info = new AlbumInfo();
            info.dbId = albums.mId;
            info.gcid = albums.gcid;
            info.filePath = albums.path;
            info.albumsId = albums.albumsId;
            info.albumsName = albums.albumsName;
            info.albumsPicCount = albums.albumsPicCount;
            info.modifiedDate = albums.lastTime;
            info.hostId = albums.hostId;
            info.type = 4;
            info.djangoId = albums.djangoId;

            return info;
        }

        public static final Parcelable.Creator<AlbumInfo> CREATOR = new Creator<AlbumInfo>() {

            @Override
            public AlbumInfo[] newArray(int size) {
                return new AlbumInfo[size];
            }

            @Override
            public AlbumInfo createFromParcel(Parcel source) {

                return new AlbumInfo(source);
            }
        };

        public AlbumInfo() {
            super();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

            // The write order must match AlbumInfo(Parcel) field for field: dbId, gcid, filePath,
            // albumsId, djangoId, albumsName, albumsPicCount, modifiedDate, hostId, type. Any
            // mismatch shifts every later field.
            dest.writeLong(dbId);
            dest.writeString(gcid);
            dest.writeString(filePath);
            dest.writeLong(albumsId);
            dest.writeString(djangoId);
            dest.writeString(albumsName);
            dest.writeInt(albumsPicCount);
            dest.writeLong(modifiedDate);
            dest.writeInt(hostId);
            dest.writeInt(type);
        }

        public AlbumInfo(Parcel source) {

            dbId = source.readLong();
            gcid = source.readString();
            filePath = source.readString();
            albumsId = source.readLong();
            djangoId = source.readString();
            albumsName = source.readString();
            albumsPicCount = source.readInt();
            modifiedDate = source.readLong();
            hostId = source.readInt();
            type = source.readInt();
        }
    }

    /**
     * Caches a row's three child views in the row's tag, so recycled rows skip the lookups.
     */
    class ViewHolder {

        ImageView mImage;

        TextView mAlbumName;

        TextView mPhotosCount;
    }

    public class AlbumsAdapter extends BaseAdapter {

        private LayoutInflater mLayoutInflater;

        private FileIconHelper mFileIconHelper;

        public AlbumsAdapter(Context context) {
            mLayoutInflater = LayoutInflater.from(context);
            mFileIconHelper = FileIconHelper.getInstance();

        }

        @Override
        public int getCount() {
            return mAlbums.size();
        }

        @Override
        public Object getItem(int position) {
            return mAlbums.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // A new row is inflated unattached and gets a fresh holder; a recycled row brings its
            // holder back through the tag.
            if (convertView == null) {

                convertView = mLayoutInflater.inflate(
                        R.layout.kb_dialog_addtoalbum_item, parent, false);
                holder = new ViewHolder();
                holder.mImage = (ImageView) UiUtilities.getView(convertView,
                        R.id.img);
                holder.mAlbumName = (TextView) UiUtilities.getView(convertView,
                        R.id.name);
                holder.mPhotosCount = (TextView) UiUtilities.getView(
                        convertView, R.id.count);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            AlbumInfo albumInfo = mAlbums.get(position);

            // Resetting to the placeholder first keeps a recycled row from briefly showing the
            // previous album's image.
            holder.mImage.setImageResource(R.drawable.album_image);

            // A dbId of 0 marks the create-new entry. Its request on the helper is cancelled
            // because a recycled row may have been passed to setIcon before; the row then gets the
            // add icon, its name and an empty count.
            if (0 == albumInfo.dbId) {
                // 新建项目
                mFileIconHelper.cancelRequest(holder.mImage);
                holder.mImage.setVisibility(View.VISIBLE);
                holder.mAlbumName.setText(albumInfo.albumsName);
                holder.mPhotosCount.setText("");
                holder.mImage
                        .setImageResource(R.drawable.kb_photos_to_album_add);

            } else {
                // 显示具体内容
                holder.mAlbumName.setText(albumInfo.albumsName);
                // An empty album gets the default grid icon after cancelling any request;
                // otherwise the helper loads the cover into the view.
                if (0 == albumInfo.albumsPicCount) {
                    mFileIconHelper.cancelRequest(holder.mImage);
                    holder.mImage.setImageResource(R.drawable.icon_grid_default);
                } else {
                    mFileIconHelper.setIcon(albumInfo, holder.mImage, null);
                }
                // Counts above 999 show as "999+"; for example, 1500 shows "999+" and 42 shows
                // "42".
                holder.mPhotosCount
                        .setText(albumInfo.albumsPicCount > 999 ? "999+" : ""
                                + albumInfo.albumsPicCount);
            }

            return convertView;
        }

    }
}
