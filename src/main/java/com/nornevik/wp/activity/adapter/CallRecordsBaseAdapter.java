/*
 * Backs a list of call records with one row per record, and puts a day header above a row only
 * where its date differs from the row above. In edit mode each row shows a checkbox. The selection
 * is a map from each record's rid to its list position: the selection methods fill it, getView
 * reads it to set each checkbox, and deletion removes the stored positions from the record list.
 * Stored positions must therefore match the current list order.
 */
package com.nornevik.wp.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornevik.wp.util.Common;
import com.samsung.multidevicecloud.R;
import com.samsung.multidevicecloud.contactssync.http.module.resp.ReqRecordsResp.RecordItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

public class CallRecordsBaseAdapter extends BaseAdapter {
    private Context mContext;

    private LayoutInflater sInflater;

    private ArrayList<RecordItem> listRecords;

    private boolean isEditMode;

    /**
     * Maps each rid to the row position it had when selected. A rid appears at most once, so
     * selecting it again in addSelectionItem(int, View) removes it. delSelectReocrd deletes by
     * these stored positions.
     */
    private HashMap<String, Integer> selectedList = new HashMap<String, Integer>();

    public CallRecordsBaseAdapter(Context c) {
        listRecords = new ArrayList<RecordItem>();
        mContext = c;
        sInflater = LayoutInflater.from(c);
    }

    /**
     * Acts only when the flag actually changes. On a change the selection is dropped and rows are
     * redrawn so checkboxes appear or disappear.
     */
    public void setEditMode(boolean editFlag) {
        if (isEditMode != editFlag) {
            isEditMode = editFlag;
            selectedList.clear();
            notifyDataSetChanged();
        }
    }


    public Set<String> getSelectedList() {
        return selectedList.keySet();
    }

    /**
     * Selects every record by its current index. If two records share a rid, the later index
     * overwrites the earlier one: rids a, b, a give a→2 and b→1.
     */
    public void setSelectAll() {
        for (int i = 0; i < listRecords.size(); i++) {
            selectedList.put(listRecords.get(i).getRid(), i);
        }
        notifyDataSetChanged();
    }

    public void setSelectNone() {
        selectedList.clear();
        notifyDataSetChanged();
    }

    /**
     *  delete the selected items
     */
    public void delSelectReocrd(){
        // Positions are sorted and removed from the highest down, so each removal leaves the
        // smaller indices untouched. With {1,3} selected, 3 is removed and then 1; removing 1
        // first would shift the record at 3 down to 2.
        Integer[] val = new Integer[selectedList.values().size()];
        val = selectedList.values().toArray(val);
        Arrays.sort(val);
        for (int i = val.length - 1; i >= 0;  i--) {
            // intValue() makes this call ArrayList.remove(int), which removes by index rather than
            // searching for an equal Integer object.
            listRecords.remove(val[i].intValue());
        }
        selectedList.clear();
    }

    public int getSelectCount() {
        return selectedList.size();
    }

    /**
     * Toggles the record at pos and flips the checkbox of the given row directly, without
     * redrawing the list. v must be a row built by getView, since its tag is read as a ViewHolder;
     * a null view or one with no tag is ignored.
     */
    public void addSelectionItem(int pos, View v) {
        if (v != null && v.getTag() != null) {
            ViewHolder sViewHolder = (ViewHolder) v.getTag();
            RecordItem sRecord = getItem(pos);
            if (sRecord != null) {
                if (selectedList.get(sRecord.getRid()) != null) {
                    selectedList.remove(sRecord.getRid());
                    sViewHolder.checkBox.setChecked(false);

                } else {
                    selectedList.put(sRecord.getRid(), pos);
                    sViewHolder.checkBox.setChecked(true);
                }
            }
        }
    }

    /**
     * Adds without toggling or redrawing; pos must lie within the list or getItem throws.
     */
    public void addSelectionItem(int pos) {
        selectedList.put(getItem(pos).getRid(), pos);
    }

    /**
     * The selection is cleared because its stored positions refer to the old list.
     */
    public void setListRecords(ArrayList<RecordItem> recordsList) {
        listRecords.clear();
        listRecords.addAll(recordsList);
        selectedList.clear();
    }

    /**
     * Appending keeps earlier indices, so existing selections still point at the right records.
     */
    public void addListRecords(ArrayList<RecordItem> recordsList) {
        listRecords.addAll(recordsList);
    }

