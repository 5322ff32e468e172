package com.samsung.multidevicecloud.contactssync.common;

import java.util.LinkedList;
import java.util.List;

/**
 <pre>
 Indicate all the different info between contacts on device and replicas of kb server.
 ___________________________________________________________________________________
 Local Contacts:                A,  C, D, &lt;Contact&gt;
 ___________________________________________________________________________________
 Server Replicas:               A', B, C', &lt;ReplicaRow&gt;
 ___________________________________________________________________________________
 Differs:
 toAdd:             D                        (&lt;RawContactRow&gt;)
 toModify:          A, C (version differs)   (&lt;ReplicaRow&gt;)
 toDelete           B                        (&lt;ReplicaRow&gt;)
 ___________________________________________________________________________________
 toAdd is just used during the temp process!
 These lists may be empty.
 At the end, toAdd is transformed to "toNewAdd"  (&lt;ReplicaRow&gt;)
 ___________________________________________________________________________________
 </pre>
 */
public class ContactDiffers {
    /**
     * Contacts should be added to cloud
     * &lt;RawContactRow&gt;
     */
    private List<RawContactRow> toAdd;
    /**
     * Cache of contacts which will be sent to the server
     * &lt;ReplicaRow&gt;
     */
    public List<ReplicaRow> toNewAdd;
    /**
     * Replicas which should be deleted
     * &lt;ReplicaRow&gt;
     */
    public List<ReplicaRow> toDelete;
    /**
     * Replicas which should be modified as latest contact
     * &lt;ReplicaRow&gt;
     */
    public List<ReplicaRow> toModify;

    /**
     * The lists are stored as given, and transform then clears pToAdd, so a caller's list passed
     * here ends up empty.
     */
    public ContactDiffers(List<RawContactRow> pToAdd
            , List<ReplicaRow> pToDelete
            , List<ReplicaRow> pToModify) {
        this.toAdd = pToAdd;
        this.toDelete = pToDelete;
        this.toModify = pToModify;
        this.transform();
    }

    /**
     * Transform <tt>toAdd</tt> to <tt>toNewAdd</tt>
     */
    protected void transform() {
        // With nothing to add, toNewAdd stays null rather than an empty list, so readers must
        // null-check it, as isBlank does.
        if (null == toAdd || toAdd.isEmpty()) {
            return;
        }
        toNewAdd = new LinkedList<ReplicaRow>();
        for (RawContactRow rawColumn : toAdd) {
            // New replicas carry the raw contact id, version, account and extra. cid, lookupKey
            // and photoUrl start null and photoVersion starts at 0.
            toNewAdd.add(new ReplicaRow(rawColumn.id
                    , rawColumn.version
                    , null
                    , null
                    , null
                    , 0
                    , rawColumn.accountType
                    , rawColumn.accountName
                    , rawColumn.extra));
        }
        if (null != toAdd) {
            toAdd.clear();
        }
    }

    /**
     * A null list yields "" and is left out of toString. Otherwise, e.g., "toDelete: 2, ".
     */
    public String getListSize(String name, List list) {
        if (null == list) {
            return "";
        }
        return name + ": " + list.size() + ", ";
    }

    @Override
    public String toString() {
        return getListSize("toAdd", toAdd) + getListSize("toDelete", toDelete)
                + getListSize("toModify", toModify) + getListSize("toNewAdd", toNewAdd)
                + "ContactDiffers{" +
                "toAdd=" + toAdd +
                ", toDelete=" + toDelete +
                ", toModify=" + toModify +
                ", toNewAdd=" + toNewAdd +
                '}';
    }

    /**
     * Check if <tt>toNewAdd</tt> and <tt>toDelete</tt> and <tt>toModify</tt> are all empty.
     *
     * @return True if <tt>toNewAdd</tt> and <tt>toDelete</tt> and <tt>toModify</tt> are all empty.
     */
    public boolean isBlank() {
        // toAdd is not checked, because transform always leaves it empty or null.
        return (null == toNewAdd || toNewAdd.isEmpty())
                && (null == toDelete || toDelete.isEmpty())
                && (null == toModify || toModify.isEmpty());
    }
}
