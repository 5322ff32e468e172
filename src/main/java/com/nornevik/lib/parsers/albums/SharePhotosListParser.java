/*
 * Reads a shared album response into a SharePhotosList: the integer ERRNO and, inside DATA, the
 * forbidden type and time, album id, share key and one cover picture. The cover arrives as a
 * positional JSON array and is read in place into a CoverInfo, each element's position choosing
 * its setter.
 */
package com.nornevik.lib.parsers.albums;

import com.nornevik.lib.entity.albums.CoverInfo;
import com.nornevik.lib.entity.albums.SharePhotosList;
import com.nornevik.lib.exception.NornevikErrorException;
import com.nornevik.lib.exception.NornevikParseException;
import com.nornevik.lib.parsers.AbstractParser;
import com.nornevik.lib.util.Base64;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONException;

public class SharePhotosListParser extends AbstractParser<SharePhotosList> {

	@Override
	protected SharePhotosList parseInner(JsonParser parser) throws IOException,
			NornevikErrorException, NornevikParseException, JSONException {
		SharePhotosList sSharePhotoList = new SharePhotosList();
		parser.nextToken();

		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String skeyname = parser.getCurrentName();
			if (null == skeyname) {
				break;
			}

			// Moves from the key to its value so the checks below read the value's text.
			parser.nextToken();
			if (skeyname.equals("ERRNO")) {
				sSharePhotoList.setErrno(Integer.parseInt(parser.getText()));
				continue;
			}
			if (skeyname.equals("DATA")) {
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					String skeyData = parser.getCurrentName();
					if (null == skeyData) {
						break;
					}

					JsonToken stempDataToken = parser.nextToken();
					boolean sIsSkipData = false;
					if (JsonToken.START_ARRAY == stempDataToken
							|| JsonToken.START_OBJECT == stempDataToken) {
						sIsSkipData = true;
					}

					// forbiddenType and forbiddenTime must be numeric text; anything else throws
					// NumberFormatException out of the parser.
					if (skeyData.equals("forbiddenType")) {
						sSharePhotoList.setForbiddenType(Integer
								.parseInt(parser.getText()));
						continue;
					}

					if (skeyData.equals("forbiddenTime")) {
						sSharePhotoList.setForbiddenTime(Long.parseLong(parser
								.getText()));
						continue;
					}

					// albumId and shareKey are kept as raw text, so a numeric albumId is stored as
					// its digits without parsing.
					if (skeyData.equals("albumId")) {
						sSharePhotoList.setAlbumId(parser.getText());
						continue;
					}

					if (skeyData.equals("shareKey")) {
						sSharePhotoList.setShareKey(parser.getText());
						continue;
					}

					// The cover array's opening bracket was consumed by the nextToken above, so
					// this loop reads its elements up to the closing bracket. For ["<base64
					// path>", 512, 1700, ...], position 0 sets the decoded path, 1 a size of 512
					// and 2 a time of 1700; positions past 5 are ignored.
					if (skeyData.equals("coverInfo")) {
						int flag = 0;
						CoverInfo sCoverInfo = new CoverInfo();
						while (parser.nextToken() != JsonToken.END_ARRAY) {
							switch (flag++) {
							case 0:
								sCoverInfo.setPath(new String(Base64.decode(
										parser.getText(), 0)));
								break;
							case 1:
								sCoverInfo.setSize(Long.parseLong(parser
										.getText()));
								break;
							case 2:
								sCoverInfo.setTime(Long.parseLong(parser
										.getText()));
								break;
							case 3:
								sCoverInfo.setGcid(parser.getText());
								break;
							case 4:
								sCoverInfo.setHostid(Integer.parseInt(parser
										.getText()));
								break;
							case 5:
								sCoverInfo.setDjangoid(parser.getText());
								break;
							default: {
								break;
							}
							}
						}
						// A cover with fewer than six elements is still stored, with the missing
						// fields left unset.
						sSharePhotoList.setCoverInfo(sCoverInfo);
						continue;
					}

					// Reached only for keys none of the checks above matched; nested values are
					// skipped whole, while a scalar needs no step because the current token
					// already is its value.
					if (sIsSkipData) {
						parser.skipChildren();
					}
				}
			}
		}

		return sSharePhotoList;
	}

}
