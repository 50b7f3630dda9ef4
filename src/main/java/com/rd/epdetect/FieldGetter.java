/*
 * Looks up a field of R.string by its name for StringManager, returning null when no such field
 * exists.
 */
package com.rd.epdetect;

import java.lang.reflect.Field;

import rd.common.StringManager;

public class FieldGetter implements StringManager.IFieldGetter{
	@Override
	public Field getField(String key) {
		Field result = null;
		try{
			result = R.string.class.getField(key);
		}catch (Exception e){
		}
		return(result);
	}
}
