/*
 * Callback that GroupParserMonitor calls with each element a GroupParser has just parsed.
 */
package com.nornevik.lib.parsers;

import com.nornevik.lib.entity.NornevikType;

public interface GroupParserItem {
	 public void ParserItem(NornevikType item);
}
