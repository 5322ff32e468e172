/*
 * Parses shared-item responses into SharedInfo, using mType to pick one of three layouts. In
 * SHARED_INFO mode it reads the response envelope: ERRNO becomes the errno, and inside DATA the
 * sharedlist and expressList arrays are each read by a GroupParser. Each GroupParser wraps a new
 * SharedInfoParser set to SHARED_LIST or SHARED_EXPRESSLIST, so one class parses both the envelope
 * and its elements. The two element layouts fill the same SharedInfo fields from different keys,
 * with names Base64-decoded. MessageController.insertFileShareMessage later reads those fields
 * from the sharedlist group.
 */
package com.nornevik.lib.parsers;

import com.nornevik.lib.entity.Group;
import com.nornevik.lib.entity.SharedInfo;
import com.nornevik.lib.exception.NornevikErrorException;
import com.nornevik.lib.exception.NornevikParseException;
import com.nornevik.lib.util.Base64;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class SharedInfoParser extends AbstractParser<SharedInfo> {
    private static final String JCP_SHAREDLIST = "sharedlist";
    private static final String JCP_EXPRESSLIST = "expressList";

    /**
     * Mode values for mType; the constructor starts in SHARED_INFO, and callers switch modes with
     * setType before parse.
     */
    public final static int SHARED_INFO = 0;
    public final static int SHARED_LIST = 1;
    public final static int SHARED_EXPRESSLIST = 2;

    public SharedInfoParser() {
        mType = SHARED_INFO;
    }

    @Override
    protected SharedInfo parseInner(final JsonParser parser) throws IOException, NornevikErrorException,
            NornevikParseException {
        SharedInfo info = null;
        // An mType outside the three modes returns null.
        switch (mType) {
            case SHARED_INFO:
                info = parseInfo(parser);
                break;
            case SHARED_LIST:
                info = parseList(parser);
                break;

            case SHARED_EXPRESSLIST:
                info = parseExpressList(parser);
                break;
        }
        return info;
    }

    /**
     * Parse a shared info response object.
     * 
     * @param parser JsonParser.
     * @return The parsed shared info.
     * @throws IOException If an I/O error occurs when the parser is called.
     * @throws NornevikParseException If a parser error occurs.
     */
    private SharedInfo parseInfo(final JsonParser parser) throws JsonParseException, IOException,
            NornevikParseException, NornevikErrorException {
        String skeyname = null;
        SharedInfo sSharedInfo = new SharedInfo();
        // Moves onto the envelope's START_OBJECT, so the parser must not have been advanced yet.
        parser.nextToken();
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            // 解析childnote树的key
            skeyname = parser.getCurrentName();
            // 结束了 退出
            if (skeyname == null) {
                break;
            }
            // 向下取一个节点
            parser.nextToken();
            if (skeyname.equals("ERRNO")) {
                sSharedInfo.setErrno(Integer.parseInt(parser.getText()));
            } else if (skeyname.equals("DATA")) {
                // Walks DATA's fields to its END_OBJECT; stempDataToken is the value token for the
                // key just read.
                while (parser.nextToken() != JsonToken.END_OBJECT) {
                    // 解析childnote树的key
                    String skeyData = parser.getCurrentName();
                    // 结束了 退出
                    if (skeyData == null) {
                        break;
                    }
                    // 向下取一个节点
                    JsonToken stempDataToken = parser.nextToken();
                    boolean sIsSkipData = JsonToken.START_ARRAY == stempDataToken
                            || JsonToken.START_OBJECT == stempDataToken;
                    // sharedlist fills the group returned by getSharedInfo and expressList fills
                    // the separate one from getSharedFileInfo, so the two lists never mix.
                    if (skeyData.equals(JCP_SHAREDLIST)) {
                        SharedInfoParser sSharedInfoParser = new SharedInfoParser();
                        sSharedInfoParser.setType(SHARED_LIST);
                        GroupParser sGroupParser = new GroupParser(sSharedInfoParser);
                        // Unlike in SearchFileParser, these GroupParsers are not registered with
                        // NornevikController.
                        sSharedInfo.setSharedInfo((Group) sGroupParser.parse(parser));
                    } else if (skeyData.equals(JCP_EXPRESSLIST)) {
                        SharedInfoParser sSharedInfoParser = new SharedInfoParser();
                        sSharedInfoParser.setType(SHARED_EXPRESSLIST);
                        GroupParser sGroupParser = new GroupParser(sSharedInfoParser);
                        sSharedInfo.setSharedFileInfo((Group) sGroupParser.parse(parser));
                    } else {
                        // Unknown DATA keys with an array or object value are skipped whole, so
                        // the next pass lands on the next key.
                        if (sIsSkipData) {
                            parser.skipChildren();
                        }
                    }
                }
            }
        }
        return sSharedInfo;
    }

    /**
     * Reads one expressList element: GroupParser leaves the parser on the element's START_OBJECT,
     * and this loop runs to its END_OBJECT, each pass moving from key to value. The keys map onto
     * the sharedlist fields: name to server path, xpid to nsid, deliverer to invite name, time to
     * create time and size to invite count; receiver has its own field.
     */
    private SharedInfo parseExpressList(final JsonParser parser) throws JsonParseException, IOException {
        String skeylist = null;
        SharedInfo sSharedInfo = new SharedInfo();
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            // 解析childnote树的key
            skeylist = parser.getCurrentName();
            // 结束了 退出
            if (skeylist == null) {
                break;
            }
            // 向下取一个节点
            parser.nextToken();
            if (skeylist.equals("name")) {
                // name and deliverer arrive Base64-encoded and are decoded with flags 0 into
                // Strings in the platform default charset.
                sSharedInfo.setServerPath(new String(Base64.decode(parser.getText(), 0)));
            } else if (skeylist.equals("xpid")) {
                sSharedInfo.setnsid(parser.getText());
            } else if (skeylist.equals("deliverer")) {
                sSharedInfo.setInviteName(new String(Base64.decode(parser.getText(), 0)));
            } else if (skeylist.equals("receiver")) {
                sSharedInfo.setReceiver(parser.getText());
            } else if (skeylist.equals("time")) {
                // time and size must be decimal numbers; keys not listed here are read and
                // ignored.
                sSharedInfo.setcreateTime(Long.parseLong(parser.getText()));
            } else if (skeylist.equals("size")) {
                sSharedInfo.setInviteNum(Integer.parseInt(parser.getText()));
            }
        }
        return sSharedInfo;
    }

    /**
     * Reads one sharedlist element the same way as parseExpressList, with the keys serverpath,
     * nsid, invitename, createtime and invitenum; serverpath and invitename are Base64 text.
     */
    private SharedInfo parseList(final JsonParser parser) throws JsonParseException, IOException {
        String skeylist = null;
        SharedInfo sSharedInfo = new SharedInfo();
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            // 解析childnote树的key
            skeylist = parser.getCurrentName();
            // 结束了 退出
            if (skeylist == null) {
                break;
            }
            // 向下取一个节点
            parser.nextToken();
            if (skeylist.equals("serverpath")) {
                sSharedInfo.setServerPath(new String(Base64.decode(parser.getText(), 0)));
            } else if (skeylist.equals("nsid")) {
                sSharedInfo.setnsid(parser.getText());
            } else if (skeylist.equals("invitename")) {
                sSharedInfo.setInviteName(new String(Base64.decode(parser.getText(), 0)));
            } else if (skeylist.equals("createtime")) {
                sSharedInfo.setcreateTime(Long.parseLong(parser.getText()));
            } else if (skeylist.equals("invitenum")) {
                sSharedInfo.setInviteNum(Integer.parseInt(parser.getText()));
            }
        }
        return sSharedInfo;
    }

}
