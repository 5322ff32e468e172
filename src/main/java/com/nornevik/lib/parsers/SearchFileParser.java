/*
 * Parses a search response object: code becomes the errno, and inside data the listNodeInfoNew
 * array is read by a GroupParser over a FileInfoParser in FILE_SEARCHFILE mode. The GroupParser is
 * registered with NornevikController only while it runs, so a controller cancel can stop the list
 * parse. It is removed in finally even when parsing throws. The total number is finally set from
 * the size of the parsed list.
 */
package com.nornevik.lib.parsers;

import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.entity.Group;
import com.nornevik.lib.entity.SearchFile;
import com.nornevik.lib.exception.NornevikErrorException;
import com.nornevik.lib.exception.NornevikParseException;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class SearchFileParser extends AbstractParser<SearchFile> {

	public static final String JC_CODE = "code";
	public static final String JC_DATA = "data";
	public static final String JCP_NODE = "listNodeInfoNew";

	public SearchFileParser() {

	}

	@Override
	protected SearchFile parseInner(JsonParser parser)
			throws IOException, NornevikErrorException, NornevikParseException {
		SearchFile searchFile = new SearchFile();
		// Moves onto the response's START_OBJECT, so the parser must not have been advanced yet.
		parser.nextToken();
		while (parser.nextToken() != JsonToken.END_OBJECT) {

			 
			String key = parser.getCurrentName();
			// 结束了 退出
			if (key == null) {
				break;
			}
			// 向下取一个节点
			parser.nextToken();
			if (key.equals(JC_CODE)) {
				searchFile.setErrno(Integer.parseInt(parser.getText()));
			} else if (key.equals(JC_DATA)) {
				// Walks data's fields until its END_OBJECT; each pass takes the key and then
				// advances to its value.
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					// 解析childnote树的key
					String skeyData = parser.getCurrentName();
					// 结束了 退出
					if (skeyData == null) {
						break;
					}
					// 向下取一个节点
					JsonToken stempDataToken = parser.nextToken();
					// 是否包含子节点
					boolean SIsSkipData = JsonToken.START_ARRAY == stempDataToken
							|| JsonToken.START_OBJECT == stempDataToken;

					if (skeyData.equals("totalNum")) {
						searchFile.setTotalNumber(Integer.parseInt(parser
								.getText()));
					} else if (skeyData.equals(JCP_NODE)) {
						FileInfoParser sFileParser = new FileInfoParser();
						sFileParser.setType(FileInfoParser.FILE_SEARCHFILE);
						GroupParser sGroupParser = new GroupParser(sFileParser);
						NornevikController.getInstance()
								.addNornevikControllerListener(sGroupParser);
						try {
							searchFile
									.setSearchFile((Group) sGroupParser.parse(parser));
						} finally {
							NornevikController.getInstance()
									.removeNornevikControllerListener(sGroupParser);
						}
					} else {
						// Unknown keys with an array or object value are skipped to their closing
						// token, so the next pass lands on the next key.
						if (SIsSkipData) {
							parser.skipChildren();
						}

					}
				}

			}

		}
		// Overrides totalNum: a response with totalNum 120 but 20 nodes reports 20, and one
		// without listNodeInfoNew reports 0.
		if (searchFile != null && searchFile.getSearchFile() != null)
			searchFile.setTotalNumber(searchFile.getSearchFile().size());
		else
			searchFile.setTotalNumber(0);
		return searchFile;
	}
}
