/*
 * Template base for the JSON parsers: subclasses implement parseInner, and callers go through
 * parse, which runs parseInner and turns Jackson and org.json failures into
 * NornevikParseException. mType is a per-instance mode that subclasses read in parseInner to pick
 * a layout, so it must be set before parse is called. createJsonArray opens a Jackson stream
 * parser over an InputStream, which is what the first parse call needs.
 */
package com.nornevik.lib.parsers;

import com.nornevik.lib.entity.NornevikType;
import com.nornevik.lib.exception.NornevikErrorException;
import com.nornevik.lib.exception.NornevikParseException;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.json.JSONException;

/**
 * 抽象解析器 抽象解析器是解析器中公共的节点解析流程中对异常和错误处理的解释，子节点如果要做特殊处理，应该重写parser中方法
 * 
 * @param <T> 解析器解析后需要返回的对象
 */
public abstract class AbstractParser<T extends NornevikType> implements Parser<T> {

    /**
     * Defaults to 0 unless a subclass constructor or setType changes it.
     */
    protected int mType;

    public AbstractParser() {

    }

    /**
     * Final so every parser maps Jackson and org.json failures to NornevikParseException.
     * NornevikErrorException passes through unchanged. NumberFormatException from parseInt or
     * parseLong is not caught and propagates unchecked.
     */
    @Override
    public final T parse(final JsonParser parser) throws NornevikParseException, NornevikErrorException {
        try {
            return parseInner(parser);
        } catch (final JsonParseException e) {
            throw new NornevikParseException(e.getMessage());
        } catch (final IOException e) {
            throw new NornevikParseException(e.getMessage());
        } catch (final JSONException e) {
            throw new NornevikParseException(e.getMessage());
        }
    }

    public void setType(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    protected abstract T parseInner(final JsonParser parser) throws IOException, NornevikErrorException,
            NornevikParseException, JSONException;

    /**
     * Returns a parser with no current token, so callers must advance it with nextToken before
     * reading, as the subclass parseInner methods do.
     */
    public static final JsonParser createJsonArray(final InputStream value) throws JsonParseException, IOException {
        final JsonFactory sJsonFactory = new JsonFactory();
        return sJsonFactory.createJsonParser(value);
    }

}
