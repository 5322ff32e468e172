/*
 * Shows one call record in a dialog: caller name and number, an icon for the call type, the call
 * time and the call duration. The record travels as a parcelable in the arguments and is read when
 * the dialog is built. The back, call and delete views all send their clicks to a Callback. That
 * Callback is the target fragment when one was set, or otherwise the activity; the dialog itself
 * only displays and forwards.
 */
package com.nornevik.wp.activity.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nornevik.lib.util.Common;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.view.dialog.NornevikAlertDialogBuilder;
import com.samsung.multidevicecloud.R;
import com.samsung.multidevicecloud.contactssync.http.module.resp.ReqRecordsResp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class CallRecordDetailsDialog extends DialogFragmentBase implements View.OnClickListener {
    
    private Bundle args;
    
    private Dialog mDialog;
    
    private ReqRecordsResp.RecordItem mRecord;

    /**
     * The record and tag go into the arguments. A given callback fragment becomes the target with
     * request code 0.
     */
    public static CallRecordDetailsDialog newInstance(Fragment callbackFragment, ReqRecordsResp.RecordItem item, String tag) {

        CallRecordDetailsDialog dialog = new CallRecordDetailsDialog();
        Bundle bundle = new Bundle();
        bundle.putParcelable("record", item);
        bundle.putString("tag", tag);
        dialog.setArguments(bundle);
        if (callbackFragment != null) {
            dialog.setTargetFragment(callbackFragment, 0);
        }
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The arguments are used even on restore, since the fragment keeps them across recreation.
        args = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This also sets mRecord, which sToHms reads, so sToHms works only after this method has
        // run.
        mRecord = (ReqRecordsResp.RecordItem) args.getParcelable("record");
        LayoutInflater sInflater = LayoutInflater.from(getActivity());
        View contentView =  sInflater.inflate(R.layout.kb_dialog_callrecord_details, null);
        UiUtilities.getView(contentView, R.id.lin_record_detail_back).setOnClickListener(this);
        // Without a display name, the number becomes the title and the separate number line is
        // hidden.
        if(TextUtils.isEmpty(mRecord.getCaller_displayname())){
            UiUtilities.setText(contentView, R.id.tv_record_title_name, mRecord.getCaller_number());
            UiUtilities.getView(contentView, R.id.tv_record_title_number).setVisibility(View.GONE);
        }else{
            UiUtilities.setText(contentView, R.id.tv_record_title_name, mRecord.getCaller_displayname());
            UiUtilities.setText(contentView, R.id.tv_record_title_number, mRecord.getCaller_number());
        }
        UiUtilities.getView(contentView, R.id.lin_record_detail_call).setOnClickListener(this);
        ImageView callTypeLogo = (ImageView) UiUtilities.getView(contentView, R.id.iv_record_detail_call_type);
        // 0: missed, 1: outgoing, 2: incoming
        switch (mRecord.getCall_type()) {
        case 0:
            callTypeLogo.setImageResource(R.drawable.kb_call_type_miss);
            break;
        case 1:
            callTypeLogo.setImageResource(R.drawable.kb_call_type_out);
            break;
        case 2:
            callTypeLogo.setImageResource(R.drawable.kb_call_type_in);
            break;

        // Any other call type leaves the image that the layout defines.
        default:
            break;
        }
        String calltime = Common.formatDates(mRecord.getCall_time(), "yyyy/MM/dd HH:mm");
        // For the two day labels checked here, the hour and minute are appended after a space, as
        // in the label followed by " 14:05"; any other result is shown as formatted.
        if(calltime.equals("今天") || calltime.equals("昨天")){
            SimpleDateFormat sd=new SimpleDateFormat(" HH:mm");
            calltime += sd.format(mRecord.getCall_time());
        }
        UiUtilities.setText(contentView, R.id.tv_record_detail_call_time, calltime);
        String spendtime = sToHms(mRecord.getSpend_time());
        UiUtilities.setText(contentView, R.id.tv_record_detail_call_spendtime, spendtime);
        UiUtilities.getView(contentView, R.id.tv_callrecord_del_record).setOnClickListener(this);
        NornevikAlertDialogBuilder sBuilder = new NornevikAlertDialogBuilder(getActivity());
        sBuilder.setView(contentView);
        mDialog = sBuilder.create();
        mDialog.setCanceledOnTouchOutside(true);
        return mDialog;
    }
    
    @Override
    public void onClick(View v) {
        // The dialog does not dismiss itself; the callback gets the tapped view and tells the
        // clicks apart.
        Callback sCallback = getCallback();
        if (sCallback != null) {
            sCallback.onDetailDialogViewClick(v);
        }
        
    }

    private Callback getCallback(){
        Callback callback = null;
        try {
            // If a target exists but does not implement Callback, the cast throws, the activity is
            // never tried, and null is returned.
            Callback sCallBack = (Callback) getTargetFragment();
            if(sCallBack == null){
                sCallBack = (Callback) getActivity();
            }
            callback = sCallBack;
        } catch (Exception e) {
        }
        return callback;
    }
    
    /**
     * Turns a duration in seconds into display text; negative input is treated as 0.
     */
    public String sToHms(int sec) {
       if(sec<0){
           sec = 0;
       }
       String ss = "";
       // A zero duration picks a string by call type: one for 0, one for 1, and one for every
       // other value.
       if(sec == 0){
           if(mRecord.getCall_type() == 0){
               ss = getString(R.string.kb_records_miss);
           }else if(mRecord.getCall_type() == 1){
               ss = getString(R.string.kb_records_out_cancel);
           }else{
               ss = getString(R.string.kb_records_in_cancel);
           }
       }else{
           // Formatting sec*1000 ms since the epoch in GMT makes the clock fields equal the
           // duration; for example, 3725 s gives 01:02:05. Hours come from the hour-of-day field,
           // so this covers durations under 24 hours.
           SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");   
           sdf.setTimeZone(TimeZone.getTimeZone("GMT+0:00")); 
           ss = getString(R.string.kb_record_call_spend, sdf.format(new Date((sec*1000))));
       }

       return ss;
   }
    
    public interface Callback {
        void onDetailDialogViewClick(View v);
    }
}
