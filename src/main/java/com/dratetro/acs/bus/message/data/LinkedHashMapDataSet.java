/*
 * Holds named message values in insertion order, wrapping each incoming Java value in a typed Data
 * object as it is stored. The put overloads choose the wrapper, and put(String, Object) dispatches
 * by runtime type to the others. asJson walks the entries in order into a new ObjectNode through
 * one statically configured ObjectMapper. asObject, toString and the registered serializer all
 * start from that tree, and conversion failures from the mapper surface as DataFormatException.
 */
package com.dratetro.acs.bus.message.data;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.AnnotationIntrospector;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.AnnotationIntrospectorPair;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationIntrospector;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

@JsonSerialize(using = LinkedHashMapDataSetSerializer.class)
public class LinkedHashMapDataSet extends LinkedHashMap<String, Data> implements DataSet {

  /**
   * Shared by all instances and configured once in the static block below; nothing in this class
   * changes it after that.
   */
  private static final ObjectMapper OBJECT_MAPPER;
  static {
    OBJECT_MAPPER = new ObjectMapper();

    // Jackson annotations are consulted first, then JAXB ones through the subclass at the end of
    // this class, so classes marked up for either can be converted.
    AnnotationIntrospector introspector = new AnnotationIntrospectorPair(
        new JacksonAnnotationIntrospector(), new CustomJaxbAnnotationIntrospector());

    OBJECT_MAPPER.setAnnotationIntrospector(introspector);
    // Lets objects with no readable properties convert to an empty object instead of failing, and
    // lets binding into a type skip JSON fields that the type has no property for.
    OBJECT_MAPPER.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    OBJECT_MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    OBJECT_MAPPER.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    // This call replaces the inclusion set on the line above; NON_EMPTY leaves out null values as
    // well as empty strings and collections.
    OBJECT_MAPPER.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
  }

  @Override
  public void put(@Nonnull String name, @Nonnull String text) {
    super.put(name, new TextData(text));
  }

  @Override
  public void put(@Nonnull String name, int integer) {
    super.put(name, new NumberData<Integer>(Integer.valueOf(integer)));
  }

  @Override
  public void put(@Nonnull String name, long longVal) {
    super.put(name, new NumberData<Long>(Long.valueOf(longVal)));
  }

  @Override
  public void put(@Nonnull String name, double doubleVal) {
    super.put(name, new NumberData<Double>(Double.valueOf(doubleVal)));
  }

  @Override
  public void put(@Nonnull String name, float floatVal) {
    super.put(name, new NumberData<Float>(Float.valueOf(floatVal)));
  }

  @Override
  public void put(@Nonnull String name, @Nonnull Number number) {
    super.put(name, new NumberData<Number>(number));
  }

  @Override
  public void put(@Nonnull String name, boolean bool) {
    super.put(name, new BooleanData(Boolean.valueOf(bool)));
  }

  @Override
  public void put(@Nonnull String name, @Nonnull Date date) {
    super.put(name, new DateData(date));
  }

  public void put(@Nonnull String name, @Nonnull Map map) {
    super.put(name, new JsonData(map));
  }

  public void put(@Nonnull String name, @Nonnull List list) {
    super.put(name, new JsonData(list));
  }

  /**
   * Order matters: Data values are stored as they are, exact boxed types go to their primitive
   * overloads, and Number catches the rest, so a BigDecimal becomes NumberData<Number>. Only a
   * LinkedHashMap reaches the map overload, so a HashMap falls through to ObjectData. A null
   * object is stored as JsonData holding JSON null.
   */
  @Override
  public void put(@Nonnull String name, Object object) {
    if (object instanceof String) {
      put(name, (String)object);
    } else if (object instanceof Data) {
      super.put(name, (Data)object);
    } else if (object instanceof Boolean) {
      put(name, ((Boolean)object).booleanValue());
    } else if (object instanceof Float) {
      put(name, ((Float)object).floatValue());
    } else if (object instanceof Double) {
      put(name, ((Double)object).doubleValue());
    } else if (object instanceof Long) {
      put(name, ((Long)object).longValue());
    } else if (object instanceof Integer) {
      put(name, ((Integer)object).intValue());
    } else if (object instanceof Number) {
      put(name, (Number)object);
    } else if (object instanceof LinkedHashMap) {
      put(name, (LinkedHashMap)object);
    } else if (object instanceof List) {
      put(name, (List)object);
    } else if (object == null) {
      super.put(name, new JsonData(NullNode.getInstance()));
    } else {
      super.put(name, new ObjectData(object));
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T asObject(@Nonnull Class<T> type) {

    return asJson().asObject(type);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T asObject(@Nonnull JavaType javaType) {

    JsonData jsonData = asJson();

    // When the requested type can hold a JsonData, such as Object or JsonData itself, the tree is
    // returned without conversion.
    if (javaType.getRawClass().isAssignableFrom(jsonData.getClass())) {
      return (T) jsonData;
    }
    else {
      try {
        // Any other type is bound from the tree by the shared mapper, and unknown fields are
        // skipped because of the mapper settings.
        return OBJECT_MAPPER.convertValue(jsonData.get(), javaType);

      } catch (IllegalArgumentException e) {
        throw new DataFormatException("Couldn't convert JSON to " + javaType.getRawClass().getName(), e);
      }
    }
  }

  @Override
  public JsonData asJson() {

    // A new tree is built on every call, with keys in the map's insertion order.
    ObjectNode rootJson = new ObjectNode(JsonNodeFactory.instance);

    try {
      for (Map.Entry<String, Data> entry : entrySet()) {
        Data value = entry.getValue();

        // A key can hold null; it becomes JSON null here rather than being skipped.
        if (value == null) {
          rootJson.set(entry.getKey(), NullNode.getInstance());
          continue;
        }

        JsonNode node;
        if (value instanceof DateData) {
          // Dates are written in their text form
          node = OBJECT_MAPPER.convertValue(value.asText(), JsonNode.class);
        } else {
          // Other values are converted from what they wrap. A failure raises
          // IllegalArgumentException, which is rewrapped below.
          node = OBJECT_MAPPER.convertValue(value.get(), JsonNode.class);
        }

        rootJson.set(entry.getKey(), node);
      }
    } catch (IllegalArgumentException e) {
      throw new DataFormatException("Cannot convert DataSet to JSON", e);
    }

    return new JsonData(rootJson);
  }

  @Override
  public String toString() {

    return asJson().toString();
  }

  /**
   * A member carrying Jackson's JsonProperty is never treated as ignored by the JAXB side, even
   * when its JAXB annotations would hide it; members without it follow the JAXB rules.
   */
  private static class CustomJaxbAnnotationIntrospector extends JaxbAnnotationIntrospector
  {
    public CustomJaxbAnnotationIntrospector() {
      super(TypeFactory.defaultInstance());
    }

    @Override
    public boolean hasIgnoreMarker(AnnotatedMember m) {

      return !m.hasAnnotation(JsonProperty.class) && super.hasIgnoreMarker(m);
    }
  }
}
