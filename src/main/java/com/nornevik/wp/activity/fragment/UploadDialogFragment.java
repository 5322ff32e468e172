/*
 * Shows a grid of six upload categories in an alert dialog and reports the tapped one to a
 * Callback. One static list, filled once in the static block, feeds both the adapter that draws
 * each cell and the click handler. Because of this, a grid position and a list index always name
 * the same entry. On a click, the listener is found by the tag stored in the arguments, and the
 * activity is used when no fragment has that tag. The arguments are copied into the saved state so
 * the tag survives recreation.
 */
package com.nornevik.wp.activity.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nornevik.wp.activity.fragment.dialog.DialogFragmentBase;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;
import com.samsung.multidevicecloud.R;

import java.util.ArrayList;

public class UploadDialogFragment extends DialogFragmentBase implements
        DialogInterface.OnClickListener {

    private static final String KEY_UPLOADCATEGORY = "uploadcategory";

    private Dialog mDialog;

    private UploadAdapter mAdapter;

    /**
     * Holds the creation arguments, or the restored bundle after recreation; either way it carries
     * the "tag" entry that getCallBack looks up.
     */
    private Bundle args;

    private Callback mCallback;

    /**
     * Shared by every instance and by the adapter. Entries are appended once in the static block
     * in Photo, Video, Music, Document, Apk, SdCard order, so index 0 is Photo and index 5 is
     * SdCard.
     */
    private static ArrayList<UploadItemInfo> mListInfo = new ArrayList<UploadItemInfo>();

    public static UploadDialogFragment newInstance(String tag) {

        UploadDialogFragment dialog = new UploadDialogFragment();
        Bundle sBundle = new Bundle();
        // With a null tag no "tag" entry is stored.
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
            // After a restore, the saved bundle already holds the arguments because
            // onSaveInstanceState copied them in.
            args = savedInstanceState;
        }

        mAdapter = new UploadAdapter(getActivity());

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putAll(args);
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(
                getActivity());
        // The builder shows the adapter as a grid and sends each tap to onClick on this fragment.
        sBuilder.setGridViewItems(mAdapter, this);
        mDialog = sBuilder.create();
        return mDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // which is the grid position and is used directly as a list index; for example, which 3
        // yields the Document entry.
        UploadItemInfo uploadItemInfo = mListInfo.get(which);
        Callback sCallback = getCallBack();
        if (sCallback != null) {
            sCallback.uploadDialogClick(dialog, uploadItemInfo);
        }
    }

    private Callback getCallBack() {

        Fragment sFragment = getFragmentManager().findFragmentByTag(
                args.getString("tag"));
        try {

            if (sFragment == null) {

                // A failed cast to Callback is caught below and turns into null, so the click is
                // then ignored.
                mCallback = (Callback) getActivity();
            } else {

                mCallback = (Callback) sFragment;
            }

            return mCallback;

        } catch (Exception e) {
            return null;
        }

    }

    public interface Callback {
        void uploadDialogClick(DialogInterface dialog, UploadItemInfo itemInfo);
    }

    public static enum UploadCategory {
        Photo, Video, Music, Document, Apk, SdCard;
    }

    static {
        // The order of these calls fixes the grid positions, and so the indexes onClick receives.
        mListInfo.add(getUploadItemInfo(R.string.kb_category_photo,
                R.drawable.kb_upload_item_photo_bg, UploadCategory.Photo));

        mListInfo.add(getUploadItemInfo(R.string.kb_category_child_video,
                R.drawable.kb_upload_item_video_bg, UploadCategory.Video));

        mListInfo.add(getUploadItemInfo(R.string.kb_category_child_music,
                R.drawable.kb_upload_item_music_bg, UploadCategory.Music));

        mListInfo.add(getUploadItemInfo(R.string.kb_category_child_document,
                R.drawable.kb_upload_item_doc_bg, UploadCategory.Document));

        mListInfo.add(getUploadItemInfo(R.string.kb_category_child_apk,
                R.drawable.kb_upload_item_apk_bg, UploadCategory.Apk));

        mListInfo.add(getUploadItemInfo(
                R.string.kb_category_child_from_sdcard,
                R.drawable.kb_upload_item_sdcard_bg, UploadCategory.SdCard));
    }

    private static UploadItemInfo getUploadItemInfo(int name, int icon,
            UploadCategory category) {

        UploadItemInfo mItem = new UploadItemInfo();
        mItem.mIcon = icon;
        mItem.mName = name;
        mItem.mType = category;
        return mItem;
    }

    /**
     * mName and mIcon hold resource ids, resolved only when a cell is drawn.
     */
    static class UploadItemInfo {

        public int mName;

        public int mIcon;

        public UploadCategory mType;

    }

    public class UploadAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private Context mContext;

        public UploadAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mContext = context;
        }

        /**
         * Reuses the recycled cell if one is offered, otherwise inflates one unattached. It then
         * fills the name from the string resource and the icon from the drawable resource; for
         * example, position 1 shows the video label and background.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            UploadItemInfo sUploadItemInfo = (UploadItemInfo) getItem(position);
            View view = null;
            if (convertView != null) {
                view = convertView;
            } else {
                view = mInflater.inflate(R.layout.kb_uploadchildcategory_item,
                        parent, false);
            }

            UiUtilities.setText(view, R.id.category_name,
                    mContext.getString(sUploadItemInfo.mName));

            ImageView scategory_image = (ImageView) UiUtilities.getView(view,
                    R.id.category_image);
            // The icon is set only if the layout has a view with that id.
            if (scategory_image != null) {
                scategory_image.setImageResource(sUploadItemInfo.mIcon);
            }

            return view;
        }

        @Override
        public int getCount() {
            // The adapter reads only the static list, so it always shows six cells.
            return mListInfo.size();
        }

        @Override
        public Object getItem(int position) {
            return mListInfo.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

    }
}
