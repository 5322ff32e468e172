/*
 * Reads an album photo-list response into an AlbumPhotoList, keeping the integer ERRNO and, from
 * the DATA object, lastTime and the picture group under infoList. The infoList value goes to a
 * GroupParser built around an AlbumsPictureParser, and the result is cast to Group.
 */
package com.nornevik.lib.parsers.albums;

import com.nornevik.lib.entity.Group;
import com.nornevik.lib.entity.albums.AlbumPhotoList;
import com.nornevik.lib.exception.NornevikErrorException;
import com.nornevik.lib.exception.NornevikParseException;
import com.nornevik.lib.parsers.AbstractParser;
import com.nornevik.lib.parsers.GroupParser;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONException;

public class AlbumPhotoListParser extends AbstractParser<AlbumPhotoList> {
	@Override
	protected AlbumPhotoList parseInner(JsonParser parser) throws IOException,
			NornevikErrorException, NornevikParseException, JSONException {
		AlbumPhotoList sPhotoList = new AlbumPhotoList();
		// Advances one token before the field loop, whose own nextToken then lands on the first
		// field name.
		parser.nextToken();

		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String skeyname = parser.getCurrentName();
			if (null == skeyname) {
				break;
			}

			// Steps from the field name to its value, so getText below returns the value rather
			// than the key.
			parser.nextToken();
			if (skeyname.equals("ERRNO")) {
				sPhotoList.setErrno( Integer.parseInt( parser.getText()) );
				continue;
			}
			if (skeyname.equals("DATA")) {
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					String skeyData = parser.getCurrentName();
					if (null == skeyData) {
						break;
					}

					// The value token is kept before any key is matched, but only unmatched keys
					// use it: a nested array or object is skipped whole, so the next nextToken
					// reaches the following field name.
					JsonToken stempDataToken = parser.nextToken();
					boolean sIsSkipData = false;
					if (JsonToken.START_ARRAY == stempDataToken
							|| JsonToken.START_OBJECT == stempDataToken) {
						sIsSkipData = true;
					}

					if (skeyData.equals("infoList")) {
						GroupParser sGroupParser = new GroupParser(new AlbumsPictureParser());
						sPhotoList.setPicList( (Group)sGroupParser.parse(parser));
						continue;
					}

					if (skeyData.equals("lastTime")) {
						sPhotoList.setLastTime( Long.parseLong( parser.getText() ));
						continue;
					}

					if (sIsSkipData) {
						parser.skipChildren();
					}
				}
			}
		}

		return sPhotoList;
	}
}
