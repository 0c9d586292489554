/*
 * Generic response envelope: a numeric code, an error flag and a typed payload. It has only
 * getters, so deserialization fills it, using the Type from getTypeOf.
 */
package com.quavonex.parallaxwp.webstuff;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class ApiResp<T>
{
    private int code;
    private boolean error;
    private T data;

    public int getCode()
    {
        return code;
    }

    public boolean isError()
    {
        return error;
    }

    public T getData()
    {
        return data;
    }

    /**
     * Builds the parameterized type ApiResp<clazz> at runtime. For example,
     * getTypeOf(InfoEntry.class) yields ApiResp<InfoEntry>.
     */
    public static <T> Type getTypeOf(Class<T> clazz)
    {
        return TypeToken.getParameterized(ApiResp.class, clazz).getType();
    }
}
