/*
 * Holds two shared Jackson ObjectMappers, configured once in a static block. Both ignore unknown
 * JSON properties when reading and write dates as text rather than numeric timestamps. The second
 * also skips members named getModelName or getMessageName.
 */
package com.calterex.internal.mesh.client.impl;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;

public class JsonUtil {
    
    /**
     * Public and mutable, so reassigning either field changes the mapper every caller sees.
     */
    public static ObjectMapper mapper;
    public static ObjectMapper ignoranceSerializerMapper;

    static {
        mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        
        ignoranceSerializerMapper = new ObjectMapper();
        ignoranceSerializerMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        ignoranceSerializerMapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        ignoranceSerializerMapper.setAnnotationIntrospector(new IgnoreMarkerIntrospector());
    }
    
    public static ObjectMapper getJsonMapper() {
        return mapper;
    }
    
    public static ObjectMapper getIgnoranceSerializerJsonMapper() {
        return ignoranceSerializerMapper;
    }
    
    /**
     * Adds name-based ignoring on top of Jackson's usual annotation handling; the name match
     * ignores case, and members that annotations mark as ignored stay ignored.
     */
    static class IgnoreMarkerIntrospector extends JacksonAnnotationIntrospector {
            @Override
            public boolean hasIgnoreMarker(final AnnotatedMember m) {
                // ignore getModelName and getMessageName
                return m.getName().equalsIgnoreCase("getModelName") ||  m.getName().equalsIgnoreCase("getMessageName") || super.hasIgnoreMarker(m);
            }
    }
}
