/*
 * Decodes a Retrofit response body with a Jackson ObjectReader, accepting either plain JSON or a
 * Base64 string of gzip-compressed JSON. convert reads the body once as text and tries it
 * directly; only then does it call decompressForGzip and parse that output.
 */
package com.eltevel.data.remote.request;

import android.util.Base64;

import com.fasterxml.jackson.databind.ObjectReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import okhttp3.ResponseBody;

import retrofit2.Converter;

/**
 * Retrofit2解析数据
 *
 * @param <T>
 */
final class JacksonResponseBodyConverter<T>
        implements Converter<ResponseBody, T> {

    private final ObjectReader adapter;

    JacksonResponseBodyConverter(ObjectReader adapter) {
        this.adapter = adapter;
    }

    @Override
    public T convert(ResponseBody body) throws IOException {
        // string() reads the whole body into memory and can be called only once, so this single
        // copy feeds both parse attempts.
        String str = body.string();
        try {
            // Plain JSON is tried first; any failure falls through to the Base64 gzip path, and if
            // that also fails the original parse error is thrown.
            return adapter.readValue(str);
        } catch (Exception e) {
            //直接解析失败时，按 Base64 编码的 gzip 数据解压后再解析
            try {
                String json = decompressForGzip(str.getBytes(StandardCharsets.UTF_8));
                // null means empty input or a failed gzip read; rethrowing e keeps the plain-JSON
                // error as the one the caller sees.
                if (json == null) {
                    throw e;
                }
                return adapter.readValue(json);
            } catch (Exception fallback) {
                throw e;
            }
        }

        finally {
            // Closing in finally releases the body whichever path returns or throws.
            body.close();
        }

    }

    /**
     * 解压缩json数据
     * @param bytes
     * @return
     */
    public static String decompressForGzip(byte[] bytes) {
        if (bytes != null && bytes.length != 0) {
            // Flag 0 is Base64.DEFAULT. Text that is not valid Base64 throws
            // IllegalArgumentException here, which this method does not catch but the fallback
            // handler in convert does.
            byte[] b = Base64.decode(bytes, 0);

            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ByteArrayInputStream in = new ByteArrayInputStream(b);
                GZIPInputStream gzip = new GZIPInputStream(in);
                byte[] buffer = new byte[256];

                int n;
                while((n = gzip.read(buffer, 0, buffer.length)) > 0) {
                    out.write(buffer, 0, n);
                }

                gzip.close();
                in.close();
                out.close();
                // toString() decodes with the platform default charset, which is UTF-8 on Android.
                return out.toString();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }




}
