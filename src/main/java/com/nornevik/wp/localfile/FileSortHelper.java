/*
 * Builds comparators that sort file entries by name, size, date or type. The constructor registers
 * each of the four comparators in a map under its sort method, and getComparator returns the one
 * for the current mSort. Every comparator first separates directories from files using mFileFirst.
 * That flag is read at compare time, so changing it also affects comparators already handed out.
 * Only two entries on the same side reach the per-method comparison.
 */
package com.nornevik.wp.localfile;

import com.nornevik.lib.util.AndroidUtils;

import java.util.Comparator;
import java.util.HashMap;

public class FileSortHelper {
	private HashMap<AndroidUtils.SortMethod, Comparator> mComparatorList = new HashMap<AndroidUtils.SortMethod, Comparator>();
	private boolean mFileFirst;


	private Comparator cmpName = new FileComparator(){
		public int doCompare(LoadIconFileInfo object1, LoadIconFileInfo object2) {
            return object1.fileName.compareToIgnoreCase(object2.fileName);
		}
		
	}; 
	private Comparator cmpSize = new FileComparator(){
		public int doCompare(LoadIconFileInfo object1, LoadIconFileInfo object2) {
			 // Sorts by ascending size. The long difference is reduced to its sign, so casting it
			 // to int cannot lose or flip it.
			 return longToCompareInt(object1.fileSize - object2.fileSize);
		}		
	}; 
	
	private Comparator cmpDate = new FileComparator(){
		public int doCompare(LoadIconFileInfo object1, LoadIconFileInfo object2) {
			// The operands are swapped so that newer entries come first.
			return longToCompareInt(object2.modifiedDate - object1.modifiedDate);
		}
		
	}; 
	
	/**
	 * Compares the extension first and falls back to the base name. Both comparisons ignore case.
	 */
	private Comparator cmpType = new FileComparator(){
		public int doCompare(LoadIconFileInfo object1, LoadIconFileInfo object2) {
			int result = AndroidUtils.getExtFromFilename(object1.fileName).compareToIgnoreCase(AndroidUtils.getExtFromFilename(object2.fileName));
			if(result == 0){
				result = AndroidUtils.getNameFromFilename(object1.fileName).compareToIgnoreCase(AndroidUtils.getNameFromFilename(object2.fileName));
			}
			return result;
		}		
	}; 	
	
	/**
	 * When exactly one of the two entries is a directory, a true mFileFirst puts files ahead of
	 * directories, and false puts directories first.
	 */
	private abstract class FileComparator implements Comparator<LoadIconFileInfo>{
		public int compare(LoadIconFileInfo object1, LoadIconFileInfo object2) {
			int result = 0;
			if(object1.IsDir == object2.IsDir){
				result = doCompare(object1, object2);
			} else if(mFileFirst){
				result = object1.IsDir ? 1 : -1;
			} else {
				result = object1.IsDir ? -1 : 1;
			}
			
			return result;
		}
		
		protected abstract int doCompare(LoadIconFileInfo object1, LoadIconFileInfo object2);

	}
	
	private AndroidUtils.SortMethod mSort = AndroidUtils.SortMethod.name;

	public FileSortHelper() {
		mComparatorList.put(AndroidUtils.SortMethod.name, cmpName);
		mComparatorList.put(AndroidUtils.SortMethod.size, cmpSize);
		mComparatorList.put(AndroidUtils.SortMethod.date, cmpDate);
		mComparatorList.put(AndroidUtils.SortMethod.type, cmpType);
	}

	public void setSortMethog(AndroidUtils.SortMethod s) {
		mSort = s;
	}

	public AndroidUtils.SortMethod getSortMethod() {
		return mSort;
	}

	public void setFileFirst(boolean head) {
		mFileFirst = head;
	}

	/**
	 * Returns null if mSort is not one of the four methods registered in the constructor.
	 */
	public Comparator getComparator() {
		return mComparatorList.get(mSort);
	}

	/**
	 * For example, a difference of 4294967296 cast straight to int would be 0, which reads as
	 * equal; here it yields 1.
	 */
	private int longToCompareInt(long result) {
		return result > 0 ? 1 : (result < 0 ? -1 : 0);
	}
}