    @Override
    public int getCount() {
        return listRecords.size();
    }

    @Override
    public RecordItem getItem(int position) {
        return listRecords.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position, so it changes when earlier rows are deleted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View temV = null;
        ViewHolder sViewHolder = null;
        // Only a recycled view carrying a ViewHolder tag is reused; otherwise the row layout is
        // inflated and its child views are looked up once.
        if (convertView != null && convertView.getTag() != null) {
            temV = convertView;
            sViewHolder = (ViewHolder) temV.getTag();
        } else {
            temV = sInflater.inflate(R.layout.callrecord_item, null);
            sViewHolder = new ViewHolder();
            sViewHolder.lin_top = (LinearLayout) temV.findViewById(R.id.ll_record_item_head_view);
            sViewHolder.called_day = (TextView) temV.findViewById(R.id.called_day);
            sViewHolder.caller_head = (ImageView) temV.findViewById(R.id.contracts_head);
            sViewHolder.called_name_number = (TextView) temV.findViewById(R.id.called_name_number);
            sViewHolder.called_number = (TextView) temV.findViewById(R.id.called_number);
            sViewHolder.called_type = (ImageView) temV.findViewById(R.id.called_type);
            sViewHolder.called_time = (TextView) temV.findViewById(R.id.called_time);
            sViewHolder.checkBox = (CheckBox) temV.findViewById(R.id.caller_record_selected);
            temV.setTag(sViewHolder);
        }
        RecordItem sRecord = getItem(position);
        // Days are compared as yyyy/MM/dd strings, so two calls on the same calendar day at
        // different times compare equal and the second row hides its header.
        String day = Common.formatDates(sRecord.getCall_time(), "yyyy/MM/dd");

        // show the day header only on the first record of each day
        if (position == 0
                || (!day.equals(Common.formatDates(getItem(position - 1).getCall_time(),
                "yyyy/MM/dd")))) {
            sViewHolder.lin_top.setVisibility(View.VISIBLE);
            sViewHolder.called_day.setText(day);
        } else {
            sViewHolder.lin_top.setVisibility(View.GONE);
        }

        Picasso.with(mContext).load(sRecord.getCaller_avatar()).placeholder
                (R.drawable.kb_record_list_item_avatar).into(sViewHolder.caller_head);
        // A non-empty display name goes on the first line with the number beneath it. A null or
        // empty name puts the number on the first line and hides the second line.
        if (sRecord.getCaller_displayname() != null
                && sRecord.getCaller_displayname().length() > 0) {
            sViewHolder.called_number.setVisibility(View.VISIBLE);
            sViewHolder.called_name_number.setText(sRecord.getCaller_displayname());
            sViewHolder.called_number.setText(sRecord.getCaller_number());

        } else {
            sViewHolder.called_name_number.setText(sRecord.getCaller_number());
            sViewHolder.called_number.setVisibility(View.GONE);
        }

        // Call type 2 shows kb_call_type_in, 1 shows kb_call_type_out and 0 shows
        // kb_call_type_miss; any other value sets no image here.
        switch (sRecord.getCall_type()) {
            case 2:
                sViewHolder.called_type.setImageResource(R.drawable.kb_call_type_in);
                break;
            case 1:
                sViewHolder.called_type.setImageResource(R.drawable.kb_call_type_out);
                break;
            case 0:
                sViewHolder.called_type.setImageResource(R.drawable.kb_call_type_miss);
                break;
            default:
                break;
        }
        sViewHolder.called_time.setText(Common.formatDate(sRecord.getCall_time(), "HH:mm"));
        // The checkbox state is rebuilt from the selection map on every bind, because a recycled
        // row may still show another record's check.
        if (isEditMode) {
            sViewHolder.checkBox.setVisibility(View.VISIBLE);
            if (selectedList.get(sRecord.getRid()) != null) {
                sViewHolder.checkBox.setChecked(true);
            } else {
                sViewHolder.checkBox.setChecked(false);
            }
        } else {
            sViewHolder.checkBox.setVisibility(View.GONE);
        }
        return temV;
    }

    class ViewHolder {
        private LinearLayout lin_top;
        public TextView called_day;
        public ImageView caller_head;
        public TextView called_name_number;
        public TextView called_number;
        public ImageView called_type;
        public TextView called_time;
        public CheckBox checkBox;
    }
}
