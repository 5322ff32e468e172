package com.nornevik.lib.parsers;

import com.nornevik.lib.entity.NornevikType;
import com.nornevik.lib.exception.NornevikErrorException;
import com.nornevik.lib.exception.NornevikParseException;

import org.codehaus.jackson.JsonParser;

/**
 * 解析器接口. 变成和Group相对的是节点. 节点是文档对象模型DOM中的概念. 子接口可以对父接口中的方法实现进行Override,父接口中的方法最细粒度是一个节点
 * 需要进行错误解析对象，可以在Override的parseInner()返回的对象中的ERRNO中获取
 * 
 * 
 */
public interface Parser<T extends NornevikType> {

    /**
     * 解析
     * 
     * @return 节点对象
     * @throws NornevikParseException 解析错误异常
     * @throws NornevikErrorException 错误码异常
     */
    public T parse(JsonParser parser) throws NornevikErrorException, NornevikParseException;

    /**
     * Selects the layout the implementation reads. The valid values are the constants of each
     * implementation.
     */
    public void setType(int type);

    public int getType();

}
