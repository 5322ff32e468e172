/*
 * Lazily created singleton that holds GroupParserItem listeners in registration order, with
 * duplicates by equals rejected. GroupParser calls notification once per parsed element, and
 * notification passes that element to every registered listener.
 */
package com.nornevik.lib.parsers;

import com.nornevik.lib.entity.NornevikType;

import java.util.ArrayList;

public class GroupParserMonitor{
	private ArrayList<GroupParserItem> sListtener = new ArrayList<GroupParserItem>();
	private static GroupParserMonitor mInstance =null;
	public static GroupParserMonitor getInstance(){
		if(mInstance ==null){
			mInstance = new GroupParserMonitor();
		}
		return mInstance;
	}
	
	public void registerConnectionMonitor(GroupParserItem listener) {
        if (!sListtener.contains(listener)) {
            sListtener.add(listener);
        }
    }
	 
    public void unregisterConnectionMonitor(GroupParserItem listener) {
        if (sListtener.contains(listener)) {
            sListtener.remove(listener);
        }
    }
	
	public void notification(NornevikType item){
		// The size is taken once before the loop, so a listener added during a pass is not called
		// in that pass.
		int length =sListtener.size();
		for(int i=0;i<length;i++){
			sListtener.get(i).ParserItem(item);
		}
	}
}
