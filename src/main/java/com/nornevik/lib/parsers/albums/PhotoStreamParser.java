/*
 * Reads a photo stream response into a PhotoStream: the integer ERRNO and, inside DATA, the
 * picture group from infoList, lastTime and the totalSize count. The exif value is not stored on
 * the result; it sets a flag on the user info held by the AppInitializer singleton, so parsing
 * this response changes shared application state.
 */
package com.nornevik.lib.parsers.albums;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.entity.Group;
import com.nornevik.lib.entity.albums.PhotoStream;
import com.nornevik.lib.exception.NornevikErrorException;
import com.nornevik.lib.exception.NornevikParseException;
import com.nornevik.lib.parsers.AbstractParser;
import com.nornevik.lib.parsers.GroupParser;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONException;

public class PhotoStreamParser extends AbstractParser<PhotoStream> {
	@Override
	protected PhotoStream parseInner(JsonParser parser) throws IOException,
			NornevikErrorException, NornevikParseException, JSONException {
		PhotoStream sPhotoStream = new PhotoStream();

		parser.nextToken();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String skeyname = parser.getCurrentName();
			if (null == skeyname) {
				break;
			}
			
			parser.nextToken();
			if(skeyname.equals("ERRNO")){
				sPhotoStream.setErrno( Integer.parseInt( parser.getText()));
				continue;
			}
			
			if(skeyname.equals("DATA")){
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					String skeyData = parser.getCurrentName();
					if( null == skeyData ){
						break;
					}
					
					JsonToken stempDataToken = parser.nextToken();
					boolean sIsSkipData = false;
					if( JsonToken.START_ARRAY == stempDataToken
							|| JsonToken.START_OBJECT == stempDataToken ){
						sIsSkipData = true;
					}
					
					// The group is read from the token after the key by a GroupParser built around
					// an AlbumsPictureParser; the cast result becomes the picture list.
					if( skeyData.equals("infoList")){
						GroupParser sGroupParser = new GroupParser(new AlbumsPictureParser());
						sPhotoStream.setPicList( (Group)sGroupParser.parse(parser) );
						continue;
					}
					
					if( skeyData.equals("lastTime")){
						sPhotoStream.setLastTime( Long.parseLong( parser.getText()) );
						continue;
					}
					
					// totalSize is stored as the picture count, parsed as a long.
					if( skeyData.equals("totalSize")){
						sPhotoStream.setPicCount( Long.parseLong( parser.getText() ) );
						continue;
					}
					
					// True only for the exact text "1". The flag is written at once, so it stays
					// changed even if a later field makes the parse throw.
					if(skeyData.equals("exif")){
						AppInitializer.getInstance().getUserInfoPreference().getUserInfo()
								.setAlbumReadying( parser.getText().equals("1") );
						continue;
					}
					
					// Unmatched nested values are skipped whole so the next nextToken lands on the
					// following field name.
					if( sIsSkipData ){
						parser.skipChildren();
					}
				}	
			}
		}
		
		return sPhotoStream;
	}
}
