package com.samsung.multidevicecloud.contactssync.algorithm;

import android.util.SparseArray;

import com.samsung.multidevicecloud.contactssync.common.ContactDiffers;
import com.samsung.multidevicecloud.contactssync.common.RawContactRow;
import com.samsung.multidevicecloud.contactssync.common.ReplicaRow;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 1. Find out all the different of contacts and replicas
 * 2. Find out all the contacts which have been added
 * 3. Find out all the contacts which have been modified
 * 4. Find out all the contacts which have been deleted
 */
public class DifferFinder {
	private static final String COMBINE_CHAR = "+";
	/**
	 * Find out all the differences between <param>contacts</param> and <param>replicas</param>
	 *
	 * @param contacts
	 * @param replicas
	 *
	 * @return ContactDiffers
	 */
	public static ContactDiffers findDiffs(List<RawContactRow> contacts
			, List<ReplicaRow> replicas) {
		ContactDiffers differs;
		// Replicas are checked first, so when both lists are empty the contacts list (possibly
		// null) becomes toAdd, and the result is blank.
		if (null == replicas || replicas.isEmpty()) {
			/**
			 * All the contacts are to be added.
			 */
			differs = new ContactDiffers(contacts, null, null);
		} else if (null == contacts || contacts.isEmpty()) {
			/**
			 * All the contacts are to be deleted.
			 */
			List<ReplicaRow> temp = new LinkedList<ReplicaRow>(replicas);
			// Copies replicas so that changes to the result's toDelete never touch the caller's
			// list.
			differs = new ContactDiffers(null, temp, null);
		} else {
			Map<String, ReplicaRow> replicaMap = new HashMap<String, ReplicaRow>();
			List<ReplicaRow> toDelete = new LinkedList<ReplicaRow>();
			List<RawContactRow> toAdd = new LinkedList<RawContactRow>();
			List<ReplicaRow> toModify = new LinkedList<ReplicaRow>();
			// dispatch the replica rows
			for (ReplicaRow replicaRow : replicas) {
				// The key holds id and version, e.g. id 12, version 3 gives "12+3". A version bump
				// therefore misses the map.
				replicaMap.put(getCombinedKey(replicaRow.rawContactId, replicaRow.version), replicaRow);
			}
			// find out all the contacts which should be add to cloud.
			for (RawContactRow rawContactRow : contacts) {
				String key = getCombinedKey(rawContactRow.id, rawContactRow.version);
				// A contact whose exact id+version pair has a replica is unchanged. Removing that
				// pair leaves only replicas that no contact matched exactly.
				if (!replicaMap.containsKey(key)) {
					toAdd.add(rawContactRow);
				} else {
					replicaMap.remove(key);
				}
			}
			SparseArray<ReplicaRow> tempReplicaMap = new SparseArray<ReplicaRow>();
			// find out all the contacts which should be delete from cloud.
			for (ReplicaRow replicaRow : replicas) {
				if (replicaMap.containsKey(getCombinedKey(replicaRow.rawContactId, replicaRow.version))) {
					toDelete.add(replicaRow);
					tempReplicaMap.put(replicaRow.rawContactId, replicaRow);
				}
			}
			replicaMap.clear();
			{// Find out all the modified rows
				// A new pair whose id still has a leftover replica is a version change. The
				// caller's ReplicaRow gets the new version in place and moves to toModify.
				// Example: contacts (1,v2),(2,v1) and replicas (1,v1),(3,v1) give toAdd 2,
				// toModify 1 now at v2, toDelete 3.
				for (Iterator<RawContactRow> iterator1 = toAdd.iterator(); iterator1.hasNext();) {
					RawContactRow rawContactRow = iterator1.next();
					ReplicaRow replicaRow = tempReplicaMap.get(rawContactRow.id);
					if (null != replicaRow) {
						replicaRow.version = rawContactRow.version;
						toModify.add(replicaRow);
						iterator1.remove();
						tempReplicaMap.remove(rawContactRow.id);
					}
				}
				// Ids claimed as modifications were removed from the index, so this drops their
				// replicas from toDelete.
				for (Iterator<ReplicaRow> iterator2 = toDelete.iterator(); iterator2.hasNext();) {
					ReplicaRow replicaRow = iterator2.next();
					ReplicaRow replaceRowTemp = tempReplicaMap.get(replicaRow.rawContactId);
					if (null == replaceRowTemp) {
						iterator2.remove();
					}
				}
			}
			tempReplicaMap.clear();
			differs = new ContactDiffers(toAdd, toDelete, toModify);
		}

		return differs;
	}

	/**
	 * Check if account changed after last sync
	 *
	 * @param contacts
	 * @param replicas
	 * @return true Account name or account type is changed
	 */
	public static boolean hasAccountChanged(List<RawContactRow> contacts
			, List<ReplicaRow> replicas) {
		boolean flg = false;
		// Returns false if either list is null or empty. Only ids present in both lists are
		// compared. StringUtils.equals treats two nulls as equal, and the first mismatch stops the
		// scan.
		if (null == replicas || null == contacts || replicas.isEmpty() || contacts.isEmpty()) {
			return flg;
		}
		SparseArray<ReplicaRow> tempReplicaMap = new SparseArray<ReplicaRow>();
		// index the replicas by raw contact id
		for (ReplicaRow replicaRow : replicas) {
			tempReplicaMap.put(replicaRow.rawContactId, replicaRow);
		}
		for (RawContactRow rawContactRow : contacts) {
			ReplicaRow replicaRow = tempReplicaMap.get(rawContactRow.id);
			if (null != replicaRow) {
				// Deleting the id means a repeated contact id is compared only once.
				tempReplicaMap.delete(rawContactRow.id);
				if (!StringUtils.equals(rawContactRow.accountName, replicaRow.accountName) ||
						(!StringUtils.equals(rawContactRow.accountType, replicaRow.accountType))) {
					flg = true;
					break;
				}
			}
		}
		tempReplicaMap.clear();
		return flg;
	}

	/**
	 * The separator keeps pairs apart: (1,23) gives "1+23", while (12,3) gives "12+3".
	 */
	public static String getCombinedKey(int id, int version) {
		return String.valueOf(id) + COMBINE_CHAR + version;
	}
}
