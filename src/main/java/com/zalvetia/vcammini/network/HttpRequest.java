/*
 * Holds the method, path and client address of a parsed request, plus form-style key=value pairs
 * taken from its body.
 */
package com.zalvetia.vcammini.network;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class HttpRequest{
    private Map<String, String> params = new HashMap<String,String>();
    private String mData;
    public String path;
    public String method;
    public String fromIPAddr;

    public void setData(String _data){
        // For "video=5000&audio=5002", the params become video->5000 and audio->5002. Tokens
        // without "=" or with an empty key are skipped. A later duplicate key overwrites an
        // earlier one.
        if(!StringUtils.isBlank(_data)){
            mData = _data.trim();
            String[] tokens = mData.split("&");
            for(int i=0; i< tokens.length; i++){
                String token = tokens[i];
                if(token.indexOf("=")>0){
                    // The limit of -1 keeps an empty value, so "a=" stores an empty string. The
                    // value is the text between the first and second "=".
                    String keyvalues[]=token.split("=", -1);
                    params.put(keyvalues[0], keyvalues[1]);
                }
            }
        }
    }

    public String getParams(String key){
        return params.get(key);
    }

    public boolean isValid(){
        return !StringUtils.isBlank(path) && ! StringUtils.isBlank(method);
    }

    public boolean isPost(){
        return "POST".equals(method);
    }

    public String getPath(){
        // The path is lower-cased, so path comparisons by callers ignore case.
        return path == null ? "" : path.toLowerCase();
    }
}
