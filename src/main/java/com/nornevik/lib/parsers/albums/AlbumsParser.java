/*
 * Reads an albums response into an Albums object holding the ERRNO code, the list's lastTime, a
 * notice flag and, under infoList, a list of further Albums instances. Each album arrives as a
 * JSON array whose fields are known only by position, and the nested loops map each position to a
 * setter. The response wrapper and each album share the Albums type.
 */
package com.nornevik.lib.parsers.albums;

import com.nornevik.lib.entity.albums.Albums;
import com.nornevik.lib.exception.NornevikErrorException;
import com.nornevik.lib.exception.NornevikParseException;
import com.nornevik.lib.parsers.AbstractParser;
import com.nornevik.lib.util.Base64;

import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONException;

public class AlbumsParser extends AbstractParser<Albums> {
	@Override
	protected Albums parseInner(JsonParser parser) throws IOException, NornevikErrorException, NornevikParseException, JSONException {
		Albums sAlbum = new Albums();
		parser.nextToken();
		
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String skeyname = parser.getCurrentName();
			if (null == skeyname) {
				break;
			}
			
			parser.nextToken();
			if (skeyname.equals("ERRNO")) {
				sAlbum.setErrno(  Integer.parseInt(parser.getText()) );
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
					if( JsonToken.START_ARRAY == stempDataToken 
							|| JsonToken.START_OBJECT == stempDataToken ) {
						sIsSkipData = true;
					}
					
					if (skeyData.equals("lastTime")) {
						sAlbum.setAlbumsListLastTime( Long.parseLong(parser.getText()));
						continue;
					}
					if (skeyData.equals("notice")) {
						// The flag is true only when the value text is exactly "1"; "0", "true" or
						// any other text gives false.
						sAlbum.setNotice( parser.getText().equals("1") );
						continue;
					}
					if (skeyData.equals("infoList")) {
						// The nextToken before the key checks already consumed the list's opening
						// bracket, so each pass of the loop below starts on one album's opening
						// bracket and the inner loop reads that album up to its closing bracket.
						ArrayList<Albums> sAlbumsList = new ArrayList<Albums>();
						while (parser.nextToken() != JsonToken.END_ARRAY) {
							// Position of the element within the current album array, restarting
							// at zero for each album. For an album [12, "<base64 name>", 30, ...],
							// position 0 sets id 12, position 1 the decoded name and position 2 a
							// picture count of 30. Positions past 10 are ignored, and a shorter
							// array leaves later fields unset.
							int flag = 0;
							Albums sTempAlbums = new Albums();
							while (parser.nextToken() != JsonToken.END_ARRAY) {
								switch(flag++){
							        case 0:
							            // getText also returns a number token's text, so numeric
							            // cases parse whether digits are quoted or not;
							            // non-numeric text throws NumberFormatException out of the
							            // parser.
							            sTempAlbums.setAlbumsId( Long.parseLong( parser.getText() ) );
							            break;
							        case 1:
							            sTempAlbums.setAlbumsName( new String ( Base64.decode(parser.getText()) ) );
							            break;
							        case 2:
							            sTempAlbums.setAlbumsPicCount( Integer.parseInt( parser.getText() ) );
							            break;
							        case 3:
							            sTempAlbums.setLastTime( Long.parseLong( parser.getText() ) );
							            break;
							        case 4:
							        	sTempAlbums.setPath( new String ( Base64.decode(parser.getText()) ) );
							            break;
							        case 5:
							            sTempAlbums.setGcid( parser.getText() );
							            break;
							        case 6:
							            sTempAlbums.setHostId( Integer.parseInt( parser.getText() ) );
							            break;
							        case 7:
							            sTempAlbums.setShare( Integer.parseInt( parser.getText() ) );
							            break; 
							        case 8:
							            sTempAlbums.setShareKey( parser.getText() );
							            break;
							        case 9:
							            sTempAlbums.setShareTime( Long.parseLong( parser.getText() ) );
							            break;
							        case 10:
							            sTempAlbums.setDjangoId( parser.getText() );
							            break;
							        default: {
							            break;
							        }
								}
							}
							sAlbumsList.add( sTempAlbums );
						}
						sAlbum.setPicList( sAlbumsList );
						continue;
					}
					
					// Reached only for keys none of the checks above matched; a scalar needs no
					// step because the current token is already its value.
					if (sIsSkipData) {
						parser.skipChildren();
					}
				}
			}
		}
		
		return sAlbum;
	}
}
