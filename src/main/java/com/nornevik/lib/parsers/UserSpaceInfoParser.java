package com.nornevik.lib.parsers;

import com.nornevik.lib.AppInitializer;
import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.entity.Group;
import com.nornevik.lib.entity.UserSpaceInfo;
import com.nornevik.lib.exception.NornevikErrorException;
import com.nornevik.lib.exception.NornevikParseException;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Reads the reply of getInfo, getAcInfo, delete and copy: {"ERRNO":n,"DATA":{"status":n,
 * "modiTime":n,"total":n,"used":n,"fList":[[...],...]}}. Each fList entry is a positional array
 * read by FileInfoParser (FILE_GETFILEINFO). The account's total and used space, when present,
 * also go to the preferences' UserSpaceInfo, which the account screens show.
 */
public class UserSpaceInfoParser extends AbstractParser<UserSpaceInfo> {

    private static final String JCP_STATUS = "status";
    private static final String JCP_MODIFY_TIME = "modiTime";
    private static final String JCP_TOTAL = "total";
    private static final String JCP_USED = "used";
    private static final String JCP_FILE_LIST = "fList";

    @Override
    protected UserSpaceInfo parseInner(final JsonParser parser) throws IOException, NornevikErrorException,
            NornevikParseException {
        UserSpaceInfo sSpaceInfo = new UserSpaceInfo();
        UserSpaceInfo sAccountSpace = AppInitializer.getInstance().getUserInfoPreference().getUserspaceInfo();
        parser.nextToken();
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String skeyname = parser.getCurrentName();
            if (skeyname == null) {
                break;
            }
            JsonToken stempToken = parser.nextToken();
            if (skeyname.equals("ERRNO")) {
                sSpaceInfo.setErrno(Integer.parseInt(parser.getText()));
            } else if (skeyname.equals("DATA") && stempToken == JsonToken.START_OBJECT) {
                while (parser.nextToken() != JsonToken.END_OBJECT) {
                    String skeyData = parser.getCurrentName();
                    if (skeyData == null) {
                        break;
                    }
                    JsonToken stempDataToken = parser.nextToken();
                    if (skeyData.equals(JCP_STATUS)) {
                        sSpaceInfo.setStatus(Integer.parseInt(parser.getText()));
                    } else if (skeyData.equals(JCP_MODIFY_TIME)) {
                        sSpaceInfo.setModiTime(Long.parseLong(parser.getText()));
                    } else if (skeyData.equals(JCP_TOTAL)) {
                        sSpaceInfo.setTotal(Long.parseLong(parser.getText()));
                        sAccountSpace.setTotal(sSpaceInfo.getTotal());
                    } else if (skeyData.equals(JCP_USED)) {
                        sSpaceInfo.setUsed(Long.parseLong(parser.getText()));
                        sAccountSpace.setUsed(sSpaceInfo.getUsed());
                    } else if (skeyData.equals(JCP_FILE_LIST) && stempDataToken == JsonToken.START_ARRAY) {
                        GroupParser sGroupParser = new GroupParser(new FileInfoParser());
                        // Registered while the list is read, so that removeCommand can stop a long
                        // listing part way.
                        NornevikController.getInstance().addNornevikControllerListener(sGroupParser);
                        try {
                            sSpaceInfo.setFileInfo((Group) sGroupParser.parse(parser));
                        } finally {
                            NornevikController.getInstance().removeNornevikControllerListener(sGroupParser);
                        }
                    } else if (stempDataToken == JsonToken.START_ARRAY || stempDataToken == JsonToken.START_OBJECT) {
                        parser.skipChildren();
                    }
                }
            } else if (stempToken == JsonToken.START_ARRAY || stempToken == JsonToken.START_OBJECT) {
                parser.skipChildren();
            }
        }
        return sSpaceInfo;
    }

}
