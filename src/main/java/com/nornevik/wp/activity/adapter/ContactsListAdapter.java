/*
 * Shows contacts for picking or autocomplete in two sections: recently used contacts, then the
 * full contact list. When the recent section is non-empty, each section gets a title row. Raw
 * lists come in through addAllItems and addLastUseContacts. The count, items and rows, however,
 * are read only from filtered copies that ContactsFilter rebuilds and publishes, so new data
 * appears only after a filter pass. Positions map onto the two filtered lists plus two title
 * positions, and getView handles the title positions before asking getItem for an entry.
 */
package com.nornevik.wp.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.TextView;

import com.nornevik.lib.util.Common;
import com.nornevik.lib.util.ContactsEntry;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.samsung.multidevicecloud.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ContactsListAdapter extends ArrayAdapter<ContactsEntry> {

    /**
     * Unfiltered full list; the filter reads it as the source for contactFiltList.
     */
    private ArrayList<ContactsEntry> contactList = new ArrayList<ContactsEntry>();

    private ArrayList<ContactsEntry> selectedList = new ArrayList<ContactsEntry>();

    private ArrayList<ContactsEntry> lastUseContact = new ArrayList<ContactsEntry>();

    private ArrayList<ContactsEntry> contactFiltList = new ArrayList<ContactsEntry>();

    /**
     * These filtered lists are what the adapter actually shows; publishResults replaces them with
     * new list objects.
     */
    private ArrayList<ContactsEntry> lastUseContactFiltList = new ArrayList<ContactsEntry>();

    private LayoutInflater sInflater;

    private ContactsFilter mFilter;

    private Context mContext;

    /**
     * TYPE_AUTOCOMP hides each row's checkbox; TYPE_LISTVIEW leaves the checkbox as laid out.
     */
    public static final int TYPE_LISTVIEW = 1;

    public static final int TYPE_AUTOCOMP = 2;

    private int mType = TYPE_LISTVIEW;

    public ContactsListAdapter(Context context, int textViewResourceId, int type) {
        super(context, textViewResourceId);
        sInflater = LayoutInflater.from(context);
        mFilter = new ContactsFilter();
        mType = type;
        mContext = context;
    }

    public void addAllItems(ArrayList<ContactsEntry> list) {
        // Keeps the caller's list itself, not a copy, so later changes to it are seen by the next
        // filter pass.
        contactList = list;
    }

    /**
     * op_type 0 takes every entry, 1 takes only keys Common.isPhoneNumber accepts, 2 takes only
     * keys Common.isEmail accepts, and any other value adds nothing. A null or empty map does
     * nothing. Each call appends, so repeated calls can add the same contact twice.
     */
    public void addLastUseContacts(HashMap<String, String> contacts, int op_type) {
        if (contacts != null && contacts.size() > 0) {
            Iterator<String> iterator = contacts.keySet().iterator();
            while (iterator.hasNext()) {
                String sKey = iterator.next();
                String sValue = contacts.get(sKey);
                switch (op_type) {
                    case 0:
                        addLastUseContact(sKey, sValue);
                        continue;

                    case 1:
                        if (Common.isPhoneNumber(sKey)) {
                            addLastUseContact(sKey, sValue);
                        }
                        continue;

                    case 2:
                        if (Common.isEmail(sKey)) {
                            addLastUseContact(sKey, sValue);
                        }
                        continue;

                    default:
                        // break only leaves the switch; the while loop still runs over the
                        // remaining keys.
                        break;
                }
            }

        }
    }

    private void addLastUseContact(String key, String value) {
        ContactsEntry sContactsEntry = new ContactsEntry();
        // The map key goes into value, shown on the data line, and the map value goes into key,
        // shown as the name. The filter matches both like any other entry.
        sContactsEntry.value = key;
        sContactsEntry.key = value;
        lastUseContact.add(sContactsEntry);
    }

    public ArrayList<ContactsEntry> getSelectedItems() {
        return selectedList;
    }

    public void clearSelectedItems() {
        selectedList.clear();
    }

    @Override
    public ContactsEntry getItem(int position) {
        // title rows (position 0 and lastUseCount + 1) have no entry
        ContactsEntry sContactsEntry = null;
        int lastUseCount = lastUseContactFiltList.size();
        if (lastUseCount > 0) {
            // Example with 2 recent and 3 other contacts: the count is 7. Position 0 is a title,
            // 1–2 map to recent indices 0–1, 3 is a title, and 4–6 map to contact indices 0–2
            // through position minus 4. Title positions leave the entry null.
            if (position > 0 && position < lastUseCount + 1) {
                sContactsEntry = lastUseContactFiltList.get(position - 1);
            } else if (position > lastUseCount + 1
                    && position < lastUseCount + 2 + contactFiltList.size()) {
                sContactsEntry = contactFiltList.get(position - lastUseCount - 2);
            }
        } else {
            // With no recent contacts there are no title rows, so positions map straight onto
            // contactFiltList.
            sContactsEntry = contactFiltList.get(position);
        }
        return sContactsEntry;

    }

    @Override
    public int getCount() {

        // The two title rows are counted only when the recent section has entries.
        int count = contactFiltList.size() + lastUseContactFiltList.size()
                + (lastUseContactFiltList.size() > 0 ? 2 : 0);

        return count;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (lastUseContactFiltList.size() > 0) {
            // Title rows are inflated fresh each time, and the returned TextView carries no tag.
            // When it comes back as convertView, the tag check below rejects it and a contact row
            // is inflated instead.
            if (position == 0) {
                View v = sInflater.inflate(R.layout.kb_select_contacts_item_title, null);
                TextView v0 = (TextView) UiUtilities.getView(v, R.id.tv_title);
                v = v0;
                v0.setText(R.string.text_ofenuse_contact);
                return v;
            } else if (position == lastUseContactFiltList.size() + 1) {
                View v = sInflater.inflate(R.layout.kb_select_contacts_item_title, null);
                TextView v0 = (TextView) UiUtilities.getView(v, R.id.tv_title);
                v = v0;
                v0.setText(R.string.text_other_contact);
                return v;
            }
        }

        View temV = null;
        ViewHolder sViewHolder = null;
        if ((convertView != null) && (convertView.getTag() != null)) {
            temV = convertView;
            sViewHolder = (ViewHolder) temV.getTag();
        } else {
            temV = sInflater.inflate(R.layout.kb_select_contacts_item, null);
            sViewHolder = new ViewHolder();
            sViewHolder.text_name = (TextView) temV.findViewById(R.id.contacts_item_name);
            sViewHolder.text_data = (TextView) temV.findViewById(R.id.contacts_item_data);
            sViewHolder.checkBox = (CheckBox) temV.findViewById(R.id.contacts_item_checkbox);
            temV.setTag(sViewHolder);
        }

        // Only the autocomplete type hides the checkbox here.
        if (mType == TYPE_AUTOCOMP) {
            sViewHolder.checkBox.setVisibility(View.GONE);
        }

        ContactsEntry sEntry = getItem(position);

        sViewHolder.text_name.setText(sEntry.key);
        sViewHolder.text_data.setText(sEntry.value);
        // The checkbox carries its entry as its tag. Its checked state is reset from selectedList
        // on every bind because rows are recycled, with entries matched through ArrayList.contains
        // and therefore equals.
        sViewHolder.checkBox.setTag(sEntry);
        if (selectedList.contains(sEntry)) {
            sViewHolder.checkBox.setChecked(true);
        } else {
            sViewHolder.checkBox.setChecked(false);
        }
        return temV;
    }

    class ViewHolder {
        public TextView text_name;

        public TextView text_data;

        public CheckBox checkBox;

    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    class ContactsFilter extends Filter {
        ArrayList<ContactsEntry> sContactFiltList;

        ArrayList<ContactsEntry> sLastUseContactFiltList;

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            sContactFiltList = new ArrayList<ContactsEntry>();
            sLastUseContactFiltList = new ArrayList<ContactsEntry>();
            // A null or empty constraint copies both source lists in full.
            if (constraint == null || constraint.length() == 0) {
                sContactFiltList.addAll(contactList);
                sLastUseContactFiltList.addAll(lastUseContact);
            } else {
                // Matching is a lowercase substring test on either key or value, so the constraint
                // "Ann" matches a key of "Joanna".
                String filterKey = constraint.toString().toLowerCase();
                Iterator<ContactsEntry> iterator = contactList.iterator();
                while (iterator.hasNext()) {
                    ContactsEntry items = iterator.next();
                    if (items.key.toLowerCase().contains(filterKey)
                            || items.value.toLowerCase().contains(filterKey)) {
                        sContactFiltList.add(items);
                    }
                }
                iterator = lastUseContact.iterator();
                while (iterator.hasNext()) {
                    ContactsEntry items = iterator.next();
                    if (items.key.toLowerCase().contains(filterKey)
                            || items.value.toLowerCase().contains(filterKey)) {
                        sLastUseContactFiltList.add(items);
                    }
                }
            }
            return null;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Both shown lists are swapped for fresh copies of the filter's results before
            // redrawing. getCount and getItem see the new data only after this runs.
            contactFiltList.clear();
            lastUseContactFiltList.clear();
            contactFiltList = new ArrayList<ContactsEntry>(sContactFiltList);
            lastUseContactFiltList = new ArrayList<ContactsEntry>(sLastUseContactFiltList);
            notifyDataSetChanged();
        }
    };
}
