package com.nornevik.lib.parsers;

import com.nornevik.lib.entity.UpgradeInfo;
import com.nornevik.lib.exception.NornevikErrorException;
import com.nornevik.lib.exception.NornevikParseException;
import com.nornevik.lib.util.Base64;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Reads the update file: {"ERRNO":n,"DATA":{"toVer":s,"type":n,"downloadUrl":s,"fileSize":n,
 * "md5":s,"note":Base64}}. Other keys are skipped.
 */
public class UpgradeInfoParser extends AbstractParser<UpgradeInfo> {

    @Override
    protected UpgradeInfo parseInner(final JsonParser parser) throws IOException, NornevikErrorException,
            NornevikParseException {
        UpgradeInfo sUpgradeInfo = new UpgradeInfo();
        parser.nextToken();
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String skeyname = parser.getCurrentName();
            if (skeyname == null) {
                break;
            }
            JsonToken stempToken = parser.nextToken();
            if (skeyname.equals("ERRNO")) {
                sUpgradeInfo.setErrno(Integer.parseInt(parser.getText()));
            } else if (skeyname.equals("DATA") && stempToken == JsonToken.START_OBJECT) {
                while (parser.nextToken() != JsonToken.END_OBJECT) {
                    String skeyData = parser.getCurrentName();
                    if (skeyData == null) {
                        break;
                    }
                    JsonToken stempDataToken = parser.nextToken();
                    if (skeyData.equals("toVer")) {
                        sUpgradeInfo.setToVer(parser.getText());
                    } else if (skeyData.equals("type")) {
                        sUpgradeInfo.setType(Integer.parseInt(parser.getText()));
                    } else if (skeyData.equals("downloadUrl")) {
                        sUpgradeInfo.setDownloadUrl(parser.getText());
                    } else if (skeyData.equals("fileSize")) {
                        sUpgradeInfo.setFileSize(Long.parseLong(parser.getText()));
                    } else if (skeyData.equals("md5")) {
                        sUpgradeInfo.setMd5(parser.getText());
                    } else if (skeyData.equals("note")) {
                        sUpgradeInfo.setNote(new String(Base64.decode(parser.getText(), 0)));
                    } else if (stempDataToken == JsonToken.START_ARRAY || stempDataToken == JsonToken.START_OBJECT) {
                        parser.skipChildren();
                    }
                }
            } else if (stempToken == JsonToken.START_ARRAY || stempToken == JsonToken.START_OBJECT) {
                parser.skipChildren();
            }
        }
        return sUpgradeInfo;
    }

}
