/*
 * Reads one picture record, sent as a JSON array whose fields are known only by position, into an
 * AlbumsPicture. The caller must leave the parser on the record's opening bracket, and reading
 * stops at the matching closing bracket.
 */
package com.nornevik.lib.parsers.albums;

import com.nornevik.lib.entity.albums.AlbumsPicture;
import com.nornevik.lib.exception.NornevikErrorException;
import com.nornevik.lib.exception.NornevikParseException;
import com.nornevik.lib.parsers.AbstractParser;
import com.nornevik.lib.util.Base64;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONException;

public class AlbumsPictureParser extends AbstractParser<AlbumsPicture> {

	@Override
	protected AlbumsPicture parseInner(JsonParser parser) throws IOException,
			NornevikErrorException, NornevikParseException, JSONException {
		AlbumsPicture sPic = new AlbumsPicture();
		// Position counter: for ["<base64 path>", 2048, 1500, ...], position 0 sets the decoded
		// path, 1 a size of 2048 and 2 a last time of 1500. Elements after position 7 fall to the
		// default branch and are ignored; a shorter array leaves later fields unset.
		int flag = 0;
		while (parser.nextToken() != JsonToken.END_ARRAY) {
			switch (flag++) {
			case 0:
				sPic.setPath(new String(Base64.decode(parser.getText(),
						0)));
				break;
			case 1:
				sPic.setPicSize(Long.parseLong(parser.getText()));
				break;
			case 2:
				sPic.setLastTime(Long.parseLong(parser.getText()));
				break;
			case 3:
				sPic.setGcid(parser.getText());
				break;
			case 4:
				sPic.setHostId(Integer.parseInt(parser.getText()));
				break;
			case 5:
				sPic.setDisplayTime(parser.getText());
				break;
			case 6:
				sPic.setExifType(Integer.parseInt(parser.getText()));
				break;
			case 7:
				sPic.setDjangoId(parser.getText());
				break;
			default: {
				break;
			}
			}
		}

		return sPic;
	}
}
