/*
 * Reads a JSON array into a Group by handing each element to a child parser, and reports each
 * element to GroupParserMonitor's listeners as soon as it is parsed. It also acts as a controller
 * listener, so a cancel call stops the loop between elements and returns the elements read so far.
 */
package com.nornevik.lib.parsers;

import com.nornevik.lib.controller.NornevikControllerListener;
import com.nornevik.lib.entity.Group;
import com.nornevik.lib.entity.NornevikType;
import com.nornevik.lib.exception.NornevikErrorException;
import com.nornevik.lib.exception.NornevikParseException;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GroupParser extends AbstractParser<Group> implements NornevikControllerListener {

    private Parser<? extends NornevikType> mChildNodeParser;
    /**
     * volatile, so a cancel made from another thread is seen by the parsing loop.
     */
    private volatile boolean    mcancel;

    public GroupParser(final Parser<? extends NornevikType> childNodeParser) {
        super();
        mChildNodeParser = childNodeParser;
    }

    @Override
    protected Group<NornevikType> parseInner(final JsonParser parser) throws IOException, JsonParseException,
            NornevikErrorException, NornevikParseException {
        Group<NornevikType> group = new Group<NornevikType>();
        // Expects the parser on START_ARRAY. Each nextToken lands on the next element's first
        // token, and the child parser must consume through that element's last token.
        while (parser.nextToken() != JsonToken.END_ARRAY && !mcancel) {
            NornevikType sNornevikType = mChildNodeParser.parse(parser);
            group.add(sNornevikType);
            GroupParserMonitor.getInstance().notification(sNornevikType);
        }
        return group;
    }
    
    
    @Override
    public void cancel(boolean cancel) {
        // The flag is set whatever the argument is, and nothing clears it, so this instance stays
        // cancelled for any later parse.
        mcancel = true;
    }

}
