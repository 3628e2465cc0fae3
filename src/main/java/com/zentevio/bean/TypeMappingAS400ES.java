package com.zentevio.bean;

import java.util.LinkedHashMap;
import java.util.Map;

public class TypeMappingAS400ES implements TypeMapping{

    private static Map<String, String> map = new LinkedHashMap<>();

    static {
        map.put("integer", "integer");
        map.put("long", "long");
        map.put("varchar", "text");
        map.put("date", "date");
        map.put("decimal", "double");
    }

    @Override
    public String getMapping(String source) {
        // JDBC reports type names in upper case; the lookup is by the lower-case name, and any
        // type not listed gives null.
        return map.get(source.toLowerCase());
    }

}
