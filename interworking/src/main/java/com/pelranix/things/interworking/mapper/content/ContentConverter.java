package com.pelranix.things.interworking.mapper.content;

import java.util.Map;

/**
 * deserialize takes what serialize produces, and getMediaType names that string's format, so the
 * three must agree.
 */
public interface ContentConverter {

    /**
     * Build the exchanged data from the component state
     *
     * @param state state from which data is constructed before being serialized
     * @return string representing the converted state
     */
    String serialize(Map<String, Object> state);

    /**
     * Deserialize the exchanged data to build the component state
     *
     * @param content    serialized state
     * @return state after deserialization
     */
    Map<String, Object> deserialize(String content);

    /**
     * Provide the media type before serialization do identify the content
     * nature
     *
     * @return media type
     */
    String getMediaType();
}
