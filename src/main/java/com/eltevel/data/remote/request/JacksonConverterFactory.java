/*
 * Lets Retrofit read response bodies as JSON with one shared Jackson ObjectMapper, building a
 * reader for each endpoint's declared return type. Only response bodies are handled;
 * requestBodyConverter keeps the base class's null, so Retrofit asks other factories for request
 * bodies.
 */
package com.eltevel.data.remote.request;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Retrofit2 的 Jackson 转换工厂。Result 的子类型由其 @JsonTypeInfo/@JsonSubTypes 按 "@class" 解析
 */
public final class JacksonConverterFactory extends Converter.Factory {

    private final ObjectMapper mapper;

    public static JacksonConverterFactory create() {
        return new JacksonConverterFactory(new ObjectMapper());
    }

    private JacksonConverterFactory(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // constructType keeps generic arguments, so a declared list of a result type is read as
        // that type and not as raw maps.
        return new JacksonResponseBodyConverter<>(mapper.readerFor(mapper.getTypeFactory().constructType(type)));
    }
}
