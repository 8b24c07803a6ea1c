/*
 * Holds a JSON tree and converts it to text or Java objects through one static Jackson mapper, set
 * up once for the class. A tree built from a String or an arbitrary object must be a JSON object
 * or array; a JsonNode passed in directly is taken as is. asText writes compact or indented text,
 * as a per-instance flag says. The asObject forms return the node itself when it already fits the
 * type. Otherwise they convert it and turn mapping failures into DataFormatException.
 */
package com.dratetro.acs.bus.message.data;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.AnnotationIntrospector;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.AnnotationIntrospectorPair;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationIntrospector;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

@Immutable
public final class JsonData extends BaseData<JsonNode> {

    private static final ObjectMapper om = new ObjectMapper();
    private static final ObjectWriter writer;
    private static final ObjectWriter ppWriter;

    static {
        // Jackson annotations are primary and JAXB ones secondary, with the JAXB side adjusted by
        // the nested introspector below.
        AnnotationIntrospector introspector = new AnnotationIntrospectorPair(new JacksonAnnotationIntrospector(), new CustomJaxbAnnotationIntrospector());
        om.setAnnotationIntrospector(introspector);

        // Beans with no properties serialize instead of failing, and unknown JSON fields are
        // ignored during conversion.
        om.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        om.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // This second call replaces NON_NULL; NON_EMPTY leaves out null values as well as empty
        // ones.
        om.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
        writer = om.writer();
        ppWriter = om.writerWithDefaultPrettyPrinter();
    }

    /**
     * Affects only asText and is not part of equals or hashCode, so two wrappers that differ only
     * in this flag are equal.
     */
    private boolean prettyPrint = false;

    public JsonData(@Nonnull JsonNode data) {
        super(data);
    }

    public JsonData(@Nonnull String data) {
        super(parse(data));
    }

    public JsonData(@Nonnull Object data) {
        super(convert(data));
    }

    public boolean isPrettyPrint() {
        return prettyPrint;
    }

    public void setPrettyPrint(boolean prettyPrint) {
        this.prettyPrint = prettyPrint;
    }

    @Override
    @Nonnull
    public String asText() {
        try {
            return (prettyPrint ? ppWriter : writer).writeValueAsString(data);
        }
        catch (IOException e) {
            throw new DataFormatException("Couldn't serialize JSON to text", e);
        }
    }

    @Override
    public boolean isNull() {
        return data instanceof NullNode;
    }

    @Override
    @Nonnull
    public <T> T asObject(@Nonnull Class<T> type) {
        T result;
        // A request for JsonNode or a subtype the node has returns the stored node itself;
        // otherwise asObject(Map.class) on {"a":1}, for example, goes through convertValue and
        // yields a map with key a.
        if(type.isInstance(data)) {
            //noinspection unchecked
            result = (T) data;
        }
        else {
            try {
                result = om.convertValue(data, type);
            }
            catch (IllegalArgumentException e) {
                throw new DataFormatException("Couldn't convert JSON to " + type, e);
            }
        }

        return result;
    }


    @Override
    @Nonnull
    public <T> T asObject(@Nonnull Class<T> type, Class ... classes) {
        T result;
        if(type.isInstance(data)) {
            //noinspection unchecked
            result = (T) data;
        }
        else {
            try {
                // The type is built with type as its own parameter target, so asObject(List.class,
                // String.class) asks Jackson for List<String>.
                result = om.convertValue(data, TypeFactory.defaultInstance().constructParametrizedType(type, type, classes));
            }
            catch (IllegalArgumentException e) {
                throw new DataFormatException("Couldn't convert JSON to " + type, e);
            }
        }

        return result;
    }



    @Override
    public <T> T asObject(@Nonnull JavaType javaType) {
        T result;
        if(javaType.getRawClass().isInstance(data)) {
            //noinspection unchecked
            result = (T) data;
        }
        else {

            try {
                result = om.convertValue(data, javaType);
            }
            catch (IllegalArgumentException e) {
                throw new DataFormatException("Couldn't convert JSON to " + javaType.getRawClass().getName(), e);
            }
        }

        return result;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Nonnull
    private static JsonNode parse(@Nonnull String data) {
        if (data == null) {
            throw new IllegalArgumentException("Data cannot be null");
        }

        try {
            JsonNode node = om.readValue(data, JsonNode.class);
            // Scalars such as 42 or "x" parse but are rejected here; this IllegalArgumentException
            // is not caught by the IOException handler below.
            if (!(node instanceof ObjectNode) && !(node instanceof ArrayNode)) {
                throw new IllegalArgumentException("JsonData must be JSON object or JSON array");
            }
            return node;
        }
        catch (IOException e) {
            throw new IllegalArgumentException("Bad JSON data", e);
        }
    }

    @Nonnull
    private static JsonNode convert(@Nonnull Object data) {
        // A String passed as an Object comes here, not to parse, and becomes a text node that the
        // check rejects; maps and beans give object nodes, while lists and arrays give array
        // nodes.
        JsonNode node = om.convertValue(data, JsonNode.class);
        if (!(node instanceof ObjectNode) && !(node instanceof ArrayNode)) {
            throw new IllegalArgumentException("JsonData must be JSON object or JSON array");
        }
        return node;
    }

    private static class CustomJaxbAnnotationIntrospector extends JaxbAnnotationIntrospector {

        public CustomJaxbAnnotationIntrospector() {
            super(TypeFactory.defaultInstance());
        }

        @Override
        public boolean hasIgnoreMarker(final AnnotatedMember m) {
            // A member carrying @JsonProperty is never ignored on the JAXB side, even where JAXB
            // would skip it; Jackson's own ignore markers still apply through the pair.
            return !m.hasAnnotation(JsonProperty.class) && super.hasIgnoreMarker(m);
        }
    }
}
