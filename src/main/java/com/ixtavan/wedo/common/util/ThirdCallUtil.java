/*
 * Thin wrappers over CommonUtils.rest that return only the data of the RestfulResult.
 */
package com.ixtavan.wedo.common.util;

import com.ixtavan.wedo.common.model.RestfulResult;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;

public class ThirdCallUtil{
    /**
     * Always sends a POST, whatever the request argument is. A null data field returns null;
     * otherwise json-lib converts the data into a collection of valueType.
     */
    public static <T> Collection<T> callReturnListData(CommonUtils.RestMethod request, String callUrl, Map<String, String> params, Class<T> valueType) throws Exception {
        RestfulResult result =  CommonUtils.rest(CommonUtils.RestMethod.POST,callUrl,null, params,List.class);
        if(result.getData() == null){
            return null;
        }
        JSONArray jsonArray = JSONArray.fromObject(result.getData());
        return JSONArray.toCollection(jsonArray,valueType);
    }

    public static <T> T callReturnData(CommonUtils.RestMethod request, String callUrl, Map<String, String> params, Class<T> valueType) throws Exception {
        RestfulResult result =  CommonUtils.rest(request,callUrl,null, params,valueType);
        // An unchecked cast with no conversion, so a type mismatch surfaces as ClassCastException
        // where the caller uses the value.
        return (T)result.getData();
    }

}
