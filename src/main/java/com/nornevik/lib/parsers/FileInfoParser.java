/*
 * Turns one file record from a Jackson stream into a FileInfo, using one of two layouts picked by
 * mType. FILE_GETFILEINFO, the default, reads a positional array; FILE_SEARCHFILE reads a keyed
 * object. SearchFileParser uses the keyed form, wrapped in GroupParser, to read each node of a
 * search result. In both layouts a directory (fileType 1) gets a last-modify date of 0 instead of
 * the parsed value.
 */
package com.nornevik.lib.parsers;

import com.nornevik.lib.entity.FileInfo;
import com.nornevik.lib.exception.NornevikErrorException;
import com.nornevik.lib.exception.NornevikParseException;
import com.nornevik.lib.util.Base64;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class FileInfoParser extends AbstractParser<FileInfo> {

    /**
     * Protected, so only subclasses and classes in this package, such as SearchFileParser, can
     * construct it.
     */
    protected FileInfoParser() {
        mType = FILE_GETFILEINFO;
    }

    public final static int FILE_GETFILEINFO = 0;
    public final static int FILE_SEARCHFILE = 1;

    @Override
    protected FileInfo parseInner(JsonParser parser) throws IOException, NornevikErrorException, NornevikParseException {
        FileInfo filemode = null;
        // Any other mType leaves the result null.
        switch (mType) {
            case FILE_GETFILEINFO:
                filemode = getFileInfo(parser);
                break;
            case FILE_SEARCHFILE:
                filemode = parseFileModeFromSearchUesrTree(parser);
                break;
        }
        return filemode;
    }

    /**
     * Expects the parser on the array's START_ARRAY and reads tokens until END_ARRAY, taking each
     * value's meaning from its position alone.
     */
    private FileInfo getFileInfo(final JsonParser parser) throws IOException {
        FileInfo fInfo = new FileInfo();
        int flag = 0;
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            // flag counts elements from 0; positions 2 and 3 and anything past 10 are read but
            // ignored. For example, for [name, "1", a, b, gcid, "512", "1700", ...] the type is 1
            // and the length is 512, and because the type is 1 the date is stored as 0 instead of
            // 1700.
            switch (flag++) {
                case 0:
                    // The name is Base64 text, decoded with flags 0 and turned into a String with
                    // the platform default charset.
                    fInfo.setFileName(new String(Base64.decode(parser.getText(), 0)));
                    break;
                case 1:
                    fInfo.setFileType(Integer.parseInt(parser.getText()));
                    break;
                case 4:
                    fInfo.setGcid(parser.getText());
                    break;
                case 5:
                    fInfo.setFileLength(Long.parseLong(parser.getText()));
                    break;
                case 6:
                    // Relies on position 1 having been read first; for a directory, the date text
                    // is never parsed.
                    fInfo.setLastModifyDate(fInfo.getFileType() == 1 ? 0 : Long.parseLong(parser
                            .getText()));
                    break;
                case 7:
                    fInfo.setShareId(parser.getText());
                    break;
                case 8:
                    fInfo.setHostId(Integer.parseInt(parser.getText()));
                    break;
                case 9:
                    fInfo.setFileLastModifyDate(fInfo.getFileType() == 1 ? 0 : Long.parseLong(parser
                            .getText()));
                    break;
                case 10:
                    fInfo.setDjangoId(parser.getText());
                    break;
            }
        }
        return fInfo;
    }

    @SuppressWarnings("unused")
    private FileInfo getSearchFileInfo(final JsonParser parser) throws IOException {
        FileInfo fInfo = new FileInfo();
        int flag = 0;
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            switch (flag++) {
                case 0:
                    fInfo.setFileName(parser.getText());
                    break;
                case 1:
                    fInfo.setFileType(Integer.parseInt(parser.getText()));
                    break;
                case 2:
                    break;
                case 3:
                    fInfo.setGcid(parser.getText());
                    break;
                case 4:
                    fInfo.setFileLength(Long.parseLong(parser.getText()));
                    break;
                case 5:
                    fInfo.setLastModifyDate(Long.parseLong(parser.getText()));
                    break;
                case 6:
                    fInfo.setShareId(parser.getText());
                    break;
                case 7:
                    fInfo.setHostId(Integer.parseInt(parser.getText()));
                    break;
                case 8:
                    fInfo.setFilePath(new String(Base64.decode(parser.getText(), 0)).trim());
                    break;
                case 9:
                    fInfo.setDjangoId(parser.getText());
                    break;
            }
        }
        return fInfo;
    }

    /**
     * Expects the parser on the record's START_OBJECT. Each pass advances once to a field name and
     * once more to its value, for which getCurrentName still returns the name; the loop ends at
     * the record's END_OBJECT.
     */
    private FileInfo parseFileModeFromSearchUesrTree(final JsonParser parser) throws IOException {
        String key = null;
        FileInfo fm = new FileInfo();
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            parser.nextToken();
            key = parser.getCurrentName();

            // Stops early if the current token has no field name.
            if (key == null) {
                break;
            }
            // Recognized keys with no setter (isDelete, hostId, shareId, isImage) are read and
            // ignored. Only djangoInfo's nested value is skipped with skipChildren, which leaves
            // the parser on its closing token so the next pass finds the next field.
            if (key.equals("sPathName")) {
                fm.setFileName(parser.getText());
            } else if (key.equals("size")) {
                fm.setFileLength(Long.parseLong(parser.getText()));
            } else if (key.equals("dir")) {
                // "true" gives fileType 1; anything else gives 0.
                fm.setFileType(Boolean.parseBoolean(parser.getText()) ? 1 : 0);
            } else if (key.equals("isDelete")) {
            } else if (key.equals("time")) {
                // Depends on dir having been read earlier in the same object; when time comes
                // first, the check sees whatever type FileInfo held before dir.
                fm.setLastModifyDate(fm.getFileType() == 1 ? 0 : Long.parseLong(parser.getText()));
            } else if (key.equals("sGcid")) {
                fm.setGcid(parser.getText());
            } else if (key.equals("sDjangoId")) {
                fm.setDjangoId(parser.getText());
            } else if (key.equals("hostId") || key.equals("shareId")) {
            } else if (key.equals("sPath")) {
                fm.setFilePath(parser.getText());
            } else if (key.equals("isImage")) {
            } else if (key.equals("djangoInfo")) {
                // 跳过对象
                parser.skipChildren();
            }
        }
        return fm;
    }
}
