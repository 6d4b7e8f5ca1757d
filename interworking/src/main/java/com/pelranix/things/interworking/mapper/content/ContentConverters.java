/*
 * Holds two shared converter instances and the ObjectMapper that both JSON serialization and the
 * oBIX converter's bean conversion use. The JSON converter is a private nested class, reachable
 * only through its constant.
 */
package com.pelranix.things.interworking.mapper.content;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

/**
 * The content converters: JSON, and oBIX (an obj with typed children).
 */
public final class ContentConverters {

    public static final ContentConverter JSON_CONTENT_CONVERTER = new JsonContentConverter();

    public static final ContentConverter OBIX_CONTENT_CONVERTER = new ObixContentConverter();

    /**
     * Package-private, so ObixContentConverter can turn beans into maps with the same Jackson
     * settings.
     */
    static final ObjectMapper JSON_MAPPER = new ObjectMapper();

    private ContentConverters() {
    }

    private static class JsonContentConverter implements ContentConverter {

        @Override
        public String serialize(Map<String, Object> state) {
            try {
                return JSON_MAPPER.writeValueAsString(state);
            } catch (JsonProcessingException e) {
                // Jackson's checked error becomes an unchecked IllegalArgumentException, the same
                // type the oBIX converter throws.
                throw new IllegalArgumentException("Cannot serialize " + state, e);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public Map<String, Object> deserialize(String content) {
            try {
                return JSON_MAPPER.readValue(content, Map.class);
            } catch (JsonProcessingException e) {
                throw new IllegalArgumentException("Cannot deserialize " + content, e);
            }
        }

        @Override
        public String getMediaType() {
            return "application/json";
        }
    }
}
