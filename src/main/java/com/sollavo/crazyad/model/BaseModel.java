/*
 * Base for the JSON models: holds one static Gson that every subclass uses for parsing, plus a
 * per-instance list Type.
 */
package com.sollavo.crazyad.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * ClassName : BaseModel 
 */
public class BaseModel<T> {

    /** 用于解析 List 列表*/
    public Type mType = new TypeToken<List<T>>(){}.getType();
    public static  Gson gson = new Gson();
}
